package com.tornelix.gw.fragments;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.GetVehiclesNearLocationRequest;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.VehiclesResult;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows nearby vehicles on an embedded map tab. Two timers drive it: one asks the map for the
 * current address, the other sends a vehicle search for the last resolved coordinate. Timer tasks
 * run on a background thread, so every UI or map call they make is posted to the UI thread.
 */
public class FindCarFragment extends Fragment {
    private final String tag = "LocateMyDriverOnMapFragment";

    // timer delays and periods in milliseconds
    private int refreshPeriod = 20000;
    /**
     * With these values the address lookup runs at once and then every 30 s, and the vehicle
     * search starts 1 s after it is scheduled and repeats every 20 s.
     */
    private int refreshDelay = 1000;
    private int addressPeriod = 30000;
    private int addressDelay = 0;

    // request manager and session
    private RideApiClient requestManager = null;
    private String sessionToken = "";

    private View rootView;
    private MyMapActivity mapActivity;
    private TabHost tabHost;
    private LocalActivityManager activityManager;

    // location fields
    private Coordinate location;
    /**
     * firstUpdate gates the one-time search timer start and camera move on the first resolved
     * address. firstResult stays true only until the first search response, of any status, has
     * been handled.
     */
    private boolean firstUpdate = true;
    private boolean firstResult = true;

    // timers
    private Timer refreshTimer;
    private Timer addressTimer;

    // ui elements
    private TextView messageView;
    private TextView bottomMessageView;
    private ProgressBar progressBar;

    // constructor
    public FindCarFragment() {
        super();
        refreshPeriod = 20000;
        refreshDelay = 1000;
        addressPeriod = 30000;
        addressDelay = 0;
        requestManager = null;
        sessionToken = "";
        tabHost = null;
        activityManager = null;
        mapActivity = null;
        rootView = null;
        refreshTimer = null;
        addressTimer = null;
        messageView = null;
        location = null;
        bottomMessageView = null;
        progressBar = null;
        firstUpdate = true;
        firstResult = true;
    }

    /*
     * onCreateView
     *
     * Called by the system to create the view of the fragment.
     *
     * @param inflater the LayoutInflater for the fragment
     * @param container the parent container
     * @param savedInstanceState reference to bundle where saved values are stored
     *
     * @return View the View associated with the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Current Fragment", "LocateMyDriverOnMapFragment");

        // set the view associated with this fragment
        rootView = inflater.inflate(R.layout.find_a_car, null);

        // get ui elements
        messageView = ( TextView ) rootView.findViewById(R.id.tvMessage);
        bottomMessageView = ( TextView ) rootView.findViewById(R.id.tvBottomMessage);
        progressBar = ( ProgressBar ) rootView.findViewById(R.id.bottomProgressBar);

        // initialize the activity tab host
        tabHost = ( TabHost ) rootView.findViewById(android.R.id.tabhost);

        // initialize activity manager
        activityManager = new LocalActivityManager(getActivity() , true);
        // The manager runs in single-activity mode and gets no lifecycle calls of its own. This
        // class forwards create, resume, pause, stop and destroy to it, and create must run before
        // the tab host is set up with it.
        activityManager.dispatchCreate(savedInstanceState);

        // add the map activity as a tab
        tabHost.setup(activityManager);
        // The tab content is an Intent, so the map activity is started and hosted by the manager
        // rather than built here.
        TabHost.TabSpec spec1 = tabHost.newTabSpec("map")
                .setIndicator("Map", null)
                .setContent(new Intent().setClass(getActivity() , MyMapActivity.class));
        tabHost.addTab(spec1);

        // return the rootView
        return rootView;
    }

    /*
     * Cancels the timers and stops the embedded activity.
    */
    @Override
    public void onStop(){
        // Both timers are cancelled before the embedded activity is stopped, so no queued task
        // posts map work to a stopped activity.
        if(addressTimer != null)
            addressTimer.cancel();
        if(refreshTimer != null)
            refreshTimer.cancel();
        activityManager.dispatchStop();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set title
        getActivity().setTitle(getString(R.string.find_a_car));

        // get reference to request manager
        requestManager = RideApiClient.getInstance();

        // setup for mapActivity
        mapActivity = MyMapActivity.getInstance();
        mapActivity.setAutoCenter(false);

        // get session token
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
        sessionToken = prefs.getString("SESSION_TOKEN", "");

        // Starts at latitude 0.0, which SearchTask treats as "not yet resolved".
        location = new Coordinate();

        // Only the address lookup starts here. The vehicle search timer is started by mapCallback
        // once the first address arrives.
        addressTimer = new Timer();
        addressTimer.schedule(new MapCallbackTask(), addressDelay, addressPeriod);

    }

    @Override
    public void onResume() {
        if(addressTimer != null)
            addressTimer.cancel();
        // A cancelled java.util.Timer cannot schedule again, so every restart creates a fresh
        // Timer.
        addressTimer = new Timer();
        addressTimer.schedule(new MapCallbackTask(), addressDelay, addressPeriod);
        if(refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new SearchTask(), refreshDelay, refreshPeriod);
        activityManager.dispatchResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if(addressTimer != null)
            addressTimer.cancel();
        if(refreshTimer != null)
            refreshTimer.cancel();
        // isFinishing tells the embedded activity whether the host is going away for good or only
        // pausing.
        activityManager.dispatchPause(getActivity().isFinishing());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(addressTimer != null)
            addressTimer.cancel();
        if(refreshTimer != null)
            refreshTimer.cancel();
        activityManager.dispatchDestroy(getActivity().isFinishing());
        super.onDestroy();
    }

