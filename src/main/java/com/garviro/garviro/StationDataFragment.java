/*
 * Builds one station's page from a JSON string passed in the "stationData" argument. The page has
 * a header with station name, last active time and coloured status, plus a ViewPager with four
 * tabs. onCreateView parses the argument into jObjStationData and jObjData. setupViewPager then
 * hands the same string and the station id to three of the tab fragments, and initHeader fills the
 * header from the same objects. setTxtStatus lets other code change the status text later, once
 * onCreateView has set txtStatus and globalVariable.
 */
package com.garviro.garviro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class StationDataFragment extends Fragment {
    private static final String TAG = "StationData";
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    public TextView txtStatus;
    private SectionPageAdapter sectionPageAdapter;
    private View rootView;
    private TextView txtLastActive, txtStationName;
    /**
     * Same key string as SettingFragment.MyPREFERENCES.
     */
    public static final String UPDATEDURATION = "updateDuration";
    private String stationId;
    private int minute;
    public static final String MyPREFERENCES = "Station";
    /**
     * One minute in milliseconds: 1 × 60 × 1000 = 60000.
     */
    private final int milsec = 1 * 60 * 1000;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private GlobalVariable globalVariable;
    private Runnable runMap;


    public StationDataFragment() {

    }

    /**
     * jObjData starts as an empty object, so a missing "stationInfo" makes the later getString
     * calls throw a caught JSONException rather than a NullPointerException.
     */
    private JSONObject jObjStationData, jObjData = new JSONObject();

    /**
     * Calling this before onCreateView throws NullPointerException, since txtStatus and
     * globalVariable are still null.
     */
    public void setTxtStatus(String status ) {
        this.txtStatus.setText(globalVariable.GetStatus(status));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_station_data, container, false);
        // Opens a file named "Station", not the activity-tied file that SettingFragment writes.
        sharedPreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            try {
                // Expects "stationData" to hold a JSON object with "stationInfo" and "last_data";
                // a parse failure leaves jObjStationData null or jObjData empty.
                jObjStationData = new JSONObject(bundle.getString("stationData"));
                jObjData = jObjStationData.getJSONObject("stationInfo");
                // trim drops leading and trailing spaces; if "station_id" is missing, stationId
                // stays null and the tabs receive a null id.
                stationId = jObjData.getString("station_id").trim();
                System.out.println(TAG + " stationId" + stationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println(TAG + " NO StationData recieve");

        }
        // This fragment's child fragment manager is used, so the tab fragments belong to this
        // station's page and go with it.
        sectionPageAdapter = new SectionPageAdapter(getChildFragmentManager());
        mViewPager = rootView.findViewById(R.id.container);
        tabLayout = rootView.findViewById(R.id.tabs);
        setupViewPager(mViewPager);
        // Comes after setupViewPager so the pager already has an adapter when the tabs are built
        // from it.
        tabLayout.setupWithViewPager(mViewPager);

        initHeader();
        return rootView;
    }

    private void initHeader() {
        txtStationName = rootView.findViewById(R.id.txtStationNameH);
        txtLastActive = rootView.findViewById(R.id.txtLastActive);
        txtStatus = rootView.findViewById(R.id.txtStatus);
        // Without readable station data the header keeps its layout defaults.
        if (jObjStationData == null) {
            return;
        }
                JSONObject jObjlastestData;
                try {
                    jObjlastestData = jObjStationData.getJSONObject("last_data");
                    String strStatus = jObjlastestData.getString("status");
                    int statusColor =  globalVariable.GetStatusColor(strStatus);
                    // The header is only filled in portrait; in landscape its views keep their
                    // layout defaults.
                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        txtStatus.setTextColor(statusColor);
                        txtStatus.setText(globalVariable.GetStatus(jObjlastestData.getString("status")));
                        txtLastActive.setText(jObjData.getString("last_active"));
                        txtStationName.setText(jObjData.getString("station_name"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
    }

    private void setupViewPager(ViewPager viewPager) {
        // The pager receives this adapter, not the sectionPageAdapter field made in onCreateView.
        SectionPageAdapter adapter = new SectionPageAdapter(getChildFragmentManager());
        // Pass the station data to the tab fragments
        Bundle bundle = new Bundle();
        // Without parsed data the bundle stays empty, and each tab gets no "stationData" or
        // "stationId".
        if (jObjStationData != null) {
            bundle.putString("stationData", jObjStationData.toString());
            bundle.putString("stationId", stationId);
        }
        // Create First Tab station Fragment
        StationInfoFragment stationInfoFragment = new StationInfoFragment();
        // One Bundle instance is set as the arguments of all three data tabs.
        stationInfoFragment.setArguments(bundle);
        adapter.addFragment(stationInfoFragment, getResources().getString(R.string.infomation));

        // Create Second station data fragment
        DataStationFragment dataStationFragment = new DataStationFragment();
        dataStationFragment.setArguments(bundle);
        adapter.addFragment(dataStationFragment, getResources().getString(R.string.data));

        // Create Third Tab Chart Fragment
        DataChartFragment chartFragment = new DataChartFragment();
        chartFragment.setArguments(bundle);
        adapter.addFragment(chartFragment, getResources().getString(R.string.chart));

        // Create Fouth Tab Forcast Fragment
        adapter.addFragment(new StationForcastFragment(), getResources().getString(R.string.forcast));
        viewPager.setAdapter(adapter);

    }

}
