/*
 * Stand-in for Google Play services (com.google.android.gms.maps.Projection): turns a point of the map view into
 * a position, with the Web Mercator projection of 256 dp tiles around the camera target at the view's centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;
    private final float density;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public LatLng fromScreenLocation(Point point) {
        double worldSize = worldSize(zoom, density);
        double x = mercatorX(target.longitude) * worldSize + (point.x - width / 2.0);
        double y = mercatorY(target.latitude) * worldSize + (point.y - height / 2.0);
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    // 0..1 from west to east
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    // 0..1 from north to south
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }
}
