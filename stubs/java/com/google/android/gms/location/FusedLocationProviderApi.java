/*
 * Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderApi): only the members
 * the app calls. The position comes from Android's LocationManager (GPS and network providers), whose last known
 * location a test or the start command sets (for example with Robolectric's ShadowLocationManager).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    /**
     * Returns nothing here, unlike the real API, which returns a PendingResult<Status>.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
