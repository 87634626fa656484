/*
 * Tests the driver-tracking screen opened either from the main menu or as the ride details screen
 * opens it, with the reservation number as the RES_NO extra. Rides are booked first through the
 * app's RideApiClient with the stored session token. The screen is then opened, and the tests wait
 * for its map markers or its no-active-ride panel and message. Markers are read from the map
 * fragment's view tree, where each marker view carries its Marker as tag, and a refresh shows up
 * as the driver marker becoming a different object. Every controller goes into opened so the
 * @After step destroys it and its timers stop.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.model.AddressResultResponse;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.RideBookingDetails;
import com.tornelix.gw.util.RideApiClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocateMyDriverOnMapFragmentTest extends RideServiceTestCase {

    /**
     * Filled by open and by tests that build a controller themselves; nothing is ever removed, so
     * every screen a test opened is torn down after it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Closes the screens so that their refresh timers do not tick into the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // Each screen is paused, stopped and destroyed, in lifecycle order.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void fromTheMainMenuShowsTheActiveRidesPickupDropoffAndDriver() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, signIn("demo@example.com", "demo1234"))
                .setup().get();
        // The booking reads the session token from preferences, so it comes after signIn.
        String resNo = bookRideToGrandCentralIn90Minutes();
        menu.openMenuItem(menuIndex("Locate My Driver"));
        Activity screen = open(shadowOf(menu).getNextStartedActivity());
        // The assertions run only once the driver marker is on the map.
        waitFor("the markers", markerShown("Driver's Location"));

        assertTrue(text(screen, R.id.tvValueResNo).startsWith(resNo));
        assertEquals("V14", text(screen, R.id.tvValueVehicleNo)); // the sedan nearest to the pickup, at Times Square
        assertEquals("Carla (D8, Diaz)", text(screen, R.id.tvValueDriverNo)); // name with the driver number
        assertTrue(markers().contains("Pickup|89 East 42nd Street, New York"));
        assertTrue(markers().contains("Dropoff|350 5th Avenue, New York"));
        // still at Times Square, 0.57 mi from the pickup, more than an hour before it
        assertTrue(markers().toString(), markers().contains("Driver's Location|About 0.6 mi from Pick-Up"));
        // No message dialog may be showing at the end, not even an error.
        assertNull(messageShown());
    }

    @Test
    public void fromRideDetailsFollowsTheDriverOnTheRefreshTimer() throws Exception {
        signIn("demo@example.com", "demo1234");
        String resNo = bookRideToGrandCentralIn90Minutes();
        Activity screen = openFromRideDetails(resNo);
        waitFor("the markers", markerShown("Driver's Location"));
        assertTrue(text(screen, R.id.tvValueResNo).startsWith(resNo));
        // Kept by reference: a refresh replaces the marker, so identity tells the new one from the
        // old.
        final Marker first = driverMarker();

        // the stand-in asks for a refresh every 30 seconds
        Thread.sleep(28000);
        waitFor("the refreshed driver marker", new Callable<Boolean>() {
            public Boolean call() {
                Marker now = driverMarker();
                return now != null && now != first;
            }
        });
        assertTrue(driverMarker().getSnippet().startsWith("About "));
        assertNull(messageShown());
    }

    @Test
    public void withoutAnActiveRideSaysSo() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, signIn("demo@example.com", "demo1234"))
                .setup().get();
        menu.openMenuItem(menuIndex("Locate My Driver"));
        final Activity screen = open(shadowOf(menu).getNextStartedActivity());
        waitFor("the no-ride message", noActiveRideShown(screen));
        // noActiveRideShown has already required the no-rides panel and message; this also
        // requires the reservation and driver panel to be gone.
        assertEquals(View.GONE, screen.findViewById(R.id.rlResDriverInfo).getVisibility());
    }

    @Test
    public void aReservationNoLongerActiveSaysSo() throws Exception {
        signIn("demo@example.com", "demo1234");
        // R1001 is the demo user's completed past ride
        openFromRideDetails("R1001");
        waitFor("the no-ride message", new Callable<Boolean>() {
            public Boolean call() {
                return "No active rides found.".equals(messageShown());
            }
        });
    }

    @Test
    public void anActiveReservationMissingFromTheRideListsSaysNoActiveRide() throws Exception {
        signIn("demo@example.com", "demo1234");
        // 100 days ahead: still active, but past the 90 days for which the screen asks for the ride lists
        Activity screen = openFromRideDetails(bookRideToGrandCentral(100 * 24 * 60));
        waitFor("the no-ride message", noActiveRideShown(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.rlResDriverInfo).getVisibility());
    }

    @Test
    public void rideListArrivingAfterThePhoneTurnedIsLeftToTheNewScreen() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, signIn("demo@example.com", "demo1234"))
                .setup().get();
        menu.openMenuItem(menuIndex("Locate My Driver"));
        ActivityController<LocateMyDriverOnMapActivity> screen = Robolectric.buildActivity(LocateMyDriverOnMapActivity.class,
                shadowOf(menu).getNextStartedActivity());
        opened.add(screen);
        // the phone turns while the screen still waits for its ride list
        screen.create().start().postCreate(null).resume();
        screen.recreate();
        waitFor("the no-ride message", noActiveRideShown(screen.get()));
        // No assertion follows: the test checks that the first screen's late reply is taken
        // without an exception while the new screen shows its message.
        settle(); // the first screen's reply comes in too
    }

    @Test
    public void refreshFromTheMenuKeepsTheReservationOpened() throws Exception {
        signIn("demo@example.com", "demo1234");
        // Two rides are active and the later one is opened, so a refresh that fell back to the
        // earlier ride would change the shown reservation number.
        bookRideToGrandCentralIn90Minutes();
        String later = bookRideToGrandCentral(120);
        Activity screen = openFromRideDetails(later);
        waitFor("the markers", markerShown("Driver's Location"));
        final Marker first = driverMarker();
        // clickMenuItem sends the refresh item through the activity's own menu handling.
        shadowOf(screen).clickMenuItem(R.id.refresh_menu_button);
        waitFor("the refreshed driver marker", new Callable<Boolean>() {
            public Boolean call() {
                Marker now = driverMarker();
                return now != null && now != first;
            }
        });
        assertTrue(text(screen, R.id.tvValueResNo).startsWith(later));
    }

    /** Books, through the app's client, a Sedan from Grand Central to the Empire State Building 90 minutes ahead (the provider's notice is 60). */
    private static String bookRideToGrandCentralIn90Minutes() throws Exception {
        return bookRideToGrandCentral(90);
    }

    /** Books the same ride as bookRideToGrandCentralIn90Minutes, the given minutes ahead. */
    private static String bookRideToGrandCentral(long minutesAhead) throws Exception {
        RideBookingDetails details = new RideBookingDetails();
        // minutesAhead is long, so the product stays in long arithmetic; 90 minutes gives
        // 5,400,000 ms.
        details.setPickupDate(new Date(System.currentTimeMillis() + minutesAhead * 60000L));
        details.setVehicleTypeId("SEDAN");
        details.setPickupLocation(place("89", "East 42nd Street", 40.7527, -73.9772));
        details.setDropoffLocation(place("350", "5th Avenue", 40.7484, -73.9857));
        details.setPassengerCount(1);
        BookRideRequest request = new BookRideRequest();
        request.setApiKey("YOUR_API_KEY");
        Application app = RuntimeEnvironment.getApplication();
        // An empty token is sent when no sign-in has stored one.
        request.setSessionToken(app.getSharedPreferences("PREFS_FILE", 0).getString("SESSION_TOKEN", ""));
        request.setBookingDetails(details);
        // A one-element array lets the anonymous callback store the answer, since a captured local
        // cannot be reassigned.
        final ApiResponse[] booked = new ApiResponse[1];
        RideApiClient.getInstance().bookRide(app, new RideApiClient.ResultCallback() {
            public void onResult(ApiResponse result) {
                booked[0] = result;
            }
        }, request);
        waitFor("the booking", new Callable<Boolean>() {
            public Boolean call() {
                return booked[0] != null;
            }
        });
        // The code must equal 999 before the answer is cast to AddressResultResponse for its
        // provider reservation number.
        assertEquals(999, booked[0].getCode());
        return ((AddressResultResponse) booked[0]).getProviderResNo();
    }

    private static Location2 place(String number, String street, double lat, double lng) {
        Location2 location = new Location2();
        location.setBuildingNumber(number);
        location.setStreet(street);
        // City, state and country are fixed; only number, street and coordinate vary between
        // places.
        location.setCity("New York");
        location.setState("NY");
        location.setCountryCode("US");
        Coordinate coordinate = new Coordinate();
        coordinate.setLatitude(lat);
        coordinate.setLongitude(lng);
        location.setCoordinate(coordinate);
        return location;
    }

    /** Opens the screen the way the ride details screen does, with the reservation under RES_NO. */
    private Activity openFromRideDetails(String resNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocateMyDriverOnMapActivity.class);
        intent.putExtra("RES_NO", resNo);
        return open(intent);
    }

    private Activity open(Intent intent) {
        ActivityController<LocateMyDriverOnMapActivity> screen = Robolectric.buildActivity(LocateMyDriverOnMapActivity.class, intent);
        opened.add(screen);
        return screen.setup().get();
    }

    private static Callable<Boolean> noActiveRideShown(final Activity screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold at once: the no-rides panel visible and a message dialog with
                // exactly this text.
                return screen.findViewById(R.id.rlNoActiveRides).getVisibility() == View.VISIBLE
                        && "No active rides found.".equals(messageShown());
            }
        };
    }

    /** The message of the latest message dialog (progress dialogs aside). */
    private static String messageShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog is also an AlertDialog and is skipped here; a dialog with no message
        // reads as "null".
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static int menuIndex(String title) {
        for (int i = 0; i < MainMenuFragment.menuItems.size(); i++) {
            if (MainMenuFragment.menuItems.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> markerShown(final String title) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (String marker : markers()) {
                    // The separator is part of the prefix, so a longer title that starts the same
                    // way does not match.
                    if (marker.startsWith(title + "|")) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static Marker driverMarker() {
        // Returns the first marker with this title, or null while none is on the map.
        for (Marker marker : markerObjects()) {
            if ("Driver's Location".equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** The markers shown on the map, as "title|snippet". */
    private static List<String> markers() {
        List<String> shown = new ArrayList<String>();
        for (Marker marker : markerObjects()) {
            shown.add(marker.getTitle() + "|" + marker.getSnippet());
        }
        return shown;
    }

    private static List<Marker> markerObjects() {
        List<Marker> shown = new ArrayList<Marker>();
        collect(MyMapActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.map_google).getView(), shown);
        return shown;
    }

    private static void collect(View view, List<Marker> shown) {
        // Pre-order, depth-first walk of the map's view tree; each marker view carries its Marker
        // as tag.
        if (view.getTag() instanceof Marker) {
            shown.add((Marker) view.getTag());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), shown);
            }
        }
    }
}
