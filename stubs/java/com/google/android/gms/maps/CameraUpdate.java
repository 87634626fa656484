/*
 * Stand-in for Google Play services (com.google.android.gms.maps.CameraUpdate): a camera move made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // the new target, or null to keep the current one
    final LatLng target;
    // the new zoom, or NaN to keep the current one
    final float zoom;
    // when set, the target and zoom are fitted to these bounds
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
