/*
 * Stand-in for Google Maps (play-services-maps), which draws nothing and never calls onMapReady
 * without Google Play services. It draws no map; it keeps what it is given where a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
