/*
 * Turns a JSON array of station readings into list rows, one row per array element, for an Android
 * list view. getView reuses recycled rows through a ViewHolder and fills them from the element at
 * the requested position. Date and time come from GlobalVariable.sqlDateTime, and status text and
 * colour come from GlobalVariable's status lookups. The column named by secondField is coloured by
 * per-field thresholds. In landscape, rain, temperature and humidity are also filled in with their
 * own colouring.
 */
package com.garviro.garviro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one station reading per row of jsonArray. In landscape, each row also fills the
 * rain, temperature and humidity columns. orientation and secondField are fixed for the adapter's
 * lifetime, so recycled rows always match the layout they were inflated with.
 */
public class DataStationAdaptor extends BaseAdapter {

    private Context context;
    private JSONArray jsonArray;
    private GlobalVariable globalVariable;
    private LayoutInflater inf;
    /**
     * Compared with Configuration.ORIENTATION_LANDSCAPE in getView, both when the holder is built
     * and when rows are filled, so the two checks always agree.
     */
    private int orientation;
    /**
     * JSON key read for the second column. Its text colour is chosen only for height_rate,
     * rain_mm, temperature, humidity and pressure.
     */
    private String secondField;

    /**
     * Gets the LayoutInflater from the given context once, so each new row in getView can be
     * inflated without looking up the service again.
     */
    public DataStationAdaptor(Context con,
                              JSONArray jsonArray,
                              GlobalVariable globalVariable,
                              int orientation,
                              String secondField) {
        this.context = con;
        this.jsonArray = jsonArray;
        this.globalVariable = globalVariable;
        this.orientation = orientation;
        this.secondField = secondField;
        inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Row count follows the array length, so an empty array shows no rows.
     */
    public int getCount() {
        return jsonArray.length();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Row ids are just positions, so they don't stay stable if the array's contents change.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Fills a row from scratch each time because a recycled view still carries the previous row's
     * text, colours and typefaces.
     */
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inf.inflate(R.layout.list_data_station, parent, false);
            holder = new ViewHolder();
            holder.txtDate = view.findViewById(R.id.txtDate);
            holder.txtTime = view.findViewById(R.id.txtTime);
            holder.txtWaterlevel = view.findViewById(R.id.txtWaterLevel);
            holder.txtSecondField = view.findViewById(R.id.txtSecndField);
            holder.txtStatus = view.findViewById(R.id.txtStatus);
            // These three views are looked up only in landscape. In other orientations they
            // stay null in the holder and must not be touched.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.txtRainmm = view.findViewById(R.id.txtRainmm);
                holder.txtTemp = view.findViewById(R.id.txtTemp);
                holder.txtHumidity = view.findViewById(R.id.txtHumidity);
            }
            // Storing the holder in the tag is what lets the else branch skip findViewById for
            // recycled rows.
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A missing key or non-numeric value throws JSONException and skips everything after it,
        // so those fields keep whatever the recycled view last showed.
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);

            // sqlDateTime must return an object with "Date" and "Time" keys, or the row fill stops
            // here.
            JSONObject getDateTime = globalVariable.sqlDateTime(jsonObject.getString("date_recieve"));

            holder.txtDate.setText(getDateTime.getString("Date"));
            holder.txtTime.setText(getDateTime.getString("Time"));
            holder.txtWaterlevel.setText(jsonObject.getString("water_height") +
                    " " +
                    context.getResources().getString(R.string.unit));

            // org.json's getDouble also accepts numeric strings, so the value can arrive as text
            // or as a number.
            final double fieldValues = jsonObject.getDouble(secondField);
            // -1 = default text colour, 0 = normal, 1 = warning, 2 = danger
            int valueMaker = 0;

            // Any other key falls through with valueMaker still 0, so its text is shown in the
            // normal colour.
            switch (secondField) {
                case "height_rate":
                    // Example: a height_rate of 3.5 is above 2 and at most 5, so it gets warning
                    // (1). A value of 6 gets danger (2).
                    if (fieldValues <= 2)
                        valueMaker = -1;

                    else if(fieldValues > 2 && fieldValues <= 5) {
                        valueMaker = 1;
                    }

                    else {
                        valueMaker = 2;
                    }
                    break;
                case "rain_mm":
                    // Example: a rain_mm of 12 falls in [10, 15) and gets warning. A value of 1.5
                    // keeps the default colour.
                    if(fieldValues < 2)
                        valueMaker = -1;

                    else if(fieldValues >= 2 && fieldValues < 10) {
                        valueMaker = 0;
                    }

                    else if(fieldValues >= 10 && fieldValues < 15) {
                        valueMaker = 1;
                    }

                    else {
                        valueMaker = 2;
                    }
                    break;


                case "temperature":
                    // Example: a temperature of 25 gets the default colour, and 35 falls in [33,
                    // 37) and gets warning.
                    if(fieldValues <= 20)
                        valueMaker = 0;

                    else if(fieldValues > 20 && fieldValues < 33){
                        valueMaker = -1;
                    }

                    else if(fieldValues >= 33 && fieldValues < 37) {
                        valueMaker = 1;
                    }

                    else {
                        valueMaker = 2;
                    }
                    break;

                case "humidity":
                    // Humidity from 30 to 60 inclusive is normal. Both outer branches give
                    // warning, so 25 and 70 are both 1.
                    if(!(fieldValues < 30 || fieldValues > 60))
                        valueMaker = 0;

                    else if(fieldValues >= 30 && fieldValues < 60) {
                        valueMaker = 1;
                    }

                    else {
                        valueMaker = 1;
                    }
                    break;

                case "pressure":
                    valueMaker = -1;
                    break;
            }

