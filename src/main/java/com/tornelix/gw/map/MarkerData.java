/*
 * Immutable: every field is final and set once in the constructor, and the class keeps the raw
 * latitude and longitude rather than a LatLng.
 */
package com.tornelix.gw.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * One marker to be drawn on the map: its position, its kind (5000 pickup, 5001 drop-off, 5002 your location,
 * 5003 vehicle or driver, which picks the pin colour), and the title and snippet of its info window.
 */
public class MarkerData {

    private final double latitude;
    private final double longitude;
    private final int type;
    private final String title;
    private final String snippet;

    public MarkerData(double latitude, double longitude, int type, String title, String snippet) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.title = title;
        this.snippet = snippet;
    }

    /**
     * Builds a fresh LatLng on each call; LatLng clamps latitude to -90..90 and wraps longitude,
     * so a stored longitude of 190 comes back as -170.
     */
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
