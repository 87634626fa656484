/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationServices): the location API token
 * and the fused location provider, which answers from Android's LocationManager: the newest last known location
 * of the GPS and network providers, and their updates forwarded to the app's listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();

    private LocationServices() {
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static final class FusedLocationProvider implements FusedLocationProviderApi {

        // the framework listener registered for each of the app's listeners
        private final Map<LocationListener, android.location.LocationListener> registered =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            // There is no check that the client is connected, unlike the real provider, which
            // throws IllegalStateException while it is not.
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            LocationManager manager = locationManager(client);
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    // Updates always arrive on the main looper here, whereas the real provider
                    // delivers them on the looper of the calling thread.
                    manager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, forwarder,
                            Looper.getMainLooper());
                }
            }
            registered.put(listener, forwarder);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = registered.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }
    }
}
