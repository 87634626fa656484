/*
 * Opens Find a car from the signed-in main menu with the device placed at a chosen position, then
 * checks the address line, the vehicle count message and the markers drawn on the map.
 * openFindACar sets the last known GPS location, signs in and follows the menu entry. It also
 * keeps the screen's controller so the @After step can tear the screen down. Markers are found by
 * walking the map fragment's view tree and reading the Marker each marker view carries as its tag,
 * and info windows are opened by clicking those views. mapView is package-visible so other tests
 * can reach the same map.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.MyMapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FindCarFragmentTest extends RideServiceTestCase {

    /** Madison Square Garden in the stand-in's places; vehicle V12 (a Sedan) stands there. */
    private static final double MSG_LAT = 40.7505, MSG_LNG = -73.9934;

    /**
     * Controller of the screen the current test opened; null when the test never reached
     * openFindACar.
     */
    private ActivityController<FindACarActivity> screen;

    /** Closes the screen so that its search timers do not tick into the next test. */
    @After
    public void closeScreen() {
        if (screen != null) {
            // Lifecycle steps in order, from resumed to destroyed.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void showsAddressAndVehiclesNearThePosition() throws Exception {
        final Activity findACar = openFindACar(MSG_LAT, MSG_LNG);
        final TextView count = (TextView) findACar.findViewById(R.id.tvBottomMessage);
        // The count message is filled only once the search answers, so every test waits for its
        // first word before asserting.
        waitFor("the vehicle count", startsWith(count, "Found"));

        assertTrue(((TextView) findACar.findViewById(R.id.tvMessage)).getText().toString().contains("Pennsylvania Plaza"));
        // all five vehicles of the stand-in are within its 15-mile search radius of the garden
        assertEquals("Found 5 vehicles near you.\nTap vehicle to Book Ride.", count.getText().toString());
        // nearest first, labelled with the vehicle class; the provider's FindACarVehicleDisplayMethod 1 shows no number
        assertEquals("[Current location|Current location, Sedan|, Sedan|, SUV|, Van|, Sedan|]", markers().toString());
    }

    @Test
    public void tapOnAVehiclesInfoWindowBooksThatVehicle() throws Exception {
        final Activity findACar = openFindACar(MSG_LAT, MSG_LNG);
        waitFor("the vehicle count", startsWith((TextView) findACar.findViewById(R.id.tvBottomMessage), "Found"));

        View map = mapView();
        ArrayList<View> found = new ArrayList<View>();
        // A marker view carries its title as text. Clicking it opens the marker's info window,
        // which is then found by its content description and clicked in turn.
        map.findViewsWithText(found, "Van", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        found.clear();
        map.findViewsWithText(found, GoogleMap.INFO_WINDOW_DESCRIPTION, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();

        final Application app = RuntimeEnvironment.getApplication();
        // The booking launch is looked up on the application's shadow; peek leaves it queued for
        // the getNextStartedActivity read below.
        waitFor("the booking screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent booking = shadowOf(app).getNextStartedActivity();
        assertEquals(BookRideActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("Van", booking.getStringExtra("vehicleType"));
        assertEquals("", booking.getStringExtra("vehicleNum")); // the provider shows no vehicle numbers
        assertTrue(booking.getStringExtra("addressString").contains("Pennsylvania Plaza"));
    }

    @Test
    public void aVehiclesInfoWindowShowsItsTypeAfterTheCurrentLocationsWindow() throws Exception {
        final Activity findACar = openFindACar(MSG_LAT, MSG_LNG);
        waitFor("the vehicle count", startsWith((TextView) findACar.findViewById(R.id.tvBottomMessage), "Found"));

        View map = mapView();
        // Order matters: the current location's window opens first, and the vehicle's window
        // opened after it must still show its own type line.
        for (String title : new String[] {"Current location", "Van"}) {
            ArrayList<View> found = new ArrayList<View>();
            map.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            tap(found.get(0));
        }
        TextView type = (TextView) map.findViewById(R.id.txtInfoWindowTitle);
        assertTrue(type.isShown());
        assertEquals("Type: Van", type.getText().toString());
    }

    @Test
    public void withoutADevicePositionSearchesAroundTheProvidersDefaultLocation() throws Exception {
        // NaN means no device position: openFindACar then leaves the last known location null.
        final Activity findACar = openFindACar(Double.NaN, Double.NaN);
        final TextView count = (TextView) findACar.findViewById(R.id.tvBottomMessage);
        waitFor("the vehicle count", startsWith(count, "Found"));

        // the stand-in's provider default location is the Empire State Building, 350 5th Avenue
        assertTrue(((TextView) findACar.findViewById(R.id.tvMessage)).getText().toString().contains("5th Avenue"));
        assertEquals("Found 5 vehicles near you.\nTap vehicle to Book Ride.", count.getText().toString());
    }

    @Test
    public void farFromAllVehiclesNoneIsFound() throws Exception {
        // Boston: over 15 miles from every vehicle of the stand-in
        final Activity findACar = openFindACar(42.3601, -71.0589);
        final TextView count = (TextView) findACar.findViewById(R.id.tvBottomMessage);
        waitFor("the vehicle count", startsWith(count, "No vehicles"));

        assertEquals("No vehicles found near you currently.", count.getText().toString());
        // The marker string is the assertion message, so a failure names the marker that is not
        // the current location.
        for (String marker : markers()) {
            assertTrue(marker, marker.startsWith("Current location"));
        }
    }

    /** Signs in, puts the device at the position (none for NaN) and opens Find a car from the main menu. */
    private Activity openFindACar(double lat, double lng) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the screen is built, so it can read the
        // device position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = null;
        // Only lat is checked for NaN, so lng is set as given whenever lat is a real number.
        if (!Double.isNaN(lat)) {
            here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(lat);
            here.setLongitude(lng);
            here.setTime(System.currentTimeMillis());
        }
        // With here null, the GPS provider has no last known fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, signIn("demo@example.com", "demo1234"))
                .setup().get();
        // The entry is chosen by title, so its position in the menu does not matter; the screen it
        // starts is read from the menu's shadow.
        menu.openMenuItem(menuIndex("Find A Car"));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        screen = Robolectric.buildActivity(FindACarActivity.class, intent);
        return screen.setup().get();
    }

    private static int menuIndex(String title) {
        // Linear search where the first exact title match wins; a missing entry fails the test
        // with the title in the message.
        for (int i = 0; i < MainMenuFragment.menuItems.size(); i++) {
            if (MainMenuFragment.menuItems.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static Callable<Boolean> startsWith(final TextView view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The text is read on each call, so waitFor sees it as it changes.
                return view.getText().toString().startsWith(text);
            }
        };
    }

    static View mapView() {
        // The map is reached through MyMapActivity.getInstance(), so this is the view of whichever
        // map screen that call returns.
        return MyMapActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.map_google).getView();
    }

    /** The markers shown on the map, as "title|snippet". */
    private static List<String> markers() {
        List<String> shown = new ArrayList<String>();
        collect(mapView(), shown);
        return shown;
    }

    private static void collect(View view, List<String> shown) {
        // Pre-order, depth-first walk: a view's own marker is added before its children's, so the
        // list follows view-tree order. A null snippet is written as "null" by the concatenation.
        if (view.getTag() instanceof Marker) {
            Marker marker = (Marker) view.getTag();
            shown.add(marker.getTitle() + "|" + marker.getSnippet());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), shown);
            }
        }
    }
}
