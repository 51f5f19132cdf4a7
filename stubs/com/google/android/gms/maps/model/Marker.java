// Stand-in for Google Maps (needs Google Play services): a marker on the stand-in map.
// showInfoWindow asks the map's InfoWindowAdapter for the window's view and keeps it.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private final LatLng position;
    private final String title;
    private View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.icon = options.getIcon();
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter == null) return;
        infoWindow = adapter.getInfoWindow(this);
        if (infoWindow == null) infoWindow = adapter.getInfoContents(this);
    }

    public View getInfoWindow() {
        return infoWindow;
    }
}
