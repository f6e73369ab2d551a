/*
 * Shows one station's readings for a date range as a list, fetched from a web service on a
 * background task. onCreateView takes the station id from the arguments and calls initView, which
 * wires the views and seeds the range from GlobalVariable; then SearchData runs. SearchData posts
 * the range, the station id and the two filter flags as JSON, parses the reply into jArrayData and
 * hands it to DataStationAdaptor. The filter dialog edits the same fields SearchData reads
 * (sDateStart, sDateEnd, zeroShow, notNormal, secondField), so its Filter button only has to start
 * a new search. Swipe-to-refresh runs the same search and clears its spinner when done.
 */
package com.garviro.garviro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStationFragment extends Fragment  {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View rootView;
    private ListView listData;
    /**
     * Last array parsed from the service. Each search clears it first, so after a failed request
     * onPostExecute shows the no-data text rather than the earlier rows.
     */
    private JSONArray jArrayData;
    private EditText txtStartDate;
    private EditText txtEnddate;
    private String stationId;
    private DatePickerDialog dialogStart;
    private DatePickerDialog.OnDateSetListener mDateStartSetListener;
    private DatePickerDialog dialogEnd;
    private DatePickerDialog.OnDateSetListener mDateEndSetListener;
    /**
     * Range bounds as "dd-MM-yyyy" strings, the same form GlobalVariable formats and parses. They
     * are sent unchanged in the request and shown in the dialog and the portrait labels.
     */
    private String sDateStart;
    private String sDateEnd;
    private TextView lbStart;
    private TextView lbEnd;
    private TextView lbRecord;
    private ProgressDialog progressDialog;
    private ImageView imgSearch;
    private String myFormat = "dd-MM-yyyy";
    private Calendar cal;
    private TextView txtNodata;
    private GlobalVariable globalVariable;
    /**
     * zeroShow and notNormal are 0/1 flags mirrored from the dialog's two check boxes and sent as
     * integers in the request body.
     */
    private int zeroShow = 0;
    private int notNormal = 0;
    /**
     * Column keys in the same order as R.array.list_Second_Field, so one spinner position indexes
     * both the display name and the key.
     */
    private ArrayList<String> listField;
    /**
     * Index of the chosen second column, stored under LISTField in the activity's preferences so
     * the choice survives new views.
     */
    private int spinListField;
    private TextView lbSecondField;
    private String secondField;
    /**
     * Preference key for a refresh period in minutes, read with a default of 10.
     */
    public static final String MyPREFERENCES = "updateDuration" ;
    public static final String LISTField = "listfield" ;
    private SharedPreferences sharedPreferences;
    private static final String TAG = "DataStationFragment";
    Handler handler = new Handler();
    private Runnable refreshData;
    private int dInterval;
    /**
     * Milliseconds per minute, multiplied by the stored minutes to get a delay for
     * Handler.postDelayed.
     */
    private final int milsec = 60000;
    public StationDataFragment fragment;
    private boolean result;
    private int minute;
    private SharedPreferences.Editor editor;
    public DataStationFragment(){

    }
    /**
     * Inflates the layout, reads the station id and preferences, wires the views, and starts the
     * first search only when a station id arrived in the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_data_station, container, false);
        // Activity.getPreferences gives a file private to the hosting activity, so the saved
        // column choice is shared by fragments of that activity.
        sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The cast only works when the app's Application object is a GlobalVariable; otherwise it
        // throws ClassCastException.
        globalVariable = (GlobalVariable)getActivity().getApplicationContext();
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            stationId = bundle.getString("stationId");
        } else {
            System.out.println("DataStationFragment NO Data Recieve");
        }
        // Must come before SearchData starts, because onPreExecute uses progressDialog and the
        // request reads the dates that initView seeds.
        initView();
        // With no station id, no request is made, and the list and no-data text keep their layout
        // state.
        if (stationId != null) {
            new SearchData().execute();
        }
        return rootView;

    }

    /**
     * Looks up the views, restores the chosen column, hooks the search icon to the filter dialog,
     * and sets a default range on the first call only.
     */
    private void initView(){
        progressDialog = new ProgressDialog(getContext());
        txtNodata = rootView.findViewById(R.id.txtNodata);
        lbStart = rootView.findViewById(R.id.lbStart);
        lbEnd = rootView.findViewById(R.id.lbEnd);
        lbRecord = rootView.findViewById(R.id.lbRecord);
        listData = rootView.findViewById(R.id.listStationData);
        imgSearch = rootView.findViewById(R.id.imgSearch);
        lbSecondField = rootView.findViewById(R.id.lbSecondField);
        spinListField = sharedPreferences.getInt(LISTField,0);
        listField = new ArrayList<String>();
        listField.add("height_rate");
        listField.add("rain_mm");
        listField.add("temperature");
        listField.add("humidity");
        listField.add("pressure");
        // The display names must have at least as many entries as listField, in the same order; a
        // stored index past the end of either array would throw.
        String[] items = getResources().getStringArray(R.array.list_Second_Field);
        lbSecondField.setText(items[spinListField]);
        secondField = listField.get(spinListField);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFilterDialog(v);
            }
        });
        dInterval = globalVariable.getInterval();
        // sDateStart is null only the first time; the fragment instance keeps its fields when its
        // view is rebuilt, so a range the user picked stays.
        if (sDateStart == null) {
            sDateStart = globalVariable.getDate();
            // getDateInteval subtracts the days, so with GlobalVariable's interval of 3 the range
            // is today in sDateStart and the date three days earlier in sDateEnd.
            sDateEnd = globalVariable.getDateInteval(sDateStart,dInterval);
            Log.i("Date End",sDateStart);
        }
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeWaterData);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (stationId != null) {
                    new SearchData().execute();
                } else {
                    // No task will run in this case, so the spinner is stopped here; otherwise it
                    // would keep spinning.
                    onRefreshConpleted();
                }
            }
        });
    }
    private void onRefreshConpleted() {
        mSwipeRefreshLayout.setRefreshing(false);
    }
    private void RefreshData() {
        final int minute = sharedPreferences.getInt(MyPREFERENCES, 10);
        handler.postDelayed(refreshData = new Runnable() {

            @Override

            public void run() {

                System.out.println("DataStationFragment stationID - run = " + stationId);
                if (stationId  != null) {
                    new SearchData().execute();
                }
                handler.postDelayed(this, minute* milsec);

            }

        }, minute* milsec);
    }
    /**
     * Builds a new dialog on each call from the current field values. The check boxes, spinner and
     * date pickers write straight into the fields, so a change stays after Cancel. Only Filter
     * starts a search with the new values.
     */
    private void ShowFilterDialog(View v){

        final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        View dialogLayout = getActivity().getLayoutInflater().inflate( R.layout.dialog_search_data, null);
        builder.setView(dialogLayout);
        final EditText editStartDate;
        final EditText editEndDate;
        editStartDate = dialogLayout.findViewById(R.id.editStartDate);
        editEndDate = dialogLayout.findViewById(R.id.editEndDate);
        CheckBox ckZeroData = dialogLayout.findViewById(R.id.ckZeroData);
        // The check boxes start from the current flags, so reopening the dialog shows the last
        // choices.
        if (zeroShow == 0){
            ckZeroData.setChecked(false);
        }else{
            ckZeroData.setChecked(true);
        }
        CheckBox ckNotNormal = dialogLayout.findViewById(R.id.ckNotNormal);
        if (notNormal == 0){
            ckNotNormal.setChecked(false);
        }else{
            ckNotNormal.setChecked(true);
        }
        Spinner listSecondField = dialogLayout.findViewById(R.id.listSecondField);
        ArrayAdapter adapterListField =
                new ArrayAdapter(getActivity(), R.layout.spinner_item,
                        getResources().getStringArray(R.array.list_Second_Field));
        listSecondField.setAdapter(adapterListField);
        listSecondField.setSelection(spinListField);
        listSecondField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position updates the key used for the next ShowData and the label at once,
                // and is written with commit, which returns only after the preference is stored.
                // The list itself shows the new column only after the next search builds a new
                // adapter.
                spinListField = position;
                secondField = listField.get(position);
                String[] items = getResources().getStringArray(R.array.list_Second_Field);
                lbSecondField.setText(items[position]);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(LISTField,position);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The text boxes show the current range. They are updated only from the date pickers
        // below, which also set the fields.
        editStartDate.setText(sDateStart);
        editEndDate.setText(sDateEnd);
        ckZeroData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) {
                    zeroShow = 1;
                } else {
                    zeroShow = 0;
                }
            }
        });
        ckNotNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) {
                    notNormal = 1;
                } else {
                    notNormal = 0;
                }
            }
        });
        // The start picker opens on the date now in sDateStart. It creates a new Calendar in cal,
        // which its set listener then changes.
        editStartDate.setOnClickListener(new View.OnClickListener() {
            int year;
            int month;
            int day;
            @Override
            public void onClick(View v) {
                Date dStartDate;
                dStartDate = globalVariable.formatStringToDate(sDateStart);
                cal = Calendar.getInstance();
                cal.setTime(dStartDate);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                dialogStart = new DatePickerDialog(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        mDateStartSetListener,
                        year, month, day);
                dialogStart.show();
            }

        });

        // Assigned after the click listener is created but before any click can happen, so the
        // field already holds this listener when the picker dialog is built. It changes only the
        // day fields of cal, the Calendar that the last opened picker created.
        mDateStartSetListener = new DatePickerDialog.OnDateSetListener() {
            // when dialog box is closed, below method will be called.
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                cal.set(Calendar.YEAR,selectedYear);
                cal.set(Calendar.MONTH,selectedMonth);
                cal.set(Calendar.DAY_OF_MONTH,selectedDay);
                sDateStart = globalVariable.formatDatetoString(cal.getTime());
                System.out.println("DataStationFragment startDate = " + sDateStart);
                editStartDate.setText(sDateStart);
            }

        };

        // Like the start picker, this one opens on the date now in sDateEnd, parsed back from its
        // "dd-MM-yyyy" text.
        editEndDate.setOnClickListener(new View.OnClickListener() {
            int year;
            int month;
            int day;
            @Override
            public void onClick(View v) {
                Log.i("Event ","Click");
                Date dEndDate;
                dEndDate = globalVariable.formatStringToDate(sDateEnd);
                cal = Calendar.getInstance();
                cal.setTime(dEndDate);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                dialogEnd = new DatePickerDialog(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        mDateEndSetListener,
                        year, month, day);
                dialogEnd.show();
            }

        });
        mDateEndSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                cal.set(Calendar.YEAR,selectedYear);
                cal.set(Calendar.MONTH,selectedMonth);
                cal.set(Calendar.DAY_OF_MONTH,selectedDay);
                System.out.println("DataStationFragment endDate = " + sDateEnd);
                sDateEnd = globalVariable.formatDatetoString(cal.getTime());
                editEndDate.setText(sDateEnd);
            }

        };
        // Starts a search with whatever the fields hold now. The two dates are not checked against
        // each other here, so their order is left to the service.
        builder.setPositiveButton(getResources().getString(R.string.filter),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SearchData().execute();
                    }

                });
        builder.setNegativeButton(getResources().getString(R.string.cancle),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });
        // setAttributes replaces the window's attributes with a new LayoutParams whose only set
        // values are full width and height. It runs after show().
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(wmlp);
    }
    /**
     * Called only with a non-empty array. It reads the status of the first row, then builds a new
     * adapter each time with the current orientation and secondField.
     */
    private void ShowData(JSONArray jArrayData) {
        int orientation = getActivity().getResources().getConfiguration().orientation;
        String statusLast = "";
        try{
            // getJSONObject(0) throws JSONException if the first element is not an object. That is
            // caught, and the adapter is still set.
            JSONObject jObject = jArrayData.getJSONObject(0);
            System.out.println("DataStationFragmentLast data ="  +jObject.toString());
            statusLast = jObject.getString("status");
        }catch(JSONException e){
            e.printStackTrace();
        }
        listData.setAdapter(new DataStationAdaptor(getActivity(),jArrayData,globalVariable,orientation,secondField));
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * The worker reads the range, station and flag fields and writes jArrayData without locking.
     * It relies on the UI leaving them alone while the task runs.
     */
    public class SearchData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable means the back key can close the progress dialog. The request still
            // finishes and onPostExecute still updates the list.
            progressDialog.setMessage(getResources().getString(R.string.title_search));
            progressDialog.setCancelable(true);
            progressDialog.show();

        }
        /**
         * Opens a POST connection, writes the query as a JSON body, and on HTTP 200 reads the
         * whole reply and parses it as a JSON array into jArrayData. Any failure is only printed
         * and leaves jArrayData null, and the method always returns null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            jArrayData = null;
            URL url = null;
            try {
                url = new URL("http://station-data.example/android/station_tool.php");
                URLConnection conn = url.openConnection();

                HttpURLConnection httpURLConnection = (HttpURLConnection) conn;
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestProperty("Content-Type",
                        "application/json");
                httpURLConnection.setRequestProperty("Host", "station-data.example");
                // The body is written after connect(), through the connection's output stream. A
                // JSONObject leaves out a key whose value is null, so a null station id would not
                // appear in the body.
                httpURLConnection.connect();
                JSONObject jsonRequestParam = new JSONObject();
                System.out.println("DataStationFragmentStationId" + stationId + "");
                jsonRequestParam.put("tool", "getStationData");
                jsonRequestParam.put("startDate", sDateStart);
                jsonRequestParam.put("endDate", sDateEnd);
                jsonRequestParam.put("stationId",stationId);
                jsonRequestParam.put("zeroShow",zeroShow);
                jsonRequestParam.put("notNormal", notNormal);

                String param = jsonRequestParam.toString();

                System.out.println("Param " + param);

                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes(param);
                printout.flush();
                printout.close();

                // Only 200 is read. Any other code only prints a message and leaves jArrayData
                // null.
                int HttpResult = httpURLConnection.getResponseCode();
                Log.d("HttpResult",String.valueOf(HttpResult));
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    InputStream isRequest = httpURLConnection.getInputStream();
                    // The reply is decoded as ISO-8859-1 through an 8-char buffer, and lines are
                    // joined with "\n". The whole text must be a top-level JSON array, or the
                    // JSONArray constructor throws JSONException.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            isRequest, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");

                    }

                    isRequest.close();

                    System.out.println("DataStationFragmentReturn ="  + sb.toString());
                    jArrayData = new JSONArray(sb.toString() );
                }else{
                    System.out.println("POST ERROR");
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
            // The user left this screen, or it was rebuilt, while the search ran: its views are gone.
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            // A null or empty array shows the no-data text. Otherwise the list is shown and
            // redrawn.
            if ((jArrayData != null) && (jArrayData.length() > 0)) {
                listData.setVisibility(View.VISIBLE);
                txtNodata.setVisibility(View.INVISIBLE);
                ShowData(jArrayData);
                // The date and record-count labels are updated only in portrait. In landscape they
                // keep their earlier text.
                if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    lbStart.setText(sDateStart);
                    lbEnd.setText(sDateEnd);
                    lbRecord.setText(String.valueOf(jArrayData.length()));
                }
            }else{
                txtNodata.setVisibility(View.VISIBLE);
                listData.setVisibility(View.INVISIBLE);
            }
            // Always stops the swipe spinner, even when the search came from onCreateView or the
            // filter dialog.
            onRefreshConpleted();
        }
    }
}
