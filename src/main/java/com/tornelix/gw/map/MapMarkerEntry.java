/*
 * Plain mutable holder built with the no-argument constructor and filled through setters; nothing
 * is validated, and only the title and the marker options can be read back.
 */
package com.tornelix.gw.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A marker the map screen has placed, kept with the options it was added with so the markers can be drawn
 * again and the camera fitted to them.
 */
public class MapMarkerEntry {

    /**
     * Title and snippet start non-null, so getTitle returns null only if setTitle was given null.
     */
    private String title = "";
    private String snippet = "";
    private BitmapDescriptor icon = null;
    private int type = 0;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Stays null until setMarkerOptions runs, so getMarkerOptions can return null.
     */
    private MarkerOptions markerOptions = null;

    public MapMarkerEntry() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }
}
