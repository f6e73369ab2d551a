/*
 * Fourth tab of a station page; it only inflates its fixed layout and reads no arguments or
 * station data.
 */
package com.garviro.garviro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StationForcastFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station_forcast,container,false);
    }
}