    public String toString() {
        return tag;
    }

    /*
     * mapCallback
     *
     * Callback to process the current location from mapActivity and use
     * it for the vehicle search.
     */
    private MyMapActivity.AddressCallback mapCallback = new MyMapActivity.AddressCallback() {
        @Override
        public void onAddressResolved(Location2 aloc, String addr, Coordinate selection) {
            // The address text is also kept in the static lastLocation, which is shared by every
            // instance of this class.
            messageView.setText(addr);
            FindCarFragment.this.lastLocation = addr;
            // assign the resolved location to our location field
            location.setLatitude(selection.getLatitude());
            location.setLongitude(selection.getLongitude());
            // Runs once. Later addresses only update location, which the running SearchTask reads
            // on its next tick.
            if(firstUpdate) {
                // initialize timer
                if(refreshTimer != null)
                    refreshTimer.cancel();
                refreshTimer = new Timer();
                refreshTimer.schedule(new SearchTask(), refreshDelay, refreshPeriod);

                // move the map camera to the current location
                mapActivity.moveCameraTo(new LatLng(aloc.getCoordinate().getLatitude(), aloc.getCoordinate().getLongitude()),
                        5002, false);
                firstUpdate = false;
            } // if
        } // onAddressResolved
    };

    /*
     * SearchTask class
     *
     * Timer task that asks the server for vehicles near the current location
     * at a regular interval.
     */
    class SearchTask extends TimerTask {
        @Override
        public void run() {

            // A timer tick can fire after the fragment has been detached, when getActivity()
            // returns null; that tick is skipped.
            if( getActivity( ) != null ) {
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        // check for valid location
                        if (location.getLatitude() == 0.0) {
                            if (mapActivity.lastLocation != null) {
                                location.setLatitude(mapActivity.lastLocation.getLatitude());
                                location.setLongitude(mapActivity.lastLocation.getLongitude());
                            } else {
                                AppUtils.showMessageDialog(getActivity(), "Find A Car", "Your current location could not be determined.", null);
                                bottomMessageView.setText("Your current location could not be determined.\nNo vehicles can be found.");
                                return;
                            }
                        }

                        // create GetVehiclesNearLocationRequest
                        GetVehiclesNearLocationRequest request = new GetVehiclesNearLocationRequest();
                        request.setDeveloperKey("YOUR_DEVELOPER_KEY");
                        request.setSessionToken(sessionToken);
                        request.setLocation(location);
                        request.setVehicleTypeIds("");

                        // execute request
                        progressBar.setVisibility(View.VISIBLE);
                        bottomMessageView.setText("Searching for vehicles near your location...");
                        requestManager.getVehiclesNearLocation(getActivity(), resultCallback, request);
                    } // of run of Runnable

                }); // of runOnUiThread of getActivity()
            } // of if
        } // of SearchTask run method
    } // of SearchTask


    /*
     * MapCallbackTask
     *
     * Timer task that asks the map for the current address.
     */
    class MapCallbackTask extends TimerTask {
        public void run() {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    mapActivity.findCurrentAddress(mapCallback);
                } // of run of Runnable

            }); // of runOnUiThread of getActivity()
        } // of MapCallbackTask run method
    } // of MapCallbackTask


    /*
     * resultCallback
     *
     * Callback to process the vehicles near the location returned from the server
     * and show them on the map.
     */
    private RideApiClient.ResultCallback resultCallback = new RideApiClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {
            // firstResult is cleared after every response, whatever its status, so only the first
            // call to loadVehicleMarkers receives true.
            if (result.getCode() == 999) {
                if (result instanceof VehiclesResult) {
                    VehiclesResult vResult = (VehiclesResult) result;

                    // create message for bottom textview
                    String vehicle2 = "vehicle";
                    // Worked example: 1 vehicle gives "Found 1 vehicle near you.", 3 give "Found 3
                    // vehicles near you.". For 0 the text would read "Found 0 vehicle" but is
                    // replaced just below.
                    if (vResult.getVehicles().size() > 1)
                        vehicle2 = "vehicles";
                    String foundVehicles = "Found "
                            + vResult.getVehicles().size()
                            + " "
                            + vehicle2
                            + " near you.\nTap vehicle to Book Ride.";

                    if (vResult.getVehicles().size() == 0) {
                        foundVehicles = "No vehicles found near you currently.";
                    }

                    mapActivity.loadVehicleMarkers(vResult.getVehicles(),
                            bottomMessageView, foundVehicles, progressBar,
                            firstResult);
                } // if
            } else {
                // Status -1 still redraws the markers from whatever list came back, with the
                // no-vehicles text. Any other status only changes the bottom text and leaves the
                // markers as they were.
                if (result.getCode() == -1) {
                    if (result instanceof VehiclesResult) {
                        VehiclesResult vResult = (VehiclesResult) result;

                        mapActivity.loadVehicleMarkers(vResult.getVehicles(),
                                bottomMessageView,
                                "No vehicles found near you currently.",
                                progressBar, firstResult);
                    }
                } else {
                    bottomMessageView.setText("No vehicles found near you currently.");
                }
            } // else result

            // set first result boolean
            firstResult = false;
        } // of onResult
    }; // of resultCallback

    /**
     * Static, so it outlives any single fragment and holds the last address text resolved by any
     * instance.
     */
    public static String lastLocation = "";
}
