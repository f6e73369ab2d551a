/*
 * Shows one station's details, taken from a JSON fragment argument, and lets the user turn alerts
 * for that station on or off. onCreateView loads the saved subscription list from shared
 * preferences, parses the arguments and calls initView, which fills the text fields and labels the
 * button by whether stationId is in that list. Subscribe and UnSubscribe change and save the list
 * first, then run ConnectSql to post the change to the server; without a 200 reply, onPostExecute
 * reverses the change and redraws. Tapping the map image opens a dialog whose MapView calls back
 * onMapReady to place the station marker.
 */
package com.garviro.garviro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationInfoFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Used both as the shared-preferences file name and as the key under which the subscribed
     * station ids are stored as a JSON array of strings.
     */
    public static final String StatiionAlert = "alert";
    private View rootView;
    private final static String TAG = "StationInfoFragment";
    private TextView txtStationType, txtStationElev, txtStationHeight, txtlat, txtLng, txtLvNormal, txtLvWarning, txtLvDanger;
    private Button btnSubscribe;
    /**
     * firebaseToken is set only in Subscribe and read by the background request.
     */
    private String androidId, stationId, firebaseToken;
    /**
     * Starts empty, so lookups on it throw a caught JSONException rather than failing on null when
     * no arguments arrive.
     */
    private JSONObject jObjStationData = new JSONObject();
    private GlobalVariable globalVariable;
    private SharedPreferences sharedPreferences;
    /**
     * In-memory copy of the subscribed station ids, null while nothing has been saved; Subscribe,
     * UnSubscribe and the rollback in ConnectSql each change it and write it back as JSON.
     */
    private ArrayList<String> listStationAlert = null;
    private SharedPreferences.Editor editor;
    /**
     * True when stationId is in the list; decides whether a button tap runs Subscribe or
     * UnSubscribe.
     */
    private boolean subscribe_status;
    private TableLayout tableLayout;
    private JSONArray jsonArrayAlert = null;
    private ImageView imgShowMap;
    private String alertStation = null;
    /**
     * Shared by every ConnectSql: created and shown in onPreExecute, dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_station_info, container, false);
        // The application context doubles as GlobalVariable, which supplies the device id here and
        // the toast context later.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        androidId = globalVariable.getAndroidId();
        sharedPreferences = getActivity().getSharedPreferences(StatiionAlert, Context.MODE_PRIVATE);
        // Loaded before initView, which reads it to label the button.
        listStationAlert = getArrayList();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            System.out.println(TAG + bundle.toString());

            try {
                // "stationData" must be a JSON string holding "stationInfo"; the map also needs
                // "last_data". If it is missing or fails to parse, jObjStationData stays empty and
                // the fields stay blank.
                jObjStationData = new JSONObject(bundle.getString("stationData", "{}"));
                stationId = bundle.getString("stationId");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println(TAG + " No data recieve");

        }
        initView();
        return rootView;
    }

    /**
     * Runs again after each button tap and after a failed request, so it re-finds the views and
     * resets listeners, button text and subscribe_status from the current in-memory list, not from
     * preferences.
     */
    private void initView() {
        txtStationType = rootView.findViewById(R.id.txtStationType);
        txtStationElev = rootView.findViewById(R.id.txtStationElev);
        txtStationHeight = rootView.findViewById(R.id.txtStationHeight);
        txtlat = rootView.findViewById(R.id.txtLat);
        txtLng = rootView.findViewById(R.id.txtLng);
        txtLvNormal = rootView.findViewById(R.id.txtLvNormal);
        txtLvWarning = rootView.findViewById(R.id.txtLvWarning);
        txtLvDanger = rootView.findViewById(R.id.txtLvDanger);
        btnSubscribe = rootView.findViewById(R.id.btnSubscribe);
        imgShowMap = rootView.findViewById(R.id.imgShowMap);
        if (listStationAlert != null) {
            System.out.println(listStationAlert.toString());
        } else
            System.out.println(" Alert is null");
        // A null list counts as not subscribed.
        if (listStationAlert != null && listStationAlert.contains(stationId)) {
            btnSubscribe.setText(R.string.un_subscribe);
            subscribe_status = true;
        } else {
            btnSubscribe.setText(R.string.subscribe);
            subscribe_status = false;
        }
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("STATUS + " + subscribe_status);
                // Uses the state set by the last initView; the handler then redraws so the label
                // flips at once.
                if (subscribe_status) {
                    UnSubscribe();
                    initView();
                } else {
                    Subscribe();
                    initView();
                    System.out.println(listStationAlert.toString());
                }
            }
        });
        try {
            // A missing key throws at that field, so fields set before it keep their text and the
            // rest stay blank.
            JSONObject jsonStationInfo = jObjStationData.getJSONObject("stationInfo");
            txtStationElev.setText(jsonStationInfo.getString("elevation"));
            txtStationHeight.setText(jsonStationInfo.getString("station_height"));
            txtlat.setText(jsonStationInfo.getString("lat"));
            txtLng.setText(jsonStationInfo.getString("lng"));
            txtStationType.setText(jsonStationInfo.getString("station_type"));
            txtLvNormal.setText(jsonStationInfo.getString("lv_normal"));
            txtLvWarning.setText(jsonStationInfo.getString("lv_warning"));
            txtLvDanger.setText(jsonStationInfo.getString("lv_danger"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        imgShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Click");
                ShowMapDialog(v);
            }
        });
    }

    /**
     * Reads the stored JSON back into a list; a stored value of ["12","40"] gives two ids. When
     * nothing is stored the string is null and Gson returns null, which callers treat as no
     * subscriptions.
     */
    public ArrayList<String> getArrayList() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(StatiionAlert, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String json = sharedPreferences.getString(StationInfoFragment.StatiionAlert, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    private void Subscribe() {
        // Replaces a null or empty list with a new one before adding.
        if (listStationAlert == null || listStationAlert.isEmpty())
            listStationAlert = new ArrayList<String>();
        // Read here on the main thread so the background request can send it.
        firebaseToken = FirebaseInstanceId.getInstance().getToken();
        listStationAlert.add(stationId);
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listStationAlert);
        editor.putString(StatiionAlert, json);
        editor.apply();
        // Set before the request so the following initView already shows the unsubscribe label.
        subscribe_status = true;
        // Tool 1 means subscribe. The local list is saved before the request; onPostExecute puts it
        // back if the server call fails.
        new ConnectSql(1).execute();
    }

    private void UnSubscribe() {
        // Drops entries equal to stationId, comparing with equals.
        for (int i = 0; i < listStationAlert.size(); i++) {
            if (listStationAlert.get(i).equals(stationId))
                listStationAlert.remove(i);
        }
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listStationAlert);
        editor.putString(StatiionAlert, json);
        editor.apply();
        subscribe_status = false;
        // Tool 0 means unsubscribe; as with subscribe, local state is already saved before the
        // request and put back if it fails.
        new ConnectSql(0).execute();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        System.out.println(jObjStationData.toString());
        JSONObject jsonObject;
        try {
            jsonObject = jObjStationData.getJSONObject("stationInfo");
            JSONObject jsonObject2 = jObjStationData.getJSONObject("last_data");
            LatLng latLng = new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));
            String riverLocation = getResources().getString(R.string.water_level) + " " + jsonObject2.getDouble("water_height") + " " + getResources().getString(R.string.unit);
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_station))
                    .title(jsonObject.getString("station_name"))
                    .alpha(0.8f)
                    .snippet(riverLocation))
            ;
            // Centres instantly on the station, then zooms to level 15 over 2000 ms.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            // Zoom in, animating the camera.
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 2000, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ShowMapDialog(View v) {
        View viewMapDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        // Inflated with no parent because the dialog becomes its container.
        viewMapDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_mapview_station, null);
        builder.setView(viewMapDialog);
        MapView mapView = viewMapDialog.findViewById(R.id.mapView);
        // Maps must be initialized before BitmapDescriptorFactory is used in onMapReady.
        MapsInitializer.initialize(getActivity());
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wm = new WindowManager.LayoutParams();

        wm.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wm.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.show();
        // Applied after show so the window takes the full width and height.
        dialog.getWindow().setAttributes(wm);

        // The MapView lives in a dialog outside the fragment's lifecycle, so onCreate and onResume
        // are forwarded by hand before the map is requested.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        mapView.getMapAsync(this);
    }


    /**
     * Posts a subscribe or unsubscribe request off the main thread, reading the fragment's
     * androidId, stationId and firebaseToken, and records in answered whether a 200 reply came
     * back.
     */
    public class ConnectSql extends AsyncTask<Void, Void, Void> {
        private int tool;
        /**
         * Stays false on any non-200 status or caught exception, which triggers the rollback in
         * onPostExecute.
         */
        private boolean answered;

        private ConnectSql(int tool) {
            this.tool = tool;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.wait));
            // Not cancelable, so the user cannot tap again while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                URL url = new URL("https://station-alerts.example/android1/user_tool.php");
                URLConnection urlConnection = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Host", "station-alerts.example");
                httpURLConnection.connect(); // start
                JSONObject jsonParam = new JSONObject();
                // Any other tool value sends only device_id and station_id.
                if (tool == 1) {
                    jsonParam.put("tool", "subscribe");
                    jsonParam.put("firebase_token", firebaseToken);
                } else if (tool == 0)
                    jsonParam.put("tool", "unsubscribe");

                jsonParam.put("device_id", androidId);
                jsonParam.put("station_id", stationId);
                // The request body carries the Firebase token, so only the station is logged
                System.out.println("Param station_id=" + stationId);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(jsonParam.toString());
                outputStreamWriter.close();

                // The reply is only logged. A non-200 status prints ERROR, and onPostExecute puts
                // the saved local list back.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    answered = true;
                    InputStream inputStream = httpURLConnection.getInputStream();
                    // Reads the reply as ISO-8859-1 through a buffer of 8 characters.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    inputStream.close();
                    String result = stringBuilder.toString();
                    System.out.println("StationInfoFragmentReturn =" + result);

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
            // Dismissed first, whatever the outcome.
            progressDialog.dismiss();
            // The server did not take the change: the user is told, and the saved list and the
            // button go back to what the server has.
            if (!answered) {
                Toast.makeText(globalVariable, R.string.server_failed, Toast.LENGTH_SHORT).show();
                if (tool == 1) {
                    // remove(Object) drops the first matching id; for a failed unsubscribe the id
                    // is appended back.
                    listStationAlert.remove(stationId);
                } else {
                    listStationAlert.add(stationId);
                }
                sharedPreferences.edit().putString(StatiionAlert, new Gson().toJson(listStationAlert)).apply();
                // Redraw so the button label matches the restored list.
                initView();
            }
        }
    }
}
