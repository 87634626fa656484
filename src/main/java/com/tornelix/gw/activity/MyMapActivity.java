/*
 * Shows a Google map of ride and vehicle markers, tracks the device location, and turns map points
 * into addresses for the screens that use this activity. Locations come from a fused-location
 * client, which connects in onStart once permissions pass, with last-known GPS, network and cached
 * default positions as fallbacks. Lookups run as AsyncTasks on the serial executor, so they finish
 * one at a time in submit order; each onPostExecute then updates the map, the markers list and
 * cameraLatLng on the UI thread. The markers list mirrors what addMarker drew, so the map can be
 * cleared and redrawn whole by zoomToMarkers and setupInfoWindowAdapter. One second after a touch
 * ends, timers either look up the address under the map center or move the camera back to
 * cameraLatLng.
 */
package com.tornelix.gw.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.companycar.R;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.fragments.FindCarFragment;
import com.tornelix.gw.map.MapMarkerEntry;
import com.tornelix.gw.map.MarkerData;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Vehicle;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection and fused-location callbacks and the map-ready callback
 * itself, so the API client and the map fragment report straight back to this instance.
 */
public class MyMapActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener,
        OnMapReadyCallback {

    /**
     * Told about addresses chosen on the map: onAddressSelected after a device-fix lookup in
     * locationListener, and onAddressSelectedWithLocation after moveToAirport, which passes an
     * unset Coordinate when the airport could not be located.
     */
    public interface AddressSelectionListener {
        public void onAddressSelected(String address, Location2 location);
        public void onAddressSelectedWithLocation(String airportCode, String airportName, Coordinate coordinate);
    }

    /**
     * Used by findCurrentAddress; it is called only when the reverse lookup produced at least one
     * address.
     */
    public interface AddressCallback {
        public void onAddressResolved(Location2 location, String addressString, Coordinate coordinate);
    }

    /**
     * Set through setMapCallback; getCenterLocationOnMap calls it without a null check, so it must
     * be set before any center lookup, including one started by the touch timer.
     */
    public interface CenterCallback {
        public void onCenterAddress(String address, Location2 location);
    }

    public interface BookingCallback {
        public void onStopSelected(int addressType, String landmarkName, String street, String buildingNumber,
                                       String city, String state, String postalCode, String airportName, String airportCode, String airlineCode,
                                       String airlineName, String flightNumber, int stopNumber, String notes, int meetPoint, Coordinate coordinate);
        public void onPickupSelected(int addressType, String landmarkName, String street, String buildingNumber,
                                     String city, String state, String postalCode, String airportName, String airportCode, String airlineCode,
                                     String airlineName, String flightNumber, String notes, int meetPoint, Coordinate coordinate);
        public void onDropoffSelected(int addressType, String landmarkName, String street, String buildingNumber,
                                       String city, String state, String postalCode, String airportName, String airportCode, String airlineCode,
                                       String airlineName, String flightNumber, String notes, int meetPoint, Coordinate coordinate);
    }

    public interface RideListener {
        public void onAirlineSelected(String airlineCode, String airlineName);
        public void onAirportSelected(String airportName, String airportCode, Coordinate coordinate);
    }

    public interface RideInfoCallback {

        public void onContactAddressSelected(String landmarkName, String city, String street, String postalCode, String country, String state);
    }

    public interface PlaceholderListener {
    }

    /**
     * Assigned in setupMap; the invalidate calls and the center-point maths read it, so those
     * paths need the map to be ready first.
     */
    private View mapFragmentView = null;
    /**
     * Null until a getMapAsync callback reaches setupMap; moveCameraTo checks for that, while
     * addMarker, moveCamera and the marker loaders assume it is set.
     */
    private GoogleMap googleMap = null;
    /**
     * Created in onCreate and dismissed straight away; moveToAirport shows it before its lookup
     * and dismisses it afterwards.
     */
    private ProgressDialog progressDialog = null;
    private Handler handler = null;
    private CenterCallback mapCallback = null;
    /**
     * Together with AppUtils.isLocationPickingEnabled, decides whether lifting a finger schedules
     * a center-address lookup in dispatchTouchEvent.
     */
    private boolean autoCenter = true;
    private LocationManager locationManager = null;
    /**
     * Each lift of a finger replaces these timers with new ones; the two flags record whether one
     * is pending, so ACTION_DOWN cancels only a scheduled timer.
     */
    private Timer centerTimer = null;
    private Timer idleTimer = null;
    private boolean centerTimerScheduled = false;
    private boolean idleTimerScheduled = false;
    /**
     * Last point the camera was aimed at; ShowCenterTask moves the camera back here when location
     * picking is off.
     */
    private LatLng cameraLatLng = null;
    private AddressSelectionListener addressListener = null;
    private PlaceholderListener placeholderListener = null;
    /**
     * True until the first loadRideMarkers or loadVehicleMarkers finishes; until then
     * moveCameraAndAddMarker centers the camera on every marker it adds.
     */
    private boolean shouldMoveCamera = true;
    /**
     * Chooses which screen point setupMap and getCenterLocationOnMap turn into a map coordinate.
     */
    private boolean halfScreenPadding = true;
    /**
     * Records every marker drawn by addMarker, options included, so the map can be cleared and
     * redrawn from it; code that clears the map wholesale clears or rebuilds this list too.
     */
    private List<MapMarkerEntry> markers = new ArrayList<MapMarkerEntry>();
    private RideCache userSession = null;
    /**
     * Shared by the UI thread and background tasks; written by the fused callback, onConnected,
     * updateLastLocation and restoreState.
     */
    public Location lastLocation = null;
    /**
     * Filled from the tapped info window in markerClickListener and sent on to BookRideActivity by
     * addressCallback.
     */
    public String vehicleType = "";
    public String vehicleNumber = "";
    /**
     * True while a Play services resolution or error dialog is in progress; it stops
     * onConnectionFailed from starting another, keeps onStart and the permission result from
     * connecting, and survives recreation through the saved state.
     */
    private boolean resolvingError;
    /**
     * Passed to AppUtils.checkLocationPermission in onStart and then requested as an array when
     * that check fails.
     */
    ArrayList<String> requiredPermissions = new ArrayList<String>();

    /**
     * Set in onCreate; the background Geocoders use it as their Context.
     */
    private static MyMapActivity activeInstance = null;

    /**
     * Platform location listener: every fix starts a reverse lookup, and the listener unregisters
     * itself from locationManager once that lookup finishes.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // One task per fix on the serial executor, so fixes are looked up one after another
            // and never in parallel.
            new AsyncTask<Location, Void, List<Address>>() {

                // fields to hold info between threaded methods
                private String addressText = "";
                // Written in doInBackground and read in onPostExecute; AsyncTask orders those two
                // calls, so the raw fix coordinates reach the UI thread.
                private double latitude = 0;
                private double longitude = 0;

                @Override
                protected List<Address> doInBackground(Location... locations) {
                    Geocoder geocoder = new Geocoder(MyMapActivity.activeInstance);
                    List<Address> addresses = null;
                    try {
                        if (locations[0] != null) {
                            latitude = locations[0].getLatitude();
                            longitude = locations[0].getLongitude();
                            try {
                                // Asks for at most one address.
                                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                            } catch (Exception e) {
                                // Falls back to AppUtils.geocodeLocation when the platform
                                // Geocoder throws, passing the coordinates with an empty query in
                                // the same shape the other reverse lookups use.
                                addresses = AppUtils.geocodeLocation(latitude, longitude, "", 0);
                            }
                            // Also falls back on an empty result, so the helper can run twice when
                            // its first attempt came back empty.
                            if(addresses == null || addresses.size() == 0) {
                                addresses = AppUtils.geocodeLocation(latitude, longitude, "", 0);
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // Null when the fix was null or something threw before a lookup finished.
                    return addresses;
                }

                @Override
                public void onPostExecute(List<Address> addresses) {
                    try {
                        // Stops further fixes; a SecurityException here means location permission
                        // is gone, which sends the user to the permission dialog.
                        locationManager.removeUpdates(locationListener);
                    } catch (SecurityException e) {
                        showPermissionDeniedDialog();
                    }
                    // With no address the map and listeners are left as they were.
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // move camera to center in map and fill text field
                        moveCameraToCoordinates(latitude, longitude, 5002);
                        if (addressListener != null) {
                            // The listener gets the formatted text plus a Location2 filled from
                            // the Address; coord is built here but not passed on.
                            addressText = formatAddress(address);
                            Coordinate coord = new Coordinate();
                            coord.setLatitude(latitude);
                            coord.setLongitude(longitude);
                            Location2 location = AppUtils.createEmptyAddress();
                            fillAddressFields(location, address);
                            addressListener.onAddressSelected(addressText, location);
                        }
                        // Uses the geocoded address position, not the raw fix, for cameraLatLng,
                        // and re-zooms to level 10 over the zoom 15 that moveCamera set.
                        cameraLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                        googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom(
                                new LatLng(address.getLatitude(), address.getLongitude()), 10));
                    }
                }

            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Location[]{location});
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Tapping an info window other than the one titled "Current location" stores the vehicle's
     * type and number and starts a booking through findCurrentAddress.
     */
    private GoogleMap.OnInfoWindowClickListener markerClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {

            if (!(marker.getTitle() == null)) {
                if (!marker.getTitle().equalsIgnoreCase("Current location")) {
                    vehicleType = marker.getTitle();
                    String distinguisher = marker.getSnippet();
                    // Parses the snippet formats written by loadVehicleMarkers: "Vehicle # 12" has
                    // no slash and becomes "12", while "12 / ETA: 5 mins" splits in two and keeps
                    // "12 " with its trailing space.
                    String[] num = distinguisher.split("/");
                    if (num.length == 1) {
                        vehicleNumber = marker.getSnippet().replace("Vehicle #", "").trim();
                    }
                    if (num.length == 2) {
                        vehicleNumber = num[0];
                    }
                    findCurrentAddress(addressCallback);
                }
            }
        }
    };

    /**
     * Centers on the resolved point with a type-5002 marker, which clears the other markers, then
     * opens BookRideActivity with the pickup Location2, the address text and the stored vehicle
     * fields as extras.
     */
    private AddressCallback addressCallback = new AddressCallback() {
        @Override
        public void onAddressResolved(Location2 location, String addressString,
            Coordinate coordinate) {
            LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
            moveCameraTo(latLng, 5002, false);
            Intent intent = new Intent(MyMapActivity.this, BookRideActivity.class);
            Bundle args = new Bundle();
            args.putSerializable("pickupLocation", location);
            intent.putExtras(args);
            intent.putExtra("addressString", addressString);
            intent.putExtra("vehicleType",  vehicleType);
            intent.putExtra("vehicleNum", vehicleNumber);
            startActivity(intent);
        }
    };

    /**
     * Blocking Directions request, only called from doInBackground; it returns
     * routes[0].legs[0].distance.text, such as "12 km", or the initial empty string when the
     * request or JSON parsing fails.
     */
    private String getDrivingDistance(double originLat, double originLon, double destLat, double destLon) {
        StringBuilder responseString = new StringBuilder();
        try {
            String url = AppConstants.GOOGLE_API_BASE + "/maps/api/directions/json?origin=" + originLat + "," + originLon + "&destination=" + destLat + "," + destLon + "&mode=driving&sensor=false";
            HttpURLConnection conn = null;
            InputStream is = null;
            int ch;
            conn = (HttpURLConnection) new URL(url).openConnection();
            is = conn.getInputStream();
            // Reads the body one byte at a time and appends each byte as a char.
            while ((ch = is.read()) != -1)
                responseString.append((char) ch);

        } catch (Exception e) {
            //do nothing
        }
        JSONObject resultsJSON = new JSONObject();
        String distance = "";
        try {
            resultsJSON = new JSONObject(responseString.toString());
            // Any missing routes, legs or distance key throws JSONException, which leaves distance
            // at its initial value.
            distance = resultsJSON.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getString("text");
        } catch (JSONException e) {
            // do nothing
        }
        return distance;
    }

    /**
     * While shouldMoveCamera is true, jumps to the marker at zoom 10, so with several markers the
     * camera ends on the last one added; markerColor is not used, and vType picks the icon.
     */
    private void moveCameraAndAddMarker(LatLng coordinate, String markerTitle, String markerSnippet, int markerColor, int vType) {
        if (shouldMoveCamera) {
            if (getResources().getDisplayMetrics().heightPixels > 325) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(coordinate.latitude, coordinate.longitude), 10);
                googleMap.moveCamera(cameraUpdate);
            } else {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(coordinate.latitude, coordinate.longitude), 10);
                googleMap.moveCamera(cameraUpdate);
            }
        }
        // add marker
        addMarker(coordinate, markerTitle, markerSnippet, vType);
        mapFragmentView.invalidate();
    }

    /**
     * Clears only the list, not the drawn markers; loadVehicleMarkers clears the map before
     * calling this so nothing is drawn twice.
     */
    private void replaceMarkers(List<MarkerData> markerList) {
        markers.clear();
        for (MarkerData marker : markerList) {
            addMarker(marker.getPosition(), marker.getTitle(), marker.getSnippet(), marker.getType());
        }
        mapFragmentView.invalidate();
    }

    /**
     * Spreads the Address lines over four slots by the highest line index. Index 0 puts its one
     * line in slot 1; index 2 fills slots 0 to 2 and rewrites a last line of "USA" to "US"; index
     * -1 or above 3 leaves all four slots empty.
     */
    private String[] getAddressLines(Address address) {
        String[] addressLines = new String[]{"", "", "", ""};
        int index = address.getMaxAddressLineIndex();
        if (index > -1) {
            switch (index) {
                case 0:
                    addressLines[1] = address.getAddressLine(0);
                    break;
                case 1:
                    addressLines[0] = address.getAddressLine(0);
                    addressLines[1] = address.getAddressLine(1);
                    break;
                case 2:
                    addressLines[0] = address.getAddressLine(0);
                    addressLines[1] = address.getAddressLine(1);
                    addressLines[2] = address.getAddressLine(2);
                    if (addressLines[2].equals("USA")) {
                        addressLines[2] = "US";
                    }
                    break;
                case 3:
                    addressLines[0] = address.getAddressLine(0);
                    addressLines[1] = address.getAddressLine(1);
                    addressLines[2] = address.getAddressLine(2);
                    addressLines[3] = address.getAddressLine(3);
                    if (addressLines[3].equals("USA")) {
                        addressLines[3] = "US";
                    }
                    break;
                default:
                    break;
            }
        }
        return addressLines;
    }

    /**
     * Joins the filled slots, each followed by ", ", so the text ends in a comma and space; for
     * example {"12 Main St", "Springfield, IL", "US", ""} gives "12 Main St, Springfield, IL, US,
     * ". Slots still holding their initial literal are skipped.
     */
    private String formatAddress(Address address) {
        String[] lines = getAddressLines(address);
        String result = "";
        if (lines[0] != "") {
            result += lines[0] + ", ";
        }
        if (lines[1] != "") {
            result += lines[1] + ", ";
        }
        if (lines[2] != "") {
            result += lines[2] + ", ";
        }
        if (lines[3] != "") {
            result += lines[3] + ", ";
        }
        return result;
    }

    /**
     * Reads back the keys onSaveInstanceState writes; any missing key leaves its field unchanged.
     */
    private void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restore the last known location from the Bundle
            if (savedInstanceState.keySet().contains("location-key")) {
                lastLocation = savedInstanceState.getParcelable("location-key");
            }

            // Restore the last update time from the Bundle
            if (savedInstanceState.keySet().contains("last-updated-time-string-key")) {
                lastUpdatedTime = savedInstanceState.getString("last-updated-time-string-key");
            }
        }
    }

    // stores the map and picks the initial camera target from the map view size
    private void setupMap(GoogleMap map) {
        googleMap = map;
        // The map view comes from the R.id.map_google fragment; its size drives the projection
        // below.
        mapFragmentView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_google)).getView();
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Turns a screen point into cameraLatLng. With padding and a view taller than 325 px the
        // point is 75% down, for example (540, 1200) in a 1080 x 1600 view; a 300 px view gives y
        // = 510, below the view; without padding it is the bottom edge.
        if (halfScreenPadding) {
            if (mapFragmentView.getHeight() > 325) {
                cameraLatLng = googleMap.getProjection().fromScreenLocation(new Point(mapFragmentView.getWidth() / 2,
                        (int) (mapFragmentView.getHeight() * 0.75)));
            } else {
                cameraLatLng = googleMap.getProjection().fromScreenLocation(new Point(mapFragmentView.getWidth() / 2,
                        (int) (mapFragmentView.getHeight() * 1.7)));
            }
        } else {
            cameraLatLng = googleMap.getProjection().fromScreenLocation(new Point(mapFragmentView.getWidth() / 2,
                    mapFragmentView.getHeight()));
        }
        mapFragmentView.setClickable(true);
    }

    // moves camera to a position and adds a marker once the map is ready
    private void moveCameraWhenMapReady(final LatLng coordinate, final int markerColor, final boolean animate) {
        // Each call made while the map is still null registers another getMapAsync callback, and
        // every one of them runs setupMap and then moveCamera.
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_google)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    setupMap(map);
                    moveCamera(coordinate, markerColor, animate);
                }
            });
        }
    }

    /**
     * animate=true pans and keeps the current zoom, while false jumps at zoom 15. Either way it
     * then clears the map and the markers list, so afterwards only the one untitled marker at this
     * coordinate remains.
     */
    private void moveCamera(LatLng coordinate, int markerColor, boolean animate) {
        LatLng target;
        if (getResources().getDisplayMetrics().heightPixels > 325) {
            target = new LatLng(coordinate.latitude, coordinate.longitude);
        } else {
            target = new LatLng(coordinate.latitude, coordinate.longitude);
        }
        if (animate) {
            CameraUpdate cameraMove = CameraUpdateFactory.newLatLng(target);
            googleMap.animateCamera(cameraMove);
        } else {
            CameraUpdate cameraMove = CameraUpdateFactory.newLatLngZoom(target, 15);
            googleMap.moveCamera(cameraMove);
        }
        googleMap.clear();
        markers.clear();
        // markerColor goes in as the marker type, so it picks the icon through getMarkerIcon.
        addMarker(coordinate, "", "", markerColor);
        mapFragmentView.invalidate();
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // ErrorDialogFragment.onCreateDialog reads the code back from this key.
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void clearResolvingError() {
        resolvingError = false;
    }

    /**
     * Maps a marker type to its drawable. By how the loaders use them, 5000 is pickup, 5001
     * dropoff, 5002 the user's own location and 5003 a driver or vehicle; any other value yields a
     * null descriptor.
     */
    private BitmapDescriptor getMarkerIcon(int vType) {
        BitmapDescriptor markerIcon = null;
        switch (vType) {
            case 5000:
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_location_green_medium);
                break;
            case 5001:
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_location_red_medium);
                break;
            case 5002:
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_location_blue);
                break;
            case 5003:
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_location_purple_medium);
                break;
            default:
                break;
        }
        return markerIcon;
    }

    /**
     * Returns the instance set in the latest onCreate; onDestroy leaves it set.
     */
    public static MyMapActivity getInstance() {
        return activeInstance;
    }

    /**
     * Passes this activity as the callback, so the map arrives in onMapReady and then setupMap.
     */
    private void initMapFragment() {
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_google)).getMapAsync(this);
        }
    }

    /**
     * Created in onCreate and rebuilt by setupInfoWindowAdapter, pairing each drawn Marker with
     * the options it was drawn from.
     */
    private HashMap<Marker, MarkerOptions> markerOptionsMap;
    /**
     * Redraws the stored markers and installs an adapter that fills one custom_map_marker view,
     * inflated once and reused for every marker's info window.
     */
    private void setupInfoWindowAdapter() {
        // draw the stored markers afresh (each once) and remember their options
        googleMap.clear();
        markerOptionsMap.clear();
        for (int i = 0; i < markers.size(); i++) {
            Marker m = googleMap.addMarker(markers.get(i).getMarkerOptions());
            markerOptionsMap.put(m, markers.get(i).getMarkerOptions());
        }
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            private final View infoView = getLayoutInflater().inflate(R.layout.custom_map_marker, null);

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and asks getInfoContents for the
                // body.
                return null;
            }
            @Override
            public View getInfoContents(Marker marker) {
                String vName = marker.getTitle();
                TextView type = ((TextView) infoView.findViewById(R.id.txtInfoWindowTitle));
                TextView plateNum = ((TextView) infoView.findViewById(R.id.txtInfoWindowSnippet));
                ImageView bookRide = ((ImageView) infoView.findViewById(R.id.ivInfoWindowBookRide));
                // The view is reused, so visibility is reset to visible each time before the
                // "Current location" case hides the type line and the booking icon.
                type.setVisibility(View.VISIBLE);
                bookRide.setVisibility(View.VISIBLE);
                if(vName != null) {
                    if (vName.equalsIgnoreCase("Current location")) {
                        type.setVisibility(View.GONE);
                        bookRide.setVisibility(View.GONE);
                    }
                    type.setText("Type: " + vName);
                } else {
                    type.setText("");
                }
                if(marker.getSnippet() != null) {
                    String distinguisher = marker.getSnippet();
                    // Snippets holding one slash show the part after it, for example " ETA: 5
                    // mins" from "12 / ETA: 5 mins"; other snippets are shown whole.
                    String[] plate = distinguisher.split("/");
                    if(plate.length == 2) {
                        plateNum.setText(plate[1]);
                    } else {
                        plateNum.setText(marker.getSnippet());
                    }
                }
                // Sets the same click listener each time contents are drawn, so info-window taps
                // always go to markerClickListener.
                googleMap.setOnInfoWindowClickListener(markerClickListener);
                return infoView;
            }
        });
    }
    /**
     * Gets the coordinates of an address from Google using its web services, or null when none is found.
     */

    public Coordinate geocodeAddress(String address) {
        // Blocking Geocoding request, made from the ride-marker background task.
        String url = AppConstants.GOOGLE_API_BASE + "/maps/api/geocode/json?address="
                + URLEncoder.encode(address) + "&sensor=false";
        StringBuilder responseString = new StringBuilder();
        Coordinate coord = new Coordinate();
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            int ch;
            conn = (HttpURLConnection) new URL(url).openConnection();
            is = conn.getInputStream();
            while ((ch = is.read()) != -1)
                responseString.append((char) ch);

        } catch (Exception e) {
            //do nothing
        } finally {
            // Closes the stream and disconnects whether or not the read succeeded.
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                //do nothing
            }
            if (conn != null) conn.disconnect();
        }
        JSONObject resultsJSON = new JSONObject();
        try {
            resultsJSON = new JSONObject(responseString.toString());
            // Reads results[0].geometry.location; an empty body, missing key or empty results
            // array throws JSONException, so the method returns null.
            coord.setLongitude(((JSONArray) resultsJSON.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
            coord.setLatitude(((JSONArray) resultsJSON.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
        } catch (JSONException e) {
            // no coordinate found
            coord = null;
        }
        return coord;
    }

    /**
     * Blocking Directions call like getDrivingDistance, but the destination is an address with
     * only its spaces turned into %20; it returns legs[0].duration.text, or "n/a" on failure.
     */
    public String getDrivingDuration(double originLat, double originLon, String destAddr) {

        StringBuilder responseString = new StringBuilder();
        try {
            String url = AppConstants.GOOGLE_API_BASE + "/maps/api/directions/json?origin=" + originLat + "," + originLon + "&destination=" + destAddr.replaceAll(" ","%20") + "&mode=driving&sensor=false";
            HttpURLConnection conn = null;
            InputStream is = null;
            int ch;
            conn = (HttpURLConnection) new URL(url).openConnection();
            is = conn.getInputStream();
            while ((ch = is.read()) != -1)
                responseString.append((char) ch);

        } catch (Exception e) {
            //do nothing
        }
        JSONObject resultsJSON = new JSONObject();
        String duration = "n/a";
        try {
            resultsJSON = new JSONObject(responseString.toString());
            duration = resultsJSON.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getString("text");
        } catch (JSONException e) {
            // do nothing
        }
        return duration;
    }

    /**
     * Always non-animated, so the camera lands at zoom 15 with only this one marker drawn.
     */
    public void moveCameraToCoordinates(double latitude, double longitude, int markerColor) {
        moveCameraTo(new LatLng(latitude, longitude), markerColor, false);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Fused-update callback: it only records the fix and its time; null fixes are ignored, and the
     * map does not move.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            lastUpdatedTime = DateFormat.getTimeInstance().format(new Date());
        }
    }

    /**
     * Local time of the last fused fix, saved and restored with the instance state.
     */
    String lastUpdatedTime;
    /**
     * Built by createLocationRequest inside buildGoogleApiClient, before any connection can reach
     * onConnected.
     */
    LocationRequest locationRequest;

    /**
     * Seeds lastLocation from the fused provider, which may be null, then subscribes to updates; a
     * SecurityException opens the permission dialog.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastLocation != null) {
            }
            requestLocationUpdates();
        } catch (SecurityException e) {
            showPermissionDeniedDialog();
        }
    }
    @Override
    public void onMapReady(GoogleMap map) {
        setupMap(map);
    }

    /**
     * A resolvable failure launches the resolution with request code 1001, and its result arrives
     * in onActivityResult; if launching fails, the client reconnects. Otherwise an error dialog is
     * shown, and resolvingError stays true until it is dismissed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!resolvingError) {
            if (result.hasResolution()) {
                try {
                    resolvingError = true;
                    result.startResolutionForResult(this, 1001);
                } catch (IntentSender.SendIntentException e) {
                    googleApiClient.connect();
                }
            } else {
                showErrorDialog(result.getErrorCode());
                resolvingError = true;
            }
        }
    }

    /**
     * Routes to the deferred path while the map is still loading.
     */
    public void moveCameraTo(LatLng coordinate, int markerColor, boolean animate) {
        if (googleMap == null) {
            moveCameraWhenMapReady(coordinate, markerColor, animate);
        } else {
            moveCamera(coordinate, markerColor, animate);
        }
    }

    /**
     * Draws the marker at once and records a MapMarkerEntry holding the same MarkerOptions, so
     * later redraws reproduce it exactly; googleMap must be set.
     */
    public void addMarker(LatLng coordinate, String markerTitle, String markerSnippet, int vType) {
        MarkerOptions markerOptions = new MarkerOptions();
        BitmapDescriptor markerIcon = getMarkerIcon(vType);
        markerOptions.icon(markerIcon);
        markerOptions.snippet(markerSnippet);
        markerOptions.title(markerTitle);
        markerOptions.position(coordinate);
        googleMap.addMarker(markerOptions);
        MapMarkerEntry me = new MapMarkerEntry();
        me.setTitle(markerTitle);
        me.setSnippet(markerSnippet);
        me.setIcon(markerIcon);
        me.setType(vType);
        me.setLatitude(coordinate.latitude);
        me.setLongitude(coordinate.longitude);
        me.setMarkerOptions(markerOptions);
        markers.add(me);
    }

    public void setAddressListener(AddressSelectionListener listener) {
        addressListener = listener;
    }

    public void setMapCallback(CenterCallback callback) {
        mapCallback = callback;
    }

    /**
     * Reverse-geocodes lastLocation, fetching one first if it is missing, and hands the first
     * address's Location2, text and coordinate to the callback. Nothing is called back when no
     * address is found, and a failed location refresh shows the permission dialog.
     */
    public void findCurrentAddress(final AddressCallback callback) {
        new AsyncTask<Void, Void, List<Address>>() {

            // fields to hold info between threaded methods
            private String addressText = "";
            // Written in doInBackground and read in onPostExecute.
            boolean hasLocation = true;

            @Override
            protected List<Address> doInBackground(Void... locations) {
                Geocoder geocoder = new Geocoder(MyMapActivity.activeInstance);
                List<Address> addresses = null;
                // A missing or blank location is refreshed through updateLastLocation, whose
                // return value only says whether the refresh ran without an exception.
                if (lastLocation == null || lastLocation.equals(new Location(""))) {
                    hasLocation = updateLastLocation(addressText);
                }
                if (hasLocation) {
                    try {
                        if (lastLocation != null) {
                            addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                            if(addresses == null || addresses.size() == 0) {
                                addresses = AppUtils.geocodeLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                return addresses;
            }

            @Override
            public void onPostExecute(List<Address> addresses) {
                if (hasLocation) {
                    Address address = null;
                    Coordinate coordinate = new Coordinate();
                    Location2 location = AppUtils.createEmptyAddress();
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0);
                        LatLng coord = new LatLng(address.getLatitude(), address.getLongitude());
                        // The geocoded point becomes the new camera reference for ShowCenterTask.
                        cameraLatLng = coord;
                        coordinate.setLatitude(coord.latitude);
                        coordinate.setLongitude(coord.longitude);
                    }
                    if (callback != null && address != null) {
                        addressText = formatAddress(address);
                        fillAddressFields(location, address);
                        try {
                            // attempts to create a non-null address string
                            if (addressText.trim().equals("")) {
                                addressText = address.getSubThoroughfare() + " " +
                                        address.getThoroughfare() + ", " +
                                        address.getLocality() + ", " +
                                        address.getAdminArea() + " " +
                                        address.getPostalCode() + " " +
                                        address.getCountryCode();
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                        callback.onAddressResolved(location, addressText, coordinate);
                    }
                } else {
                    showPermissionDeniedDialog();
                }
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
    }

    /**
     * Copies Address parts into the Location2, each in its own try, so one failing step does not
     * stop the rest; with a null address every step throws and the location keeps what
     * createEmptyAddress gave it. The address type is always set to 0.
     */
    protected void fillAddressFields(Location2 location, Address address) {
        try {
            location.setBuildingNumber(address.getSubThoroughfare());
        } catch (Exception e) {
        }
        try {
            location.setCity(address.getLocality());
        } catch (Exception e) {
        }
        try {
            Coordinate coordinate = new Coordinate();
            coordinate.setLatitude(address.getLatitude());
            coordinate.setLongitude(address.getLongitude());
            location.setCoordinate(coordinate);
        } catch (Exception e) {
        }
        try {
            location.setState(address.getAdminArea());
        } catch (Exception e) {
        }
        try {
            location.setCountryCode(address.getCountryCode());
        } catch (Exception e) {
        }
        try {
            location.setStreet(address.getThoroughfare());
        } catch (Exception e) {
        }
        try {
            location.setPostalCode(address.getPostalCode());
        } catch (Exception e) {
        }
        try {
            location.setAddressType(0);
        } catch (Exception e) {
        }
    }

    /**
     * Geocodes the pickup and dropoff text, adds the user's position and, when driver coordinates
     * are given, a driver marker with its driving distance to pickup. It then draws everything and
     * fits the camera; dropoff counts toward the fit only in ride modes 30 and 35.
     */
    public void loadRideMarkers(String pickupAddress, String dropoffAddress, double driverLat, double driverLon, int rideMode) {
        new AsyncTask<String, Void, List<MarkerData>>() {

            // A whole string of letters followed by a parenthesised name, such as "ABC (Some
            // Field)", becomes "ABC airport"; anything else, for example a street address with
            // digits, is returned unchanged and untrimmed.
            public String toAirportQuery(String rideAddress) {
                Pattern airportPattern =
                        Pattern.compile("([a-zA-Z]+)\\s*\\(([a-zA-Z-.\\s]+)\\)", Pattern.CASE_INSENSITIVE);
                String result = rideAddress;
                Matcher matcher = airportPattern.matcher(rideAddress.trim());
                if(matcher.matches()) {
                    String code = matcher.group(1);
                    result = code.trim() + " airport";
                }
                return result;
            }

            @Override
            protected List<MarkerData> doInBackground(String... addresses) {
                Geocoder geocoder = new Geocoder(MyMapActivity.activeInstance);
                List<Address> pickupAddresses;
                List<Address> destinationAddresses;
                Coordinate pickupCoord = new Coordinate();
                Coordinate destinationCoord = new Coordinate();
                Coordinate currentCoord = new Coordinate();
                List<MarkerData> markerData = null;
                String pickupQuery = "";
                String destinationQuery = "";
                try {
                    markerData = new ArrayList<MarkerData>();
                    // Pickup is tried with the platform Geocoder, then AppUtils with the query and
                    // 0,0 coordinates, and last with the web geocoder on the original text.
                    pickupQuery = toAirportQuery(addresses[0]);
                    try {
                        pickupAddresses = geocoder.getFromLocationName(pickupQuery, 1);
                    } catch (Exception e) {
                        pickupAddresses = AppUtils.geocodeLocation(0, 0, pickupQuery, 1);
                    }
                    try {
                        if(pickupAddresses == null || pickupAddresses.size() == 0) {
                            pickupAddresses = AppUtils.geocodeLocation(0, 0, pickupQuery, 1);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    try {
                        if (pickupAddresses != null && pickupAddresses.size() > 0) {
                            pickupCoord.setLatitude(pickupAddresses.get(0).getLatitude());
                            pickupCoord.setLongitude(pickupAddresses.get(0).getLongitude());
                            markerData.add(new MarkerData(pickupCoord.getLatitude(), pickupCoord.getLongitude(), 5000, "Pickup", pickupQuery));
                        } else {
                            pickupCoord = geocodeAddress(addresses[0]);
                            if(pickupCoord != null) {
                                markerData.add(new MarkerData(pickupCoord.getLatitude(), pickupCoord.getLongitude(), 5000, "Pickup", pickupQuery));
                            }
                        }
                    } catch (Exception e) {
                        // An exception here returns only what was collected so far, skipping
                        // dropoff, own-location and driver markers.
                        return markerData;
                    }
                    // Dropoff follows the same three-step lookup as pickup, with marker type 5001.
                    destinationQuery = toAirportQuery(addresses[1]);
                    try {
                        destinationAddresses = geocoder.getFromLocationName(destinationQuery, 1);
                    } catch (Exception e) {
                        destinationAddresses = AppUtils.geocodeLocation(0, 0, destinationQuery, 1);
                    }
                    try {
                        if(destinationAddresses == null || destinationAddresses.size() == 0) {
                            destinationAddresses = AppUtils.geocodeLocation(0, 0, destinationQuery, 1);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    try {
                        if (destinationAddresses != null && destinationAddresses.size() > 0) {
                            destinationCoord.setLatitude(destinationAddresses.get(0).getLatitude());
                            destinationCoord.setLongitude(destinationAddresses.get(0).getLongitude());
                            markerData.add(new MarkerData(destinationCoord.getLatitude(), destinationCoord.getLongitude(), 5001, "Dropoff", destinationQuery));
                        } else {
                            Coordinate tempCoord = geocodeAddress(addresses[1]);
                            if(tempCoord != null) {
                                markerData.add(new MarkerData(tempCoord.getLatitude(), tempCoord.getLongitude(), 5001, "Dropoff", destinationQuery));
                            }
                        }
                    } catch (Exception e) {
                        return markerData;
                    }

                    try {
                        // Fetches a location only when none is held, so a repeated call reuses the
                        // last fix.
                        if (lastLocation == null || lastLocation.equals(new Location(""))) {

                            updateLastLocation("");
                        }
                        if (lastLocation != null) {
                            markerData.add(new MarkerData(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                      5002, getResources().getString(R.string.your_location), ""));
                        }
                        // The driver marker is added only when at least one driver coordinate is
                        // nonzero. Distance is measured to the geocoded pickup or, failing that,
                        // to the web-geocoded pickupCoord, giving for example "About 12 km from
                        // Pick-Up"; without a pickup the snippet is empty.
                        if (driverLat != 0 || driverLon != 0) {
                            if (pickupAddresses != null && pickupAddresses.size() > 0) {
                                currentCoord.setLatitude(driverLat);
                                currentCoord.setLongitude(driverLon);
                                String driveDistance = getDrivingDistance(driverLat, driverLon, pickupAddresses.get(0).getLatitude(), pickupAddresses.get(0).getLongitude());
                                markerData.add(new MarkerData(driverLat, driverLon, 5003, "Driver's Location", "About " + driveDistance + " from Pick-Up"));
                            } else if (pickupCoord != null) {
                                    String driveDistance = getDrivingDistance(driverLat, driverLon, pickupCoord.getLatitude(), pickupCoord.getLongitude());
                                    markerData.add(new MarkerData(driverLat, driverLon, 5003, "Driver's Location", "About " + driveDistance + " from Pick-Up"));
                            } else {
                                markerData.add(new MarkerData(driverLat, driverLon, 5003, "Driver's Location", ""));
                            }
                        }
                    } catch (SecurityException e) {
                        // do nothing
                    }
                } catch (Exception e) {
                    // do nothing
                }
                return markerData;
            }

            @Override
            public void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the list is empty when the new
                // markers are added.
                markers.clear();
            }

            @Override
            public void onPostExecute(List<MarkerData> markerData) {
                // moveCameraAndAddMarker draws each marker and, while shouldMoveCamera is true,
                // centers on it; the map is cleared again below and redrawn from the list.
                googleMap.clear();
                for (MarkerData markerEntry : markerData) {
                    moveCameraAndAddMarker(markerEntry.getPosition(), markerEntry.getTitle(), markerEntry.getSnippet(), 5, markerEntry.getType());
                }
                // Zoom camera out or in to fit all markers
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // the loop below draws the markers again: clear them first so each shows once
                googleMap.clear();
                for (int i = 0; i < markers.size(); i++) {
                    googleMap.addMarker(markers.get(i).getMarkerOptions());
                    // Dropoff is still drawn but left out of the bounds unless rideMode is 30 or
                    // 35.
                    if(markers.get(i).getTitle().equalsIgnoreCase("Dropoff")
                      && !(rideMode == 30 || rideMode == 35)) {
                        continue;
                    } else {
                        builder.include(markers.get(i).getMarkerOptions().getPosition());
                    }
                }
                // build() throws when nothing was included; the exception is swallowed and the
                // camera stays where the markers left it.
                try {
                    LatLngBounds bounds = builder.build();
                    int padding = 60; // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    googleMap.moveCamera(cu);
                } catch (Exception e) {
                    // do nothing -- empty bounds
                }
                // mark camera to not move
                shouldMoveCamera = false;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{pickupAddress, dropoffAddress});
    }

    /**
     * Places the camera on an airport: a given nonzero coordinate is used as is, otherwise "<code>
     * airport" is geocoded. The listener is always told, with an unset coordinate when nothing was
     * found, and markerColor picks the marker type.
     */
    public void moveToAirport(String airportCode, String airportName, int markerColor, Coordinate coordinate) {
        new AsyncTask<String, Void, LatLng>() {

            private String airportCode = null;
            private String airportName = null;

            @Override
            protected LatLng doInBackground(String... params) {
                // These fields hide the outer parameters; doInBackground fills them and
                // onPostExecute reads them for the listener.
                airportCode = params[0];
                airportName = params[1];
                LatLng airportPosition = null;
                Geocoder geocoder = new Geocoder(MyMapActivity.activeInstance);
                LatLng coord = new LatLng(0, 0);
                if (coordinate != null) {
                    coord = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                }
                // A null coordinate or exactly (0, 0) counts as unknown and triggers a lookup.
                if (coordinate == null || coord.equals(new LatLng(0,0))) {
                    try {
                        List<Address> addresses = null;
                        String queryString = airportCode + " airport";
                        try {
                            addresses = geocoder.getFromLocationName(queryString, 1);
                        } catch (Exception e) {
                            addresses = AppUtils.geocodeLocation(0, 0, queryString, 1);
                        }
                        if(addresses == null || addresses.size() == 0) {
                            addresses = AppUtils.geocodeLocation(0, 0, queryString, 1);
                        }
                        if (addresses != null && addresses.size() > 0) {
                            double lat = addresses.get(0).getLatitude();
                            double lon = addresses.get(0).getLongitude();
                            airportPosition = new LatLng(lat, lon);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                } else {
                    airportPosition = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                }
                return airportPosition;
            }

            // method that goes on the UI thread once the location is found
            @Override
            public void onPostExecute(LatLng airport) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Reads the listener on the UI thread when the lookup ends, so a listener set
                // during the lookup is the one told.
                AddressSelectionListener listener = addressListener;
                Coordinate coord = new Coordinate();
                if (airport != null) {
                    moveCameraTo(airport, markerColor, false);
                    cameraLatLng = new LatLng(airport.latitude, airport.longitude);
                    coord.setLatitude(airport.latitude);
                    coord.setLongitude(airport.longitude);
                }
                if (listener != null) {
                    listener.onAddressSelectedWithLocation(airportCode, airportName, coord);
                }
            }

            // method that goes in the UI Thread when the operation starts
            @Override
            public void onPreExecute() {
                // Relies on the dialog created in onCreate; it stays up until onPostExecute.
                progressDialog.show();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{airportCode, airportName});
    }

    /**
     * Builds an own-location marker and one marker per vehicle, then redraws and optionally zooms.
     * Snippet formats depend on the session's marker-info mode: 0 gives "Vehicle # N", 1 an empty
     * snippet, and any other value "N / ETA: x" with one blocking Directions call per vehicle;
     * markerClickListener and the info-window adapter parse these formats.
     */
    public void loadVehicleMarkers(List<Vehicle> vehicleCoord, TextView etaView, String etaString, ProgressBar etaProgress, boolean zoom) {
        new AsyncTask<List<Vehicle>, Void, List<MarkerData>>() {

            @Override
            protected List<MarkerData> doInBackground(List<Vehicle>... params) {
                Geocoder geocoder = new Geocoder(MyMapActivity.activeInstance);
                List<MarkerData> markerData = null;
                try {
                    markerData = new ArrayList<MarkerData>();
                    try {
                        if (lastLocation == null || lastLocation.equals(new Location(""))) {
                            updateLastLocation("");
                        }
                        List<Address> addresses = null;
                        if (lastLocation != null) {
                            try {
                                addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                            } catch (Exception e) {
                                addresses = AppUtils.geocodeLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
                            }
                        }
                        if(lastLocation != null && (addresses == null || addresses.size() == 0)) {
                            addresses = AppUtils.geocodeLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
                        }
                        // The own-location marker uses the geocoded address position, not the raw
                        // fix, and appears only when a lookup succeeded.
                        if(addresses != null && addresses.size() > 0) {
                            double latitude = addresses.get(0).getLatitude();
                            double longitude = addresses.get(0).getLongitude();
                            markerData.add(new MarkerData(latitude, longitude, 5002,
                              getResources().getString(R.string.your_location),
                              getResources().getString(R.string.your_location)));
                        }
                        // With no vehicles only the own-location marker, if any, is returned.
                        if (params == null || params[0] == null || params[0].size() <= 0) {
                            return markerData;
                        }
                        for (Vehicle vehicle : params[0]) {
                            // Vehicles whose latitude or longitude is exactly 0 are skipped.
                            if(vehicle.getLocation().getLatitude() == 0 || vehicle.getLocation().getLongitude() == 0) {
                                // do nothing -- location is null
                                continue;
                            }
                            double vehicleLatitude = vehicle.getLocation().getLatitude();
                            double vehicleLongitude = vehicle.getLocation().getLongitude();
                            List<Address> vehicleAddresses = new ArrayList<>();
                            // Falls back to the raw vehicle type code when the session's type list
                            // gives no label.
                            String label = AppUtils.findValueByKey(userSession.getVehicleTypes(), vehicle.getVehicleType());
                            if(label == "") {
                                label = vehicle.getVehicleType();
                            }
                            if(userSession.getMarkerInfoMode() == 0) {
                                markerData.add(new MarkerData(vehicleLatitude, vehicleLongitude,
                                  5003, label,
                                  "Vehicle # " + vehicle.getVehicleNumber()));
                            } else if (userSession.getMarkerInfoMode() == 1) {
                                markerData.add(new MarkerData(vehicleLatitude, vehicleLongitude,
                                        5003, label, ""));
                            } else {

                                // The destination for the ETA is FindCarFragment.lastLocation,
                                // passed as address text.
                                String eta = getDrivingDuration(vehicleLatitude, vehicleLongitude, FindCarFragment.lastLocation);
                                markerData.add(new MarkerData(vehicleLatitude, vehicleLongitude, 5003, label,
                                        vehicle.getVehicleNumber() + " / " + "ETA: " + eta));
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                } catch (Exception e) {
                    // do nothing
                }
                return markerData;
            }

            @Override
            public void onPreExecute() {
                markers.clear();
            }

            @Override
            public void onPostExecute(List<MarkerData> markerData) {
                // Each later step clears and redraws from markers: replaceMarkers rebuilds the
                // list, setupInfoWindowAdapter redraws it, and zoomToMarkers redraws again, so
                // every marker ends up drawn once.
                googleMap.clear();
                replaceMarkers(markerData);
                setupInfoWindowAdapter();
                if (zoom) {
                        zoomToMarkers();
                }
                // mark camera to not move
                shouldMoveCamera = false;
                // Either view may be null; the exception is swallowed so the rest of the update
                // still happens.
                try {
                    etaView.setText(etaString);
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    etaProgress.setVisibility(View.GONE);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, vehicleCoord);
    }

    /**
     * Read by setupMap and getCenterLocationOnMap when choosing the screen point to project.
     */
    public void setPaddingEnabled(boolean halfOffset) {
        halfScreenPadding = halfOffset;
    }

    /**
     * Tries the fused last location, then GPS last-known, then network last-known, then the
     * provider default cached in the session. It returns false only when something threw, such as
     * a SecurityException, so true can still leave lastLocation null. It runs on background
     * threads and writes the shared field.
     */
    protected boolean updateLastLocation(String emptyAddress) {
        boolean hasLocation = true;
        try {
            // Clearing first means every call queries the sources again rather than keeping an
            // older fix.
            lastLocation = null;
            Location dummyLocation = new Location("");
            if (lastLocation == null || lastLocation.equals(dummyLocation)) {
                lastLocation = new Location("");
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
            if (lastLocation == null || lastLocation.equals(dummyLocation)) {
                lastLocation = new Location("");
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastLocation == null || lastLocation.equals(dummyLocation)) {
                lastLocation = new Location("");
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if(lastLocation == null || lastLocation.equals(dummyLocation)) {
                RideCache cache = userSession;
                if (cache.getProviderDefaultLocation() != null) {
                    // The fallback Location takes the caller's string as its provider name and the
                    // cached default coordinates.
                    lastLocation = new Location(emptyAddress);
                    lastLocation.setLatitude(cache.getProviderDefaultLocation().getLatitude());
                    lastLocation.setLongitude(cache.getProviderDefaultLocation().getLongitude());
                }
            }
        } catch (SecurityException e) {
            hasLocation = false;
        } catch (Exception e) {
            hasLocation = false;
        }
        return hasLocation;
    }
    /**
     * Takes effect on the next touch; pending timers are left as they are.
     */
    public void setAutoCenter(boolean center) {
        autoCenter = center;
        if (mapFragmentView != null) {
            mapFragmentView.invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With location picking on and autoCenter set, lifting a finger schedules a center-address
        // lookup one second later; the next ACTION_DOWN cancels it, so only a map left still for a
        // second triggers it.
        if (event.getAction() == MotionEvent.ACTION_UP
                && autoCenter && AppUtils.isLocationPickingEnabled(this)) {
            // After the finger is lifted, look up the address at the map center
            // unless another touch cancels the timer first.
            centerTimer = new Timer();
            centerTimer.schedule(new CenterLocationTask(), 1000);
            centerTimerScheduled = true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && autoCenter && AppUtils.isLocationPickingEnabled(this) && centerTimerScheduled) {
            // A new touch cancels the pending center lookup.
            centerTimer.cancel();
            centerTimerScheduled = false;
        }
        // With location picking off, lifting schedules ShowCenterTask instead, which moves the
        // camera back to cameraLatLng unless another touch starts first.
        if (event.getAction() == MotionEvent.ACTION_UP
                && !AppUtils.isLocationPickingEnabled(this)) {
            idleTimer = new Timer();
            idleTimer.schedule(new MyMapActivity.ShowCenterTask(), 1000);
            idleTimerScheduled = true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && !AppUtils.isLocationPickingEnabled(this) && idleTimerScheduled) {
            idleTimer.cancel();
            idleTimerScheduled = false;
        }
        // The event is always passed on, so the map still receives its gestures.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Removing updates requires a connected client; when it is not connected, nothing is
        // registered to remove.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * Reverse-geocodes the point at the center of the map in an AsyncTask and
     * passes the address to the map callback.
     */
    public void getCenterLocationOnMap(View view) {
        new AsyncTask<Void, Void, Location2>() {

            // fields to hold info between threaded methods
            String addressText = "";
            // These field initialisers run when the task is created on the calling thread, so the
            // view size is taken then and mapFragmentView must already be set.
            Geocoder geocoder = new Geocoder(MyMapActivity.activeInstance);
            LatLng target = null;
            int width = mapFragmentView.getWidth();
            int height = mapFragmentView.getHeight();


            @Override
            protected Location2 doInBackground(Void... value) {
                Address retrievedAddress = null;
                try {
                    // attempts to get a single address from the
                    // lat/lng coordinates
                    List<Address> addresses;
                    try {
                        // target comes from onPreExecute, because the map projection may only be
                        // used on the UI thread.
                        addresses = geocoder.getFromLocation(target.latitude, target.longitude, 1);
                    } catch (Exception e) {
                        addresses = AppUtils.geocodeLocation(target.latitude, target.longitude, "", 0);
                    }
                    try {
                        if(addresses == null || addresses.size() == 0) {
                            addresses = AppUtils.geocodeLocation(target.latitude, target.longitude, "", 0);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    if (addresses != null && addresses.size() > 0) {
                        retrievedAddress = addresses.get(0);
                        addressText = formatAddress(retrievedAddress);
                        try {
                            // attempts to create a non-null address string
                            if (addressText.trim().equals("")) {
                                addressText = retrievedAddress.getSubThoroughfare() + " " +
                                        retrievedAddress.getThoroughfare() + ", " +
                                        retrievedAddress.getLocality() + ", " +
                                        retrievedAddress.getAdminArea() + " " +
                                        retrievedAddress.getPostalCode() + " " +
                                        retrievedAddress.getCountryCode();
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                } catch (Exception e) {
                    // do nothing -- not populated
                }
                // Always returns a Location2; without an address fillAddressFields leaves it empty
                // and addressText keeps its initial value.
                Location2 location = AppUtils.createEmptyAddress();
                fillAddressFields(location, retrievedAddress);
                return location;
            }

            @Override
            public void onPostExecute(Location2 location) {
                mapCallback.onCenterAddress(addressText, location);
            }

            @Override
            protected void onPreExecute() {
                // Both padded cases and the unpadded one pick the horizontal middle at half
                // height; for example a 1080 x 1600 view gives the point (540, 800).
                if (halfScreenPadding) {
                    if (height > 325) {
                        target = googleMap.getProjection().fromScreenLocation(new Point(width / 2, (int) (height * 0.5)));
                    } else {
                        target = googleMap.getProjection().fromScreenLocation(new Point(width / 2, (int) (height * 0.5)));
                    }
                } else {
                    target = googleMap.getProjection().fromScreenLocation(new Point(width / 2, height / 2));
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
    }

    /**
     * Registers this activity for the connection and failure callbacks, and creates the location
     * request straight away so it exists before onConnected asks for updates.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                // this activity handles the connection callbacks
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
                createLocationRequest();
    }

        /**
         * Updates every 30 s, and no faster than every 15 s, in milliseconds.
         */
        protected void createLocationRequest() {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(15000L);
            locationRequest.setPriority(100);
    }

    /**
     * The client must be connected; onConnected calls this, and onResume calls it only when the
     * client is connected.
     */
    protected void requestLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            showPermissionDeniedDialog();
        }
    }

    /**
     * With two or more markers, redraws them and animates to fit them all with 120 px padding;
     * with zero or one, redraws and zooms to level 14 around the current center.
     */
    protected void zoomToMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // the loops below draw the markers again: clear them first so each shows once
        googleMap.clear();
        if (markers.size() > 1) {
            for (int i = 0; i < markers.size(); i++) {
                googleMap.addMarker(markers.get(i).getMarkerOptions());
                builder.include(markers.get(i).getMarkerOptions().getPosition());
            }
            try {
                LatLngBounds bounds = builder.build();
                int padding = 120; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.animateCamera(cu);
            } catch (Exception e) {
                // do nothing -- empty bounds
            }
        } else {
            for (int i = 0; i < markers.size(); i++) {
                googleMap.addMarker(markers.get(i).getMarkerOptions());
            }
            CameraUpdate cu = CameraUpdateFactory.zoomTo((float)14);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Same lookup as the touch timer, callable from other screens.
     */
    public void refreshCenterLocation() {
        getCenterLocationOnMap(mapFragmentView);
    }

    /**
     * Unregisters locationListener; a SecurityException shows the permission dialog.
     */
    public void stopLocationListener() {
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            showPermissionDeniedDialog();
        }
    }

    /**
     * Shows the Play services error dialog for the stored code; its request code 1001 matches the
     * resolution request, so both end in onActivityResult.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return GooglePlayServicesUtil.getErrorDialog(getArguments().getInt("dialog_error"),
                    getActivity(), 1001);
        }

        /**
         * Dismissing clears resolvingError, so a later connection failure can show a dialog again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MyMapActivity)getActivity()).clearResolvingError();
        }
    }

    /**
     * Called when the Activity is no longer visible at all.
     * Disconnects the API client.
     */
    @Override
    protected void onStop() {
        // onStart reconnects, so the client is connected only while the activity is visible.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the 1001 resolution result; after a success it reconnects unless a
        // connection is already under way.
        if (requestCode == 1001) {
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
    }

    /**
     * Google API client.
     */
    public GoogleApiClient googleApiClient;

    /**
     * Sets the instance and session before the map loads, builds the client before onStart can
     * connect it, and restores resolvingError from the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_layout);
        activeInstance = this;
        userSession = RideCache.getInstance(this);
        markerOptionsMap = new HashMap<Marker, MarkerOptions>();
        // The dialog is created here and dismissed if showing, then reused by moveToAirport.
        progressDialog = AppUtils.showProgressDialog(activeInstance);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        /*
         * Create a GoogleApiClient instance and specify that this Activity
         * will handle connection callbacks.
         */
        buildGoogleApiClient();
        // Show a Map Fragment
        initMapFragment();
        restoreState(savedInstanceState);
        resolvingError = false;
        if(savedInstanceState != null) {
            if (savedInstanceState.getBoolean("resolving_error", false)) {
                resolvingError = true;
            }
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the Activity is no longer in focus, but still visible.
     * Location updates are stopped in the current implementation.
     */
    @Override
    protected void onPause() {
        // Stops fused updates while paused; onResume asks for them again when the client is
        // connected.
        super.onPause();
        stopLocationUpdates();
    }

    /* Interface for handling permissions calls */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Connects only when every result is granted; an empty grantResults counts as granted
        // because the loop never runs, and the request code is not checked.
        boolean permissionsResult = true;
        for(int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                permissionsResult = false;
                break;
            }
        }
        if(permissionsResult) {
            if(!resolvingError) {
                googleApiClient.connect();
            }
            return;
        } else {
            showPermissionDeniedDialog();
        }
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (googleApiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    /**
     * Store the current state on screen orientation change.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in restoreState and onCreate.
        outState.putParcelable("location-key", lastLocation);
        outState.putString("last-updated-time-string-key", lastUpdatedTime);
        outState.putBoolean("resolving_error", resolvingError);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the Activity is going into the foreground.
     * Parts of the UI may be visible here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Connects only with permissions granted and no resolution in progress; otherwise it
        // requests the permissions with code 4, and the answer comes to
        // onRequestPermissionsResult.
        if(AppUtils.checkLocationPermission(this, requiredPermissions)) {
            if (!resolvingError) {
                // Connect to the Google Play services and set up listeners
                googleApiClient.connect();
            }
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions.toArray(new String[]{}), 4);
        }
    }

    /**
     * The dialog's button logs out with the stored session token, and sessionCallback then decides
     * whether to return to login.
     */
    public void showPermissionDeniedDialog() {
        final RideApiClient apiClient = RideApiClient.getInstance();

        final String sessionToken = getSharedPreferences(
                "PREFS_FILE", Context.MODE_PRIVATE
        ).getString("SESSION_TOKEN", "");
        AppUtils.showMessageDialog(this, "Permissions Error",
                "Please go to Settings to review and accept the required permissions. " +
                        "Once accepted, please login again.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        apiClient.logout(MyMapActivity.this, sessionCallback, "YOUR_API_KEY", sessionToken);
                    }
                }
        );
    }

    /**
     * Clears activities above the login screen and finishes this one.
     */
    public void goToLogin() {
        Intent intent = new Intent(MyMapActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Only code 999 on a non-persistent session removes the token and PIN and returns to login;
     * any other response does nothing.
     */
    private RideApiClient.ResultCallback sessionCallback = new RideApiClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if(response.getCode() == 999 && !userSession.getAccount().isPersistentSession()) {
                SharedPreferences sp = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
                sp.edit().remove("SESSION_TOKEN").commit();
                sp.edit().remove("PIN").commit();
                goToLogin();
            }
        }
    };

    /**
     * Timer tasks run on a background thread, so the camera change is posted to the UI thread.
     */
    class ShowCenterTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // set the camera back to the last set of coordinates
                    CameraUpdate recenter =
                            CameraUpdateFactory.newLatLng(cameraLatLng);
                    googleMap.moveCamera(recenter);
                }
            });
        }
    }

    /**
     * Posts the center lookup to the UI thread, because getCenterLocationOnMap reads the view and
     * map there.
     */
    class CenterLocationTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // get the address from the center and fill text field
                    getCenterLocationOnMap(mapFragmentView);
                }
            });
        }
    }
}
