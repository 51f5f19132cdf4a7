// Stand-in for Google Maps (needs Google Play services): a map style, keeping its JSON.
package com.google.android.gms.maps.model;

public class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
