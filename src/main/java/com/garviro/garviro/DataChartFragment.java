/*
 * Shows a chart of one measurement for one station over a date range, fetched from a web service.
 * onCreateView reads the station id from the fragment arguments, sets up the views and default
 * dates, then starts a GetChartData task. The search icon opens a filter dialog whose date
 * pickers, chart-type spinner and zero-data switch write straight into the fragment's fields, and
 * its positive button starts a new task. The task posts those fields as JSON, stores the parsed
 * array in jArrayData, and back on the UI thread either hands it to showChart or shows the no-data
 * text. showChart walks the array from its last element to its first, builds a bar or line series
 * and sets the viewport bounds.
 */
package com.garviro.garviro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataChartFragment extends Fragment {

    private static final String TAG = "DataChartFragment";

    /**
     * Used both as the SharedPreferences file name and as the key under which the chosen chart
     * index is stored.
     */
    public static final String ChartDefault = "ChartDefault";
    private View rootView;
    private Calendar cal;
    private DatePickerDialog dialogStart;
    private DatePickerDialog dialogEnd;
    private ProgressDialog progressDialog;
    private ImageView imgSearch;
    private TextView txtNodata;
    private EditText txtStartDate;
    private EditText txtEnddate;
    private DataStationFragment dataStationFragment;
    private String sDateStart;
    private String sDateEnd;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LineGraphSeries<DataPoint> mLine;
    private BarGraphSeries<DataPoint> mBarChart;
    /**
     * Day count from GlobalVariable, passed with the default start date to getDateInteval to
     * derive the default end date.
     */
    private int dInterval;
    /**
     * Left X bound of the viewport, taken in showChart from the oldest parsed row.
     */
    private Date ds;
    /**
     * Right X bound, taken in showChart from the newest parsed row; one day later for bar charts.
     */
    private Date de;
    /**
     * 1 when the zero-data switch is on, 0 when off; sent as zeroShow in the request.
     */
    private int zeroData = 0;
    private GraphView graphView;
    private String stationId;
    /**
     * Written by the background task and read on the UI thread. It is reset to null at the start
     * of every fetch, so a failed fetch leaves it null.
     */
    private JSONArray jArrayData;
    /**
     * An AsyncTask can be executed only once, so every new fetch builds a new instance.
     */
    private GetChartData getChartData;
    private String myFormat = "dd-MM-yyyy";
    private DatePickerDialog.OnDateSetListener mDateStartSetListener;
    private DatePickerDialog.OnDateSetListener mDateEndSetListener;
    private Calendar calendar;
    private GlobalVariable globalVariable;
    private boolean result;
    private int spinChartPosition=0;
    /**
     * JSON key read from each response row and sent as "data"; set in doInBackground from
     * listField at chartPosition and read again by showChart.
     */
    private String field;
    private ArrayList<String> listField;
    /**
     * Index into both listField and the chart_type string array, so the two must stay in the same
     * order and length.
     */
    private int chartPosition=0;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Label of the chosen chart type, used as the graph title and in the tap toasts.
     */
    private String txtChartName;
    /**
     * Replaced on every fetch by GlobalVariable.getChartInterval; showChart asks for period+1
     * horizontal labels, so the default 7 gives 8.
     */
    private int period = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_data_chart, container, false);
        // The cast requires the app's application class to be GlobalVariable; otherwise it throws
        // ClassCastException.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // This instance serves only the first load.
        getChartData = new GetChartData();
        dInterval = globalVariable.getInterval();
        calendar = Calendar.getInstance();
        sharedPreferences=getActivity().getSharedPreferences(ChartDefault,Context.MODE_PRIVATE);



        // Without arguments stationId stays null and no fetch is started, leaving the layout as
        // inflated.
        Bundle bundle = getArguments();
        if(bundle != null) {
            stationId = bundle.getString("stationId");
        }else
            System.out.println("DataChartFragment NO Data Recieve");

        // Must run before the fetch: it builds listField and reads chartPosition, which
        // doInBackground indexes, and fills the default dates.
        initView();

        if(stationId != null) {
            // jArrayData is an instance field, so when the same fragment instance rebuilds its
            // view the array fetched earlier is drawn again without a new request.
            if (jArrayData == null) {
                System.out.println("DataChartFragment No Data");
                getChartData.execute();

            } else {
                System.out.println("DataChartFragment Has Data");
                showChart(jArrayData);
            }
        }

        return rootView;
    }

    private void initView() {
        txtNodata = rootView.findViewById(R.id.txtNodata);
        progressDialog = new ProgressDialog(getContext());
        // Entries are in the same order as R.array.chart_type; the spinner position picks from
        // both lists.
        listField = new ArrayList<String>();
        listField.add("water_height");
        listField.add("height_rate");
        listField.add("rain_mm");
        listField.add("rain1hr");
        listField.add("rain24hr");
        listField.add("temperature");
        listField.add("humidity");
        listField.add("pressure");
        // Restores the chart type last chosen in the filter dialog; with nothing saved it is 0,
        // the first entry.
        chartPosition = sharedPreferences.getInt(ChartDefault,0);

        imgSearch = rootView.findViewById(R.id.imgSearch);
        graphView= rootView.findViewById(R.id.graph);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("DataChartFragmentCLICK");
                showDialogFilter(view);
            }
        });

        // Defaults are filled only once, so a rebuilt view keeps the range the user last filtered
        // on.
        if(sDateStart == null){
            sDateStart = globalVariable.getDate();
            sDateEnd = globalVariable.getDateInteval(sDateStart,dInterval);
            Log.i("Date End", sDateStart);
        }
    }

    /**
     * Builds and shows the filter dialog. Its controls change sDateStart, sDateEnd, zeroData and
     * chartPosition as soon as they are used, so Cancel does not undo them; the fetch started by
     * the Filter button reads these fields.
     */
    public  void showDialogFilter(View view){
        AlertDialog.Builder dialog=new AlertDialog.Builder(view.getContext());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_chart_filter,null);
        dialog.setView(dialogView);
        final EditText editStartDate = dialogView.findViewById(R.id.editStartDate);
        final EditText editEndDate = dialogView.findViewById(R.id.editEndDate);
        final Spinner spinChart = dialogView.findViewById(R.id.spinChart);
        final Switch swZeroData = dialogView.findViewById(R.id.swZeroData);
        spinChart.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.chart_type)));
        spinChart.setSelection(this.chartPosition);
        // Any non-zero zeroData shows the switch as on.
        swZeroData.setChecked(zeroData != 0);
        editStartDate.setText(sDateStart);
        editEndDate.setText(sDateEnd);
        swZeroData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    zeroData=1;
                }else{
                    zeroData=0;
                }

            }
        });
        spinChart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saved at once, before Filter is pressed, so a cancelled dialog still changes
                    // the default chart type for later visits.
                    chartPosition = position;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(ChartDefault, position);
                    editor.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens a picker preset to the current start date, or to today when formatStringToDate
        // gives null.
        editStartDate.setOnClickListener(new View.OnClickListener() {
            int year;
            int month;
            int day;
            @Override
            public void onClick(View view) {
                Date date = globalVariable.formatStringToDate(sDateStart);
                // cal is a field shared with mDateStartSetListener, which sets the picked day on
                // this same Calendar, so any time of day it holds is kept.
                cal = Calendar.getInstance();
                if (date != null) {
                    cal.setTime(date);
                }
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                dialogStart = new DatePickerDialog(getActivity(),android.R.style.Theme_Holo_Light_Dialog_MinWidth,mDateStartSetListener,year,month,day);
                dialogStart.show();
            }
        });
        // Assigned after the click handler is registered; the handler reads the field only when
        // clicked, by which point this listener is set.
        mDateStartSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                cal.set(Calendar.YEAR, selectedYear);
                cal.set(Calendar.MONTH, selectedMonth);
                cal.set(Calendar.DAY_OF_MONTH, selectedDay);
                // Stored in GlobalVariable's string format, the same form that is sent as
                // startDate.
                sDateStart = globalVariable.formatDatetoString(cal.getTime());
                editStartDate.setText(sDateStart);
            }
        };
        // Same flow as the start date, for sDateEnd and mDateEndSetListener.
        editEndDate.setOnClickListener(new View.OnClickListener() {
            int year;
            int month;
            int day;
            @Override
            public void onClick(View view) {
                Log.i("Event ","Click");
                Date date = globalVariable.formatStringToDate(sDateEnd);
                cal = Calendar.getInstance();
                cal.setTime(date);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                dialogEnd = new DatePickerDialog(getActivity(),android.R.style.Theme_Holo_Light_Dialog_MinWidth,mDateEndSetListener,year,month,day);
                dialogEnd.show();
            }
        });
         // Writes the picked day into the Calendar opened by the end-date click, then shows it in
         // the field.
         mDateEndSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                cal.set(Calendar.YEAR, selectedYear);
                cal.set(Calendar.MONTH, selectedMonth);
                cal.set(Calendar.DAY_OF_MONTH, selectedDay);
                sDateEnd = globalVariable.formatDatetoString(cal.getTime());
                editEndDate.setText(sDateEnd);
            }
        };

        dialog.setPositiveButton(getResources().getString(R.string.filter),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A new task is needed because the earlier one has already been executed.
                getChartData = new GetChartData();
                getChartData.execute();


            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dlg = dialog.create();
        // Applied after show() so the dialog window exists; width and height are both set to fill
        // the screen.
        WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=WindowManager.LayoutParams.MATCH_PARENT;
        dlg.show();
        dlg.getWindow().setAttributes(lp);
    }
    /**
     * Fetches the chart rows off the UI thread and then updates the views. It reads the fragment's
     * current filter fields and writes field, txtChartName, period and jArrayData for showChart.
     */
    private class GetChartData extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            // Cancelling only hides the dialog; no cancel listener is set, so the request keeps
            // running and onPostExecute still runs.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first so that any exception or non-200 reply leaves null, which
            // onPostExecute treats as no data.
            jArrayData = null;
            try {
                // The field and its label are fixed here, so the title and toasts match the data
                // that was requested.
                field=listField.get(chartPosition);
                txtChartName=getResources().getStringArray(R.array.chart_type)[chartPosition];
                String urlString="http://station-data.example/android/station_tool.php";
                URL url=new URL(urlString);
                URLConnection connection=url.openConnection();
                HttpURLConnection httpURLConnection=(HttpURLConnection)connection;
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Host", "station-data.example");
                // The request body is written after connecting, through the output stream below.
                httpURLConnection.connect();

                // Request body: tool name, date range, station id, zero-data flag and the field to
                // chart.
                JSONObject jsonObjectParam = new JSONObject();
                System.out.println("DataChartFragmentStationId"+stationId);
                jsonObjectParam.put("tool","getStationDataChart");
                jsonObjectParam.put("startDate",sDateStart);
                jsonObjectParam.put("endDate",sDateEnd);
                jsonObjectParam.put("stationId",stationId);
                jsonObjectParam.put("zeroShow",zeroData);
                jsonObjectParam.put("data",field);
                // Worked out from the requested range before sending; showChart uses it for the
                // label count.
                period = globalVariable.getChartInterval(sDateStart,sDateEnd);

                System.out.println("Param "+jsonObjectParam.toString());
                // writeBytes keeps only the low byte of each char, so only single-byte characters
                // pass through unchanged.
                DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
                printout.writeBytes(jsonObjectParam.toString());
                printout.flush();
                printout.close();

                // For any status other than 200, jArrayData stays null, so onPostExecute shows the
                // no-data text rather than the previous chart.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream responseStream = httpURLConnection.getInputStream();
                    // The reply is decoded as ISO-8859-1. Each line gets a newline appended, which
                    // the JSON parser skips as whitespace.
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    String line = "";
                    StringBuilder responseStrBuilder = new StringBuilder();

                    while ((line = responseStreamReader.readLine()) != null)
                        responseStrBuilder.append(line + "\n");

                    responseStream.close();

                    System.out.println("DataChartFragmentReturn =" + responseStrBuilder.toString());

                    // The reply must be a top-level JSON array; an object or an empty body throws
                    // JSONException, which is caught below and leaves jArrayData null.
                    jArrayData = new JSONArray(responseStrBuilder.toString());


                } else {
                    System.out.println("ERROR");
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The user left this screen, or it was rebuilt, while the chart was fetched.
            if (getActivity() == null) {
                return;
            }
            // The activity check comes first because the dialog and views belong to a screen that
            // may be gone.
            progressDialog.dismiss();
            // An empty array is handled the same way as a failed fetch.
            if(jArrayData != null && jArrayData.length() > 0){
                graphView.setVisibility(View.VISIBLE);
                txtNodata.setVisibility(View.INVISIBLE);
                showChart(jArrayData);
            }else {
                txtNodata.setVisibility(View.VISIBLE);
                graphView.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Draws the rows for the current field. appendData takes points in rising X order, so walking
     * from the last index down to 0 treats the end of the array as oldest. A row that lacks the
     * field or has an unparsable chart_date is skipped with a stack trace.
     */
    private void showChart(JSONArray jsonArray)   {

        ArrayList<Double> listData = new ArrayList<>();
        String x="";
        // Pattern for chart_date; kk is the hour of day counted 1 to 24.
        SimpleDateFormat datef=new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        // Index of the last row; for an empty array it is -1 and neither loop runs.
        int num = jsonArray.length() -1;

        System.out.println("NUM"+num);

        // Rainfall totals are drawn as bars, every other field as a line
        if(field == "rain1hr" || field == "rain24hr") {
            mBarChart=new BarGraphSeries<>();
            for(int i = num; i >= 0; i--) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    double y = obj.getDouble(field);
                    x = obj.getString("chart_date");
                    System.out.println("DateX = " + x);
                    Date nDate = datef.parse(x);
                    // Only positive rainfall becomes a bar, so zero hours leave gaps.
                    if(y > 0) {
                        // true scrolls the view to the newest point; at most 500 points are kept
                        // and the oldest are dropped beyond that.
                        mBarChart.appendData(new DataPoint(nDate, y), true, 500);
                        System.out.print("ADD"+y);
                    }

                    // i equals num on the first pass, which holds the oldest row.
                    if(i==num)
                        ds=nDate;
                    if(i==0)
                    {
                        Calendar c = Calendar.getInstance();
                        c.setTime(nDate);
                        // A newest row at 10:00 gives a right bound of 10:00 the next day, so the
                        // last bar is not cut off at the edge.
                        c.add(Calendar.DAY_OF_YEAR,1);
                        de=c.getTime();
                    }

                    listData.add(y);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Set again on every pass; the last assignment is the one in effect.
                mBarChart.setOnDataPointTapListener(new OnDataPointTapListener() {
                    @Override
                    public void onTap(Series series, DataPointInterface dataPoint) {
                        System.out.println(dataPoint);
                        double d = dataPoint.getX();
                        // DataPoint stores a Date as epoch milliseconds, so casting X back gives
                        // the row's time, shown to the minute.
                        Date dd = new Date((long) d);
                        String dt= new SimpleDateFormat("dd-MM-yyyy HH:mm").format(dd);
                        Toast.makeText(getActivity(),getResources().getString(R.string.time_data)+dt+" "+txtChartName+" : "+dataPoint.getY(),Toast.LENGTH_SHORT).show();
                    }
                });
            }


        } else {
            mLine=new LineGraphSeries<>();
            for(int i = num; i >= 0; i--) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    double y = obj.getDouble(field);
                    x = obj.getString("chart_date");
                    System.out.println("DateY = " + y);
                    Date nDate = datef.parse(x);
                    // Line series keep at most 400 points; older ones are dropped as new ones are
                    // appended.
                    mLine.appendData(new DataPoint(nDate, y), true, 400);
                    if(i==num)
                        ds=nDate;
                    // For lines the right bound is exactly the newest row.
                    if(i==0)
                        de=nDate;
                    listData.add(y);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mLine.setOnDataPointTapListener(new OnDataPointTapListener() {
                    @Override
                    public void onTap(Series series, DataPointInterface dataPoint) {
                        System.out.println(dataPoint);
                        double d = dataPoint.getX();
                        Date dd = new Date((long) d);
                        String dt= new SimpleDateFormat("dd-MM-yyyy HH:mm").format(dd);
                        Toast.makeText(getActivity(),getResources().getString(R.string.time_data)+dt+" "+txtChartName+" : "+dataPoint.getY(),Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        graphView.setTitle(txtChartName);
        // Clears the previous chart so a new filter replaces it rather than drawing over it.
        graphView.removeAllSeries();
        if(field == "rain1hr" || field == "rain24hr"){

            graphView.addSeries(mBarChart);
            // Each bar shows its value above it in red.
            mBarChart.setDrawValuesOnTop(true);
            mBarChart.setValuesOnTopColor(Color.RED);
        }else
            graphView.addSeries(mLine);
        // Turns the millisecond X values into date labels.
        graphView.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity()));
        graphView.getGridLabelRenderer().setNumHorizontalLabels(period+1);
        System.out.println("ds="+ds+" de="+de);
        // Manual X bounds are applied only when both dates are set. Both branches set them from
        // the oldest and newest point; the bar chart's right edge is one day past its newest.
        if(ds != null && de != null) {
            graphView.getViewport().setMinX(ds.getTime());
            graphView.getViewport().setMaxX(de.getTime());
        }
        // Scrolling and pinch-zoom are enabled on both axes.
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScrollableY(true);
        graphView.getViewport().setScalable(true);
        graphView.getViewport().setScalableY(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
