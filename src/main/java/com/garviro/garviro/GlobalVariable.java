/*
 * Application-wide object that fragments reach by casting the application context. It holds the
 * device id, maps status codes and field keys to localized colours and labels, and converts
 * between the shown forms "dd-MM-yyyy" and "HH:mm" and the "yyyy-MM-dd HH:mm:ss" form. Several
 * converters store their result in a field (parsedDate, dateReturn) before returning it. On a
 * parse failure they therefore return what an earlier call left there, or null. Each call makes
 * its own SimpleDateFormat in the default locale and time zone.
 */
package com.garviro.garviro;

import android.app.Application;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalVariable extends Application {
    private String androidId;
    /**
     * Shared result slot for formatStringToDate, formatStringtoDateTime and formatStringToTime. A
     * failed parse in one returns the last Date any of them stored.
     */
    private Date parsedDate;
    private String dd;
    private String mm;
    private Calendar cal;
    private String dateReturn;
    /**
     * Default range length in days, used by DataStationFragment to step back from today.
     */
    private final int interval = 3 ;
    private String hh;
    private String mi;
    private String ss;
    public void setAndroidId(String gData) {
        this.androidId = gData;
    }
    public String getAndroidId(){
        return androidId;
    }
    /**
     * Codes must match exactly in case. An unknown code keeps the normal colour, and a null status
     * throws NullPointerException from the String switch.
     */
    public int GetStatusColor(String status){
        int resultColor = getResources().getColor(R.color.normal);
        switch(status){
            case "NORMAL":
                resultColor = getResources().getColor(R.color.normal);
                break;
            case "WARNING":
                resultColor = getResources().getColor(R.color.warning);
                break;
            case "DANGER":
                resultColor = getResources().getColor(R.color.danger);
                break;
            case "ERROR":
                resultColor = getResources().getColor(R.color.error);
                break;
        }
        return resultColor;
    }
    /**
     * Same matching as GetStatusColor, returning a localized label instead. Unknown codes read as
     * normal.
     */
    public String GetStatus(String status){
        String resultString = getResources().getString(R.string.normal);
        switch(status){
            case "NORMAL":
                resultString = getResources().getString(R.string.normal);
                break;
            case "WARNING":
                resultString = getResources().getString(R.string.warning);
                break;
            case "DANGER":
                resultString = getResources().getString(R.string.danger);
                break;
            case "ERROR":
                resultString = getResources().getString(R.string.error);
                break;
        }
        return resultString;
    }
    public String getDate() {
        SimpleDateFormat spd = new SimpleDateFormat("dd-MM-yyyy");
        Date date1 = new Date();
        return spd.format(date1);
    }
    public String getDateTime() {
        // The pattern letter H numbers hours 0 to 23, so a time just after midnight prints with
        // hour 00.
        SimpleDateFormat spd = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date1 = new Date();
        return spd.format(date1);
    }
    public String getTime() {
        SimpleDateFormat spd = new SimpleDateFormat("HH:mm");
        Date date1 = new Date();
        return spd.format(date1);
    }
    public String formatDatetoString(Date date){
        String strDateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        return  sdf.format(date);
    }
    /**
     * SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into the
     * next month instead of failing.
     */
    public Date formatStringToDate(String sDate){
        String strDateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        try {
            parsedDate = sdf.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }
    /**
     * Joins the date and time with ":00" seconds, parses them as day-first, then reformats
     * year-first. For example, a time of "07:30" comes out as "07:30:00" after the year-month-day
     * part. Returns null if parsing fails.
     */
    public String formatStringtoDateTime(String sDate,String sTime){
        String returnDate = null;
        String dt = sDate + " " + sTime + ":00";
        System.out.println("dt" + dt);
        String strDateFormat = "dd-MM-yyyy kk:mm:ss";
        String toDateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        SimpleDateFormat sdTo = new SimpleDateFormat(toDateFormat);
        try {
            parsedDate = sdf.parse(dt);
            System.out.println("d" + parsedDate.toString());
            returnDate = sdTo.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        System.out.println(returnDate);
        return returnDate;
    }
    public String formatTimeToStr(Date time){
        String strTimeFormat = "HH:mm";
        SimpleDateFormat sdt = new SimpleDateFormat(strTimeFormat);
        return  sdt.format(time);
    }
    /**
     * Splits a "yyyy-MM-dd kk:mm:ss" string into a JSON object with "Date" (dd-MM-yyyy) and "Time"
     * (HH:mm) keys, so seconds are dropped. Returns null if parsing fails.
     */
    public JSONObject sqlDateTime(String s){
        String strDateFormat = "yyyy-MM-dd kk:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        Date date = null;
        JSONObject jsonObject = null;
        try {
            date = sdf.parse(s);
            jsonObject = new JSONObject();
            jsonObject.put("Date",formatDatetoString(date));
            jsonObject.put("Time",formatTimeToStr(date));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    public Date formatStringToTime(String sTime){
        String strDateFormat = "kk:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        try {
            parsedDate = sdf.parse(sTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }
    /**
     * Takes the absolute millisecond gap, so argument order does not matter. TimeUnit.DAYS.convert
     * truncates to whole days, so dates three days apart give 3 and the same date gives 0. A parse
     * failure also gives 0.
     */
    public int getChartInterval(String sDateStart,String sDateEnd){
        int dtInterval = 0;
        long diff;
        String DATE_FORMAT = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            Date d1 = sdf.parse(sDateStart);
            Date d2 = sdf.parse(sDateEnd);
            diff = Math.abs(d1.getTime() - d2.getTime());
            dtInterval = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dtInterval;
    }
    /**
     * Moves the given date back by interval days. Calendar.add on DAY_OF_YEAR carries across month
     * and year ends, so stepping back 3 days from the 1st lands near the end of the previous
     * month. On a parse failure it returns the previous dateReturn.
     */
    public String getDateInteval(String date, int  interval){
        Log.i("date send",date);
        String DATE_FORMAT = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            Date dt = sdf.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            c.add(Calendar.DAY_OF_YEAR, -interval);
            dateReturn = sdf.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateReturn;
    }
    /**
     * Keys match listField in DataStationFragment. Any other key, including a differently cased
     * one, returns the literal "Unknow".
     */
    public String getFieldName(String fieldName){
        String retrunName = "Unknow";
        switch (fieldName){
            case "rain_mm" :
                retrunName = getResources().getString(R.string.rain_in_mm);
                break;
            case "height_rate" :
                retrunName = getResources().getString(R.string.level_change);
                break;
            case "temperature" :
                retrunName = getResources().getString(R.string.temperature);
                break;
            case "humidity" :
                retrunName = getResources().getString(R.string.humidity);
                break;
            case "pressure" :
                retrunName = getResources().getString(R.string.pressure);
                break;
        }
        return retrunName;
    }
    public int getInterval(){
        return interval;
    }
}
