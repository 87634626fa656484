/*
 * Stand-in for Google Play services (com.google.android.gms.maps.model.BitmapDescriptor): names the drawable a
 * marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    int getResourceId() {
        return resourceId;
    }
}
