/*
 * Stand-in for Google Maps (play-services-maps), which draws nothing and never calls onMapReady
 * without Google Play services. It draws no map; it keeps what it is given where a run can read it.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
