/*
 * Checks the airport and airline picker against the rides service. Before each test the phone is
 * placed at a location and the main menu is opened, which loads the airports, airlines and meet
 * points into `AppUtils` and `RideCache`. `open` builds the picker with its type and preset code.
 * Each test reads the list rows, taps rows or Done, and checks the result intent the picker
 * returns, including the bundled airlines used when the service sends none.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideCache;

@RunWith(RobolectricTestRunner.class)
public class AirportsAirlinesFragmentTest extends RideServiceTestCase {

    /** Signs in from LaGuardia and opens the main menu, which loads the airport, airline and meet-point lists. */
    @Before
    public void signInAtLaGuardia() throws Exception {
        openMainMenuAt(40.7769, -73.8740);
    }

    /** Where the phone's last location fix puts it. */
    static void placePhoneAt(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted before the fix is set. Without it the app cannot read the
        // location it sorts the airports by.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Only the GPS provider gets a last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Also used by other tests. The airports are cleared first so the wait below sees this load,
     * not one left over from an earlier test. It then waits for three airports in both lists,
     * three meet points and a load state of 1.
     */
    static void openMainMenuAt(double lat, double lng) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        placePhoneAt(lat, lng);
        Intent menu = signIn("demo@example.com", "demo1234");
        AppUtils.airports.clear();
        Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
        waitFor("the lists", () -> AppUtils.airports.size() == 3 && AppUtils.allAirports.size() == 3
                && RideCache.getInstance(app).getMeetPoints().size() == 3 && RideCache.getInstance(app).getLoadState() == 1);
    }

    /**
     * `what` is 2100 for airports and 2101 for airlines in these tests. Only 2100 puts the preset
     * under the airport key; any other value uses the airline key.
     */
    private static AirportsAirlinesActivity open(int what, String code) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AirportsAirlinesActivity.class);
        i.putExtra("TYPE_AIRPORTS_OR_AIRLINES", what);
        i.putExtra("TYPE_MAP", 1100);
        i.putExtra(what == 2100 ? "AIRPORT_CODE_ON_MAP" : "AIRLINE_CODE_ON_MAP", code);
        return Robolectric.buildActivity(AirportsAirlinesActivity.class, i).setup().get();
    }

    /**
     * Casts the row to `Airport`, so it only works while the list shows airports.
     */
    private static String airportAt(Activity a, int row) {
        return ((Airport) ((ListView) a.findViewById(R.id.lvAirportAirlines)).getAdapter().getItem(row)).getCode();
    }

    private static void tapRow(Activity a, int row) {
        ListView lv = a.findViewById(R.id.lvAirportAirlines);
        // The tapped row's view is built from the adapter, and it passes the row as both the
        // position and the id.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
    }

    @Test
    public void airportsFromTheServiceNearestFirstThenByName() {
        AirportsAirlinesActivity a = open(2100, "");
        // The phone is at LaGuardia, so LGA is nearest and comes first and EWR comes last. After
        // tapping by-city the list is in name order, with JFK before LGA.
        assertEquals("LGA", airportAt(a, 0));
        assertEquals("EWR", airportAt(a, 2));
        tap(a.findViewById(R.id.btnByCity));
        assertEquals("JFK", airportAt(a, 0));
        assertEquals("LGA", airportAt(a, 1));
        // After the reorder, row 2 is Newark. Tapping it returns the airport's name and code with
        // `RESULT_OK`.
        tapRow(a, 2);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("Newark Liberty International Airport", r.getStringExtra("AIRPORT_NAME_ON_MAP"));
        assertEquals("EWR", r.getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void airlinesFromTheServiceSortedByName() {
        AirportsAirlinesActivity a = open(2101, "");
        ListView lv = a.findViewById(R.id.lvAirportAirlines);
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("American Airlines", ((Airline) lv.getAdapter().getItem(0)).getName());
        assertEquals("United Airlines", ((Airline) lv.getAdapter().getItem(3)).getName());
        tapRow(a, 1);
        // Row 1 of the four airlines sorted by name is Delta, returned as "DL".
        assertEquals("DL", shadowOf(a).getResultIntent().getStringExtra("AIRLINE_CODE_ON_MAP"));
    }

    @Test
    public void bundledAirlinesWhenTheServiceSentNone() {
        // An empty result from the service makes the picker fall back to its ten bundled airlines.
        RideCache.getInstance(RuntimeEnvironment.getApplication()).setAirlines(new AirlinesListResult());
        AirportsAirlinesActivity a = open(2101, "");
        ListView lv = a.findViewById(R.id.lvAirportAirlines);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("Air Canada", ((Airline) lv.getAdapter().getItem(0)).getName());
        ((EditText) a.findViewById(R.id.etSearch)).setText("ba");
        // With "ba" typed, Done returns British Airways without a row being tapped.
        tap(a.findViewById(R.id.btnDone));
        assertEquals("British Airways", shadowOf(a).getResultIntent().getStringExtra("AIRLINE_NAME_ON_MAP"));
    }

    @Test
    public void codeTypedOrUnknownOrMissing() {
        AirportsAirlinesActivity a = open(2100, "");
        // Done with nothing typed shows a dialog asking for a code, and returns nothing.
        tap(a.findViewById(R.id.btnDone));
        assertEquals(a.getString(R.string.enter_airport_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) a.findViewById(R.id.etSearch)).setText("jfk");
        tap(a.findViewById(R.id.btnDone));
        assertEquals("John F. Kennedy International Airport", shadowOf(a).getResultIntent().getStringExtra("AIRPORT_NAME_ON_MAP"));

        AirportsAirlinesActivity b = open(2100, "");
        ((EditText) b.findViewById(R.id.etSearch)).setText("ZZZ");
        // An unknown code is still returned as typed, with an empty name.
        tap(b.findViewById(R.id.btnDone));
        assertEquals("ZZZ", shadowOf(b).getResultIntent().getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals("", shadowOf(b).getResultIntent().getStringExtra("AIRPORT_NAME_ON_MAP"));
    }
}
