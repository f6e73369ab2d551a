/*
 * Stand-in for Google Maps (play-services-maps), which draws nothing and never calls onMapReady
 * without Google Play services. It draws no map; it keeps what it is given where a run can read it.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
