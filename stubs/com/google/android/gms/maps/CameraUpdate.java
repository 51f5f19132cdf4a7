// Stand-in for Google Maps (needs Google Play services): a camera move, keeping the box it was
// built from (none for a move to a point).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    public final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
