/*
 * Stand-in for Google Play services (com.google.android.gms.maps.model.Marker): a marker placed on the map, with
 * the title and snippet its options gave it. The map stand-in draws it as a plain clickable view; a click shows
 * its info window.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final int iconResourceId;

    /** Created by the map stand-in from the options passed to GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.iconResourceId = options.getIcon() == null ? 0 : options.getIcon().getResourceId();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The drawable the marker is shown with; 0 for the default marker. */
    public int getIconResourceId() {
        return iconResourceId;
    }

    @Override
    public String toString() {
        return "Marker{" + title + ", " + snippet + ", " + position + "}";
    }
}
