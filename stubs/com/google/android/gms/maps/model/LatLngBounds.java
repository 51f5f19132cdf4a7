// Stand-in for Google Maps (needs Google Play services): the box around the included positions,
// kept as its south-west corner.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;

    LatLngBounds(LatLng southwest) {
        this.southwest = southwest;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            west = Math.min(west, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south == Double.POSITIVE_INFINITY) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west));
        }
    }
}
