// Stand-in for Google Maps (needs Google Play services): the map's UI settings; the stand-in
// draws no toolbar, so the setting changes nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
