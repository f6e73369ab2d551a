/*
 * Keeps a user-chosen list of station ids, fetches their data from a station_tool endpoint and
 * shows it in a list that refreshes on a timer, on swipe and after each addition. The ids are
 * stored as Gson JSON in the "Station" preferences file; getArrayList reads them back and
 * saveArrayList writes them, and every fetch first reloads them from there. Fetches run in
 * AsyncTasks whose onPostExecute updates the views, both tasks share one progressDialog, and the
 * Handler's repeating runnable is removed in onDestroyView. Adding a station fetches candidate
 * stations, shows them in a dialog, then saves the tapped id and refetches.
 */
package com.garviro.garviro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationFragment extends Fragment {
    /**
     * Used both as the name of the preferences file and as the key the id list is stored under.
     */
    public static final String MyPREFERENCES = "Station";
    public static final String UPDATEDURATION = "updateDuration";
    private static final String USER_AGENT = "Mozilla/5.0";
    public static final String TAG = "StationFragment";
    /**
     * Milliseconds per minute, multiplied by minute to give the refresh delay.
     */
    private final int milsec = 60000;
    private ProgressDialog progressDialog;
    private TextView txtUpdateTime;
    private ImageView btnAddStation;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private JSONArray jsonArrayStation;
    private ListView listViewStaiton;
    /**
     * Last station rows parsed; a failed fetch leaves it unchanged, so the previous rows are shown
     * again.
     */
    private JSONArray jsonArray;
    /**
     * Candidate stations for the add dialog; once parsed it keeps its value, so a later failed
     * fetch reopens the dialog with the earlier candidates.
     */
    private JSONArray jsonAddStation;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ArrayList<String> listStation=null;
    private String StationList = null;
    private TextView txtNoStation;
    private View rootView;
    private GlobalVariable globalVariable;
    private int minute;
    /**
     * Created with the fragment on the main thread, so the refresh runnable runs on that thread
     * and may start AsyncTasks.
     */
    Handler handler = new Handler();
    private Runnable refreshData;
    public StationFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_station, container, false);
        progressDialog = new ProgressDialog(getActivity());
        globalVariable = (GlobalVariable)getActivity().getApplicationContext();
        sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Gson returns null when no list was ever saved, which is what the null checks below rely
        // on.
        listStation=getArrayList();
        System.out.println("StationFragmentlistStation"+listStation);
        // Refresh interval in minutes, read from the activity's own preferences with a default of
        // 10, i.e. 600000 ms between refreshes.
        minute = sharedPreferences.getInt(UPDATEDURATION,10);
        System.out.println("StationFragmentTime ="+minute);
        initView();
        // Only a saved list triggers the first fetch and starts the timer; otherwise an empty list
        // is made so the toString below and later adds work.
        if (listStation!=null) {
            refreshStatiionData();
            RefreshData();
        } else {
            listStation = new ArrayList<String>();
        }
        System.out.println("StationFragmentLIST +"+listStation.toString());
        return rootView;
    }
    private void initView() {
        txtNoStation = rootView.findViewById(R.id.txtNoStation);
        btnAddStation = rootView.findViewById(R.id.btnAddStation);
        listViewStaiton = rootView.findViewById(R.id.listStation);
        txtUpdateTime = rootView.findViewById(R.id.txtUpdateTime);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_station);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override

            public void onRefresh() {
                // With no ids there is nothing to fetch, so the spinner is just stopped.
                if (listStation!=null && !listStation.isEmpty()) {
                    refreshStatiionData();
                }else {
                    onRefreshConpleted();
                }
            }

        });
        btnAddStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetListAddStation().execute();
            }
        });
    }
    public void RefreshData() {
        // The runnable reposts itself after each run, so refreshes repeat every interval until
        // onDestroyView removes it; the first run comes one full interval after this call.
        refreshData = new Runnable() {
            @Override
            public void run() {
                if (listStation!=null) {
                    refreshStatiionData();
                }

                System.out.println("StationFragment DATA update");
                handler.postDelayed(this,minute*milsec);// minutes converted to milliseconds
            }
        };
        handler.postDelayed(refreshData,minute*milsec);
    }
    public void refreshStatiionData() {
        // Reloading from preferences picks up ids saved by saveArrayList since the last fetch.
        listStation = getArrayList();
        if (listStation!=null) {
            class RefreshStationData extends AsyncTask<Void, Void, Void> {
                private boolean fetched;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog.setMessage("Loading..");
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The ids go in as ArrayList.toString, so saved ids "12" and "34" give
                        // station=[12, 34].
                        String urlParameters = "tool=getStation" + "&station=" + listStation;
                        URL url = new URL("http://stations.example/android/station_tool.php?" + urlParameters);
                        Log.i("URL", url.toString());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("User-Agent", USER_AGENT);
                        connection.setDoOutput(true);
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream is = connection.getInputStream();
                            // The body is decoded as ISO-8859-1 and read line by line into one
                            // string.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            is.close();
                            System.out.println(sb.toString());

                            // The whole body must be a JSON array; a JSONException leaves fetched
                            // false and jsonArray as it was.
                            jsonArray = new JSONArray(sb.toString());
                            fetched = true;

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
                    // The screen was turned or left while the list loaded: its views are gone.
                    if (getActivity() == null) {
                        return;
                    }
                    progressDialog.dismiss();
                    // The update time is set only when the list was fetched, so after a failed
                    // request it still tells when the rows shown were current.
                    String currentDateTime = globalVariable.getTime();
                    // fetched stays false on a non-200 response, an IOException or a parse
                    // failure.
                    if (fetched) {
                        txtUpdateTime.setText(currentDateTime);
                    }
                    // This may be the array from an earlier successful fetch when this one failed.
                    if (jsonArray != null) {
                        ShowStationData(jsonArray);
                    }
                }
            }
            new RefreshStationData().execute();
        }
        // Runs right after the task starts, not when it ends, so the swipe spinner stops while the
        // progress dialog is still showing.
        onRefreshConpleted();
    }
    public void ShowStationData(JSONArray jsonArray) {
        // Code here only calls this with a non-null array; null would hide the list and show the
        // no-station text.
        if (jsonArray!=null) {
            txtNoStation.setVisibility(View.INVISIBLE);
            listViewStaiton.setVisibility(View.VISIBLE);
            // A new adapter is built for each result, and this fragment is handed to it.
            listViewStaiton.setAdapter(new ListStationAdaptorSwipe(getActivity(),jsonArray,this,globalVariable));

        }else {
            txtNoStation.setVisibility(View.VISIBLE);
            listViewStaiton.setVisibility(View.INVISIBLE);
        }

    }
    private void onRefreshConpleted() {
        mSwipeRefreshLayout.setRefreshing(false);
    }
    private void showAddStationDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_add_station,null);
        alertDialog.setView(dialogView);

        ListView listAddStation = dialogView.findViewById(R.id.listAddStation);
        ArrayList<String> listStaionName = new ArrayList<>();
        final ArrayList<String> listStationId = new ArrayList<>();
        // Each object needs station_name and station_id; names fill the dialog rows and a row's
        // position picks the id at the same index.
        for (int i=0;i<jsonAddStation.length();i++){
            try {
                JSONObject jsonObject = jsonAddStation.getJSONObject(i);
                String StationName = jsonObject.getString("station_name");
                listStaionName.add(StationName.trim());
                String stationId = jsonObject.getString("station_id");
                listStationId.add(stationId.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        alertDialog.setNegativeButton("Cancle",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog2 = alertDialog.create();
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Rows show the trimmed station names in the order the server returned them.
        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(),android.R.layout.simple_expandable_list_item_1,listStaionName);
        listAddStation.setAdapter(arrayAdapter);
        listAddStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = listStationId.get(position);

                // The else branch covers both a null and an empty list.
                if (listStation!=null && !listStation.isEmpty()) {
                    listStation.add(item);
                }else {
                    listStation = new ArrayList<>();
                    listStation.add(item);
                }
                // saveArrayList also sets listStation, and apply updates the in-memory preferences
                // at once, so the refresh below reads the new id back.
                saveArrayList(listStation);
                refreshStatiionData();
                alertDialog2.dismiss();
            }
        });
        // The layout params are applied after show, making the dialog window fill the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog2.show();
        alertDialog2.getWindow().setAttributes(lp);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.out.println("StationFragmentDestroy View");
        // The periodic refresh stops with the view, whatever the list holds; onCreateView starts it
        // again.
        handler.removeCallbacksAndMessages(null);
        // This writes listStation.toString(), e.g. [12, 34], to the activity's preferences, a
        // store apart from the "Station" file getArrayList reads.
        if (listStation!=null && listStation.size()>0) {
            editor = sharedPreferences.edit();
            editor.putString(MyPREFERENCES, listStation.toString());
            editor.commit();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        System.out.println("StationFragmentDestroy");
    }
    /**
     * Stores the list as a Gson JSON array, e.g. ["12","34"], and makes it the current
     * listStation.
     */
    public void saveArrayList( ArrayList<String> list ){
        listStation =list;
        SharedPreferences prefs = getActivity().getSharedPreferences(MyPREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list );
        editor.putString(MyPREFERENCES, json );
        editor.apply();
    }
    /**
     * Returns null when the key is absent, and a fresh list on each call otherwise.
     */
    public ArrayList<String> getArrayList(){
        SharedPreferences prefs = getActivity().getSharedPreferences(MyPREFERENCES, Activity.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(MyPREFERENCES, null);
        Type type = new TypeToken<ArrayList<String >>(){}.getType();
        return gson.fromJson(json, type);
    }
    private class GetListAddStation extends AsyncTask<Void, Void, Void> {
        /**
         * Response body, left null unless the server answered 200.
         */
        String str=null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Ids already saved are sent so the server can tell which stations are already in
                // the list.
                listStation = getArrayList();
                System.out.println("StationFragmentlistStation"+listStation);
                String urlParameters = "";
                // With no saved ids the literal text null is sent as the station value.
                if (listStation!=null && !listStation.isEmpty()) {
                    urlParameters = "tool=getAddStation" + "&station=" + listStation.toString();
                }else {
                    urlParameters = "tool=getAddStation" + "&station=" + "null";
                }
                Log.i(TAG,urlParameters);

                URL url = new URL("http://stations.example/android/station_tool.php?"+urlParameters);

                Log.i(TAG,url.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A POST, but the parameters travel in the query string and no body is written.
                connection.setRequestMethod("POST");

                connection.setDoOutput(true);
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    str = sb.toString();
                    Log.i("RESULT",str);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen was turned or left while the list loaded: its views are gone.
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            // A body that does not parse as a JSON array leaves jsonAddStation as it was, so an
            // earlier list may still open the dialog.
            if (str != null) {
                try {
                    jsonAddStation = new JSONArray(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonAddStation != null) {
                showAddStationDialog();
            }
        }
    }
}
