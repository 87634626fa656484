/*
 * Shadows Android's Geocoder so that it reports no backend and returns empty, non-null lists from
 * both lookups, whatever the arguments.
 */
package com.tornelix.gw.shadows;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone has no geocoder backend, so Android's Geocoder finds nothing at once (instead of
 * Robolectric waiting 60 s for the location service on getFromLocationName) and the app falls back to the
 * Google web API stand-in, as it does on a phone without one.
 */
@Implements(Geocoder.class)
public class GeocoderWithoutBackend {

    @Implementation
    protected static boolean isPresent() {
        // Callers that check isPresent first will skip the Geocoder lookups.
        return false;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // A new empty list is made on every call, so a caller that adds to it changes nothing
        // shared.
        return new ArrayList<Address>();
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<Address>();
    }
}
