/*
 * Drives a swipeable station list: generateView inflates each row and wires three click targets
 * (delete, alert toggle, open details), and fillValues writes one station's JSON into a row each
 * time it is shown. Station ids with alerts on are kept in memory and stored as a Gson JSON string
 * in shared preferences. The alert toggle changes that list, and ConnectSql posts each change to
 * the server, restoring the bell state when no HTTP 200 comes back. generateView must run before
 * any listener or fillValues, since it sets the preferences handle, device id and alert list they
 * use.
 */
package com.garviro.garviro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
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

public class ListStationAdaptorSwipe extends BaseSwipeAdapter {

    private static final String TAG = "ListSwipe";
    public static final String MyPREFERENCES = "Station";
    /**
     * Names both the preferences file and the key under which the alert list is stored.
     */
    public static final String StationAlert = "alert";
    private Context context;
    private JSONArray jsonArray;
    private LayoutInflater inf;
    private StationFragment fragment;
    /**
     * listStation caches the fragment's saved station ids; listStationAlert holds the ids with
     * alerts on and stays null until a stored list exists.
     */
    private ArrayList<String> listStation, listStationAlert =null;
    private GlobalVariable globalVariable;
    private SharedPreferences sharedPreferences;
    private ImageView imgAlert;
    private SharedPreferences.Editor editor;
    /**
     * Set on the UI thread, in generateView and Subscribe, before a ConnectSql task reads them in
     * the background.
     */
    private String androidId, firebaseToken;
    /**
     * Shared by all ConnectSql tasks: each task shows a new dialog through this field and
     * dismisses the field when it finishes.
     */
    private ProgressDialog progressDialog;

    private class ViewHolder {
        TextView txtStationName;
        TextView txtLastActive;
        TextView txtStatus;
        TextView txtLevelNow;
        TextView txtChange;
        TextView imgTemp;
        TextView imgRainNow;
    }