            // Each case sets the colour explicitly, which overwrites any colour left on a recycled
            // row.
            switch (valueMaker) {
                case -1:
                    holder.txtSecondField.setTextColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light));
                    break;
                case 0:
                    holder.txtSecondField.setTextColor(context.getResources().getColor(R.color.normal));
                    break;
                case 1:
                    holder.txtSecondField.setTextColor(context.getResources().getColor(R.color.warning));
                    break;
                case 2:
                    holder.txtSecondField.setTextColor(context.getResources().getColor(R.color.danger));
                    break;

            }
            // Shows the raw string value, so the number is displayed exactly as it came from the
            // JSON, without the formatting of a parsed double.
            holder.txtSecondField.setText(jsonObject.getString(secondField));

            String getStat = jsonObject.getString("status");
            int colorStat = globalVariable.GetStatusColor(getStat);
            String getStatus = globalVariable.GetStatus(getStat);

            // Only the status text that matches the normal string resource gets the plain style.
            // Every other status is shown bold.
            if (getStatus.equals(context.getResources().getString(R.string.normal))) {
                // Deriving from the current typeface keeps the font family and changes only the style.
                holder.txtStatus.setTypeface(Typeface.create(holder.txtStatus.getTypeface(), Typeface.NORMAL));
            } else {
                holder.txtStatus.setTypeface(holder.txtStatus.getTypeface(), Typeface.BOLD);
            }

            holder.txtStatus.setTextColor(colorStat);
            holder.txtStatus.setText(getStatus);

            // Guards the views that are non-null only in landscape holders.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // The chain sets colour and style first. The block that follows can then override
                // both for values above 10.
                final double fieldValues_rain = jsonObject.getDouble("rain_mm");
                if (fieldValues_rain > 2 && fieldValues_rain < 10) {
                    holder.txtRainmm.setTextColor(context.getResources().getColor(R.color.normal));
                    holder.txtRainmm.setTypeface(Typeface.create(holder.txtRainmm.getTypeface(), Typeface.NORMAL));
                } else if (fieldValues_rain >= 10 && fieldValues_rain < 15) {
                    holder.txtRainmm.setTextColor(context.getResources().getColor(R.color.warning));
                    holder.txtRainmm.setTypeface(Typeface.create(holder.txtRainmm.getTypeface(), Typeface.NORMAL));
                } else if (fieldValues_rain > 15) {
                    holder.txtRainmm.setTextColor(context.getResources().getColor(R.color.danger));
                    holder.txtRainmm.setTypeface(holder.txtStatus.getTypeface(), Typeface.BOLD);
                } else {
                    holder.txtRainmm.setTypeface(Typeface.create(holder.txtRainmm.getTypeface(), Typeface.NORMAL));
                    holder.txtRainmm.setTextColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light));
                }
                // Appending a double gives Java's default formatting, so 5 is shown as "5.0"
                // followed by the rain unit.
                holder.txtRainmm.setText(jsonObject.getDouble("rain_mm") +
                        context.getResources().getString(R.string.rain_unit));

                // Example: 12.5 first gets warning with a normal style from the chain, and this
                // block keeps warning and makes it bold. 20 ends up as danger in bold. Exactly 10
                // doesn't enter this block.
                if (jsonObject.getDouble("rain_mm") > 10) {
                    holder.txtRainmm.setTextColor(context.getResources().getColor(R.color.warning));
                    if (jsonObject.getDouble("rain_mm") > 15)
                        holder.txtRainmm.setTextColor(context.getResources().getColor(R.color.danger));
                    holder.txtRainmm.setTypeface(holder.txtStatus.getTypeface(), Typeface.BOLD);
                }
                // A temperature of 0 or below is shown as "-". Example: 38 is shown in the danger
                // colour and 30 in the default colour.
                if (jsonObject.getDouble("temperature") > 0) {
                    if (jsonObject.getDouble("temperature") > 37) {
                        holder.txtTemp.setTextColor(context.getResources().getColor(R.color.danger));
                    } else {
                        holder.txtTemp.setTextColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light));
                    }
                    holder.txtTemp.setText(jsonObject.getDouble("temperature") +
                            context.getResources().getString(R.string.degree_celcius));

                } else {
                    holder.txtTemp.setText("-");
                }

                // Humidity of 0 or below is shown as "-". Otherwise the value is shown with a
                // percent sign, for example "55.0%".
                if (jsonObject.getDouble("humidity") > 0) {
                    holder.txtHumidity.setText(jsonObject.getDouble("humidity") + "%");
                } else {
                    holder.txtHumidity.setText("-");
                }
            }

        } catch (JSONException e) {
            // The error is only logged, and the partly filled view is still returned to the list.
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Caches the row's TextViews. In landscape it holds all eight, and otherwise the rain,
     * temperature and humidity fields stay null.
     */
    private class ViewHolder {
        TextView txtDate, txtTime, txtWaterlevel, txtSecondField, txtRainmm, txtStatus, txtTemp, txtHumidity;
    }
}
