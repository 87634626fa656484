/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationRequest): only the members the app
 * calls. Holds the wanted update interval; the fused provider passes the interval on to Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    /**
     * Priority and fastest interval are kept but never read here, so neither shapes the updates as
     * they do in the real request.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getIntervalMillis() {
        return interval;
    }
}
