// Stand-in for Google Maps (needs Google Play services): a marker icon, keeping what it is: a
// default marker of a hue, or a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final Float hue;
    public final Integer resourceId;

    BitmapDescriptor(Float hue, Integer resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