    public ListStationAdaptorSwipe(Context context,
                                   JSONArray jsonArray,
                                   StationFragment fragment,
                                   GlobalVariable globalVariable) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.fragment = fragment;
        this.globalVariable = globalVariable;
        System.out.println(TAG + jsonArray.toString());
        inf = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    /**
     * The list reuses a row for other stations as it scrolls, so each listener asks the list where
     * its row stands now instead of using the position the row was made for.
     */
    @Override
    public View generateView(final int position, final ViewGroup parent) {
        final View v = inf.inflate(R.layout.list_station_swipe, parent, false);
        SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Cached for the device_id field of every request that ConnectSql sends.
        androidId=globalVariable.getAndroidId();
        imgAlert=v.findViewById(R.id.imgALert);
        String station_n=getStationId(position);
        System.out.println("Position ="+position + " Station ID = "+station_n);
        // Each new row rereads the stored alert list, replacing the in-memory copy with what was
        // last saved.
        sharedPreferences = fragment.getActivity().getSharedPreferences(StationAlert, Context.MODE_PRIVATE);
        listStationAlert=getArrayList();
        // The gray icon marks a station whose alerts are on, where a tap on the bell sends an
        // unsubscribe; the pink icon marks all others.
        if(listStationAlert!=null&&listStationAlert.contains(station_n))
        {
            imgAlert.setImageResource(R.drawable.notify_gray_disable_48);
        }
        else
        {
            imgAlert.setImageResource(R.drawable.notify_pink_48);
        }


        v.findViewById(R.id.swipe_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = ((AdapterView<?>) parent).getPositionForView(v);
                String station_n=getStationId(position);
                // The server is told to drop alerts for the station before the station leaves the
                // local lists.
                new ConnectSql(0,station_n).execute();
                if (station_n!= null) {
                    // Drops the id from the fragment's saved station list, then stores the
                    // shortened list through the fragment.
                    listStation = fragment.getArrayList();
                    for(int i=0;i<listStation.size();i++)
                    {
                        System.out.println("d ="+listStation.get(i));
                        if(listStation.get(i).equals(station_n))
                        {
                            listStation.remove(i);
                            System.out.println("REmove");
                        }
                    }
                    System.out.println("ListSwipe" + listStation.toString());
                    fragment.saveArrayList(listStation);
                    // A deleted station has no alerts left on the server, so none are kept here.
                    if (listStationAlert != null && listStationAlert.remove(station_n)) {
                        sharedPreferences.edit().putString(StationAlert, new Gson().toJson(listStationAlert)).apply();
                    }
                    // Position and array index match because getCount is the array length, so this
                    // removes the same station the row showed before the array goes back to the
                    // fragment.
                    jsonArray.remove(position);
                    fragment.ShowStationData(jsonArray);
                }
                System.out.println("ListSwipe" + "postition" + position);
            }

        });
        v.findViewById(R.id.swipe_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = ((AdapterView<?>) parent).getPositionForView(v);
                String station_n=getStationId(position);
                // Membership in the alert list decides the direction: present means unsubscribe,
                // absent means subscribe.
                if(listStationAlert!=null&&listStationAlert.contains(station_n))
                {
                   //UnSubscibe
                    UnSubscribe(station_n);
                   System.out.println("UnSUBSCRIBE");
                    fragment.ShowStationData(jsonArray);
                    System.out.println(listStationAlert.toString());
                }
                else
                {
                   // Subscribe
                    Subscribe(station_n);
                    System.out.println("SUBSCRIBE");
                    fragment.ShowStationData(jsonArray);
                    System.out.println(listStationAlert.toString());
                }
            }
        });
        v.findViewById(R.id.listLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = ((AdapterView<?>) parent).getPositionForView(v);
                System.out.println("TAG ="+v.getTag());
                System.out.println("POSTITION = "+position);

                try {
                    // The detail screen gets the whole station object as a JSON string under
                    // "stationData".
                    JSONObject jsonObject =jsonArray.getJSONObject(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("stationData", jsonObject.toString());
                    FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                    StationDataFragment stationDataFragment=new StationDataFragment();
                    stationDataFragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.detail_fragment, stationDataFragment);
                    // Putting the replace on the back stack lets Back return to the list.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {
        TextView txtStationName = convertView
                .findViewById(R.id.txtStationNameH);
        TextView txtLastActive = convertView
                .findViewById(R.id.txtLastActive);
        TextView txtStatus = convertView
                .findViewById(R.id.txtStatus);
        TextView txtLevelNow = convertView
                .findViewById(R.id.txtLevelNow);
        TextView txtChange = convertView
                .findViewById(R.id.txtSecndField);
        ImageView imgRain =convertView.findViewById(R.id.imgRainNow);
        ImageView imgTemp =convertView.findViewById(R.id.imgTemp);
        // A missing key, or a rain_mm or temperature that is not a number, throws JSONException
        // and leaves the rest of the row as it was.
        try {
            JSONObject jsonObject =jsonArray.getJSONObject(position);
            JSONObject jsonStationInfo = jsonObject.getJSONObject("stationInfo");
            // The row's tag holds the id of the station it currently shows.
            convertView.setTag(jsonStationInfo.getString("station_id"));
            // A reused row gets the bell of the station it now shows.
            ((ImageView) convertView.findViewById(R.id.imgALert)).setImageResource(
                    listStationAlert != null && listStationAlert.contains(jsonStationInfo.getString("station_id"))
                            ? R.drawable.notify_gray_disable_48 : R.drawable.notify_pink_48);
            txtStationName.setText(jsonStationInfo.getString("station_name"));
            txtLastActive.setText(jsonStationInfo.getString("last_active"));
            JSONObject jsonLastData = jsonObject.getJSONObject("last_data");
            int statusColor = globalVariable.GetStatusColor(jsonLastData.getString("status"));
            txtStatus.setTextColor(statusColor);
            txtStatus.setText(globalVariable.GetStatus(jsonLastData.getString("status")));
            txtLevelNow.setText(jsonLastData.getString("water_height"));
            txtChange.setText(jsonLastData.getString("height_rate"));
            // The rain icon shows for any positive amount: 0.0 hides it and 0.2 shows it;
            // INVISIBLE keeps its space, so the row layout does not shift.
            if(jsonLastData.getDouble("rain_mm")>0){
                imgRain.setVisibility(View.VISIBLE);
            }   else {
                imgRain.setVisibility(View.INVISIBLE);

            }
            // Temperature must exceed 37: 37 hides the icon and 37.5 shows it.
            if(jsonLastData.getDouble("temperature")>37){
                imgTemp.setVisibility(View.VISIBLE);

            }else {
                imgTemp.setVisibility(View.INVISIBLE);
            }
            // The rain and temperature figures are written out only in landscape; in portrait
            // these two views are not looked up.
            Configuration configuration=fragment.getActivity().getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                System.out.println("LANDSCAPE");
                TextView txtRainmm=convertView.findViewById(R.id.txtRainmm);
                TextView txtTemp=convertView.findViewById(R.id.txtTemp);
                txtRainmm.setText(jsonLastData.getString("rain_mm"));
                txtTemp.setText(jsonLastData.getString("temperature"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, since rows read the JSONArray directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null when nothing has been stored yet, because Gson maps a null string to null;
     * callers test for null before use.
     */
    public ArrayList<String> getArrayList() {
        SharedPreferences sharedPreferences = fragment.getActivity().getSharedPreferences(StationAlert, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(StationAlert, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return  gson.fromJson(json, type);
    }
    /**
     * Returns null if the element lacks stationInfo or station_id, and also refreshes listStation
     * from the fragment as a side effect.
     */
    private String getStationId(int position){
        String station_n = null;
        try {
            station_n = jsonArray.getJSONObject(position).getJSONObject("stationInfo").getString("station_id");
            listStation = fragment.getArrayList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return station_n;
    }

    private void Subscribe(String _stationId)
    {
        // A missing or empty list is replaced by a fresh one before the id is added.
        if(listStationAlert==null||listStationAlert.isEmpty()){
            listStationAlert= new ArrayList<String>();
        }
        // The token is read here, on the UI thread, so it is in the field before the task sends
        // it.
        firebaseToken = FirebaseInstanceId.getInstance().getToken();
        listStationAlert.add(_stationId);
        // The list is saved before the server answers; ConnectSql's onPostExecute undoes the
        // change if the request fails.
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listStationAlert);
        editor.putString(StationAlert, json);
        editor.apply();
        new ConnectSql(1, _stationId).execute();

    }
    private void UnSubscribe(String _stationId)
    {

        // Takes the id out of the alert list, then saves the list and tells the server, as
        // Subscribe does.
        for(int i=0;i<listStationAlert.size();i++)
        {
            if(listStationAlert.get(i).equals(_stationId))
            {
                listStationAlert.remove(i);
            }
        }
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listStationAlert);
        editor.putString(StationAlert, json);
        editor.apply();
        new ConnectSql(0,_stationId).execute();
    }

    /**
     * Posts one subscribe (tool 1) or unsubscribe (tool 0) request for a station; answered records
     * whether the server returned HTTP 200, and onPostExecute reads it to decide whether to undo
     * the local change.
     */
    public class ConnectSql extends AsyncTask<Void, Void, Void> {
        private int tool;
        private String _stationId;
        private boolean answered;

        private ConnectSql(int _tool, String _station) {
            tool = _tool;
            _stationId = _station;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(fragment.getResources().getString(
                    R.string.wait));
            // The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(
                        "http://station-service.example/android1/user_tool.php");
                URLConnection urlConnection = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true); // default
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestProperty("Content-Type",
                        "application/json");
                httpURLConnection.setRequestProperty("Host", "station-service.example");

                httpURLConnection.connect();
                // Example body for tool 1:
                // {"tool":"subscribe","firebase_token":…,"device_id":…,"station_id":"…"}; tool 0
                // sends "unsubscribe" without the token.
                JSONObject jsonObject = new JSONObject();
                if (tool == 1) {
                    jsonObject.put("tool", "subscribe");
                    jsonObject.put("firebase_token", firebaseToken);
                } else if (tool == 0) {
                    jsonObject.put("tool", "unsubscribe");
                }
                jsonObject.put("device_id", androidId);
                jsonObject.put("station_id", _stationId);

                System.out.println("Param " + jsonObject.toString());
                // Send request
                OutputStreamWriter wr = new OutputStreamWriter( urlConnection.getOutputStream());
                wr.write(jsonObject.toString());
                wr.close();
                // Get response
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    answered = true;
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    inputStream.close();
                    System.out.println("ListSwipeReturn =" + sb.toString());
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The server did not take the change: the user is told, and a station still in the list
            // gets back the bell that the server has for it.
            if (!answered && fragment.isAdded()) {
                Toast.makeText(context, R.string.server_failed, Toast.LENGTH_SHORT).show();
                // For example, a failed subscribe removes the id that Subscribe added, and a
                // failed unsubscribe puts it back; a station deleted from the list meanwhile is
                // left alone.
                if (fragment.getArrayList().contains(_stationId)) {
                    if (tool == 1) {
                        listStationAlert.remove(_stationId);
                    } else {
                        listStationAlert.add(_stationId);
                    }
                    sharedPreferences.edit().putString(StationAlert, new Gson().toJson(listStationAlert)).apply();
                    fragment.ShowStationData(jsonArray);
                }
            }
        }
    }
}
