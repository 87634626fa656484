/*
 * Drives the rates screen the way a signed-in user would and checks the fares it shows against
 * values worked out in the test itself. openFromMenu signs in, opens the screen from the main menu
 * with GPS enabled, and returns it. choose answers each picker with a prepared address Intent.
 * miles, round and total rebuild the expected fare, and waitForText polls until tvRate shows
 * exactly that text. latestDialog waits past progress dialogs for the first real message dialog,
 * which the validation and service-error tests read.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.util.RideCache;

@RunWith(RobolectricTestRunner.class)
public class MyRateLookupFragmentTest extends RideServiceTestCase {

    /** Signs in as the demo user and opens the main menu entry with this title (location services on). */
    static Activity openFromMenu(String title, Class<? extends Activity> screen) throws Exception {
        // The menu is built from the sign-in intent and settled before menuItems is read, because
        // the search below relies on those items being loaded.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, signIn("demo@example.com", "demo1234")).setup().get();
        settle();
        // Every item with a matching title is opened, not only the first. Only the next started
        // activity is checked afterwards, so a title must be unique for the assertion to mean
        // anything.
        for (int i = 0; i < MainMenuFragment.menuItems.size(); i++) {
            if (MainMenuFragment.menuItems.get(i).getTitle().equals(title)) {
                menu.openMenuItem(i);
            }
        }
        // The started intent is reused to build the screen, so any extras the menu put on it reach
        // the screen's setup.
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched on after the menu has run but before the screen is built, so the
        // screen's own setup already sees location services on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity activity = Robolectric.buildActivity(screen, opened).setup().get();
        settle();
        return activity;
    }

    /**
     * Taps a row and answers the screen it opens with the extras PickupDropoffFragment puts; then
     * lets the quote this starts answer, so that quotes never overtake each other.
     */
    static void choose(Activity screen, int row, Intent picked) throws Exception {
        tap(screen.findViewById(row));
        // The result is delivered against the exact intent the tap started, so the screen can
        // match it to its own request.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
        settle();
    }

    static Intent address(String landmark, String building, String street, String postalCode) {
        // Every extra listed is set, with type 0 for a plain address and empty strings for the
        // airport and flight fields, so none is absent when the screen reads the result.
        return new Intent().putExtra("TYPE_ADDRESS_ON_MAP", 0).putExtra("LANDMARK_NAME_ON_MAP", landmark)
                .putExtra("BUILDING_NUMBER_ON_MAP", building).putExtra("STREET_ON_MAP", street)
                .putExtra("CITY_ON_MAP", "New York").putExtra("STATE_ON_MAP", "NY").putExtra("POSTAL_CODE_ON_MAP", postalCode)
                .putExtra("AIRPORT_NAME_ON_MAP", "").putExtra("AIRPORT_CODE_ON_MAP", "").putExtra("AIRLINE_CODE_ON_MAP", "")
                .putExtra("AIRLINE_NAME_ON_MAP", "").putExtra("FLIGHT_NUMBER_ON_MAP", "").putExtra("NOTES", "");
    }

    /**
     * These Intent objects are shared by all tests. Stops add STOP_ID to a fresh address(...)
     * rather than to these constants, so the constants never carry a stop id.
     */
    static final Intent EMPIRE_STATE = address("Empire State Building", "350", "5th Avenue", "10118");
    static final Intent TIMES_SQUARE = address("Times Square", "1560", "Broadway", "10036");

    /** The stand-in's straight-line miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        // Haversine distance: a is the squared half-chord, and 3958.8 is the Earth's radius in
        // miles. One degree of latitude gives 2 × 3958.8 × π/360, or about 69.09 miles.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    static double round(double v) {
        // Rounds half up to cents. For example, 18.859375 becomes 1885.9375, then 1886, then
        // 18.86.
        return Math.round(v * 100) / 100.0;
    }

    /** Total shown for a fare of the rate table's SEDAN or SUV row (no airport): + 8.875% tax + 20% gratuity. */
    static String total(double fare) {
        // Tax and gratuity are each rounded to cents before summing. A fare of 212.50 gives tax
        // 18.86 and gratuity 42.50, shown as "$273.86". Locale.US keeps the decimal separator a
        // dot.
        fare = round(fare);
        return String.format(Locale.US, "$%.2f", round(fare + round(fare * 8.875 / 100) + round(fare * 20 / 100)));
    }

    static void waitForText(final TextView view, final String text) throws Exception {
        // The quoted text is only the description for waitFor. The check compares the whole text
        // exactly, so a differently formatted amount never matches.
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        });
    }

    /** The dialog showing now, once the calls it waits for have answered. */
    static AlertDialog latestDialog() throws Exception {
        waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Progress dialogs are skipped because they show while calls are still
                // outstanding. Waiting past them yields the answering dialog.
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
            }
        });
        // Read again after the wait, this returns the dialog the check just found showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestDialogMessage() throws Exception {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    @Test
    public void pointToPointQuoteFollowsTheRateTableAndBookButtonCarriesTheTrip() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        // Sedan is already shown before anything is picked, so a default vehicle type is applied
        // when the screen opens.
        assertEquals("Sedan", ((TextView) rates.findViewById(R.id.tvVehicleTypeData)).getText().toString());
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        choose(rates, R.id.llDropoffLocation, TIMES_SQUARE);
        // STOP_ID 1 marks this pick as the first stop, so the route becomes pickup, then stop,
        // then dropoff.
        choose(rates, R.id.ivAddStop, address("Grand Central Terminal", "89", "East 42nd Street", "10017").putExtra("STOP_ID", 1));

        // Empire State Building -> stop at Grand Central -> Times Square
        double trip = miles(40.7484, -73.9857, 40.7527, -73.9772) + miles(40.7527, -73.9772, 40.7580, -73.9855);
        // The expected fare is 35.00 plus 3.50 per mile over both legs through the stop. It is
        // matched exactly, so a quote that ignored the stop would never match.
        waitForText((TextView) rates.findViewById(R.id.tvRate), total(35.00 + 3.50 * trip));

        tap(rates.findViewById(R.id.btnBookRide));
        Intent book = shadowOf(rates).getNextStartedActivity();
        assertEquals(BookRideActivity.class.getName(), book.getComponent().getClassName());
        // The booking intent carries pickup and dropoff as serializable Location2 extras. Only
        // their postal codes are compared here.
        assertEquals("10118", ((Location2) book.getSerializableExtra("pickupLocation")).getPostalCode());
        assertEquals("10036", ((Location2) book.getSerializableExtra("dropoffLocation")).getPostalCode());
        Activity form = Robolectric.buildActivity(BookRideActivity.class, book).setup().get();
        // The booking form must render exactly the location text the rates screen showed.
        assertEquals(((TextView) rates.findViewById(R.id.tvPickupLocationData)).getText().toString(),
                ((TextView) form.findViewById(R.id.tvPickupLocation)).getText().toString());
        assertEquals(((TextView) rates.findViewById(R.id.tvDropoffLocationData)).getText().toString(),
                ((TextView) form.findViewById(R.id.tvDropoffLocation)).getText().toString());
        assertEquals("Sedan", ((TextView) form.findViewById(R.id.tvVehicleType)).getText().toString());
    }

    @Test
    public void hourlyQuoteChargesTheHoursBookedAtTheVehiclesHourlyRate() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        tap(rates.findViewById(R.id.llVehicleType));
        // The vehicle screen is answered directly with a VEHICLE_ID extra of "SUV", without the
        // settle that choose adds.
        shadowOf(rates).receiveResult(shadowOf(rates).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("VEHICLE_ID", "SUV"));
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        choose(rates, R.id.llDropoffLocation, TIMES_SQUARE);
        tap(rates.findViewById(R.id.btnHourly));
        settle();
        ((EditText) rates.findViewById(R.id.etHourlyHours)).setText("2");
        ((EditText) rates.findViewById(R.id.etHourlyMinutes)).setText("30");
        // In hourly mode the quote is requested from the menu item after the fields are filled in.
        shadowOf(rates).clickMenuItem(R.id.menu_getRate);

        // SUV: 85.00 an hour for 150 minutes (over the 120 minimum), 8.875% tax, 20% gratuity.
        waitForText((TextView) rates.findViewById(R.id.tvRate), total(85.00 * 150 / 60));
        // The minimum stays at 2 hours because 150 booked minutes exceed it.
        assertEquals("2 hours", ((TextView) rates.findViewById(R.id.tvMinimumTime)).getText().toString());
        // The description joins vehicle, duration, and the pickup and dropoff cities, separated by
        // pipes padded with two spaces.
        assertEquals("SUV  |  2 hours 30 mins  |  New York to New York",
                ((TextView) rates.findViewById(R.id.tvRateRideDescription)).getText().toString());
    }

    @Test
    public void hourlyDurationIsCappedAtADayAndEmptiedFieldsCountAsZero() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        choose(rates, R.id.llDropoffLocation, TIMES_SQUARE);
        tap(rates.findViewById(R.id.btnHourly));
        settle();
        EditText hours = (EditText) rates.findViewById(R.id.etHourlyHours);
        EditText minutes = (EditText) rates.findViewById(R.id.etHourlyMinutes);
        TextView rate = (TextView) rates.findViewById(R.id.tvRate);
        hours.setText("25");
        minutes.setText("30");
        shadowOf(rates).clickMenuItem(R.id.menu_getRate);
        // Sedan: 65.00 an hour for the 24 hours the fields are capped at.
        waitForText(rate, total(65.00 * 24));
        // Capping rewrites both fields, so 25 hours 30 minutes becomes 24 and 0. The minutes are
        // cleared so the total never exceeds a day.
        assertEquals("24 0", hours.getText() + " " + minutes.getText());

        hours.setText("0");
        minutes.setText("0");
        shadowOf(rates).clickMenuItem(R.id.menu_getRate);
        // A zero duration is charged at the minimum: 65.00 × 2 = 130.00, plus 11.54 tax and 26.00
        // gratuity, gives "$167.54".
        waitForText(rate, total(65.00 * 2)); // the two-hour minimum
        hours.setText("");
        minutes.setText("");
        // Switching to point-to-point and back re-reads the emptied fields, which come back as
        // "0".
        tap(rates.findViewById(R.id.btnPointToPoint));
        settle();
        tap(rates.findViewById(R.id.btnHourly));
        settle();
        assertEquals("0 0", hours.getText() + " " + minutes.getText());
        // In this zero case the duration part of the description starts with an extra space.
        assertEquals("Sedan  |   0 hours  |  New York to New York",
                ((TextView) rates.findViewById(R.id.tvRateRideDescription)).getText().toString());
    }

    @Test
    public void deletingAStopInItsEditorRenumbersTheOthersAndRequotes() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        choose(rates, R.id.llDropoffLocation, TIMES_SQUARE);
        choose(rates, R.id.ivAddStop, address("Grand Central Terminal", "89", "East 42nd Street", "10017").putExtra("STOP_ID", 1));
        // The second stop is added with STOP_ID 2, so the route has two numbered stops before one
        // is deleted.
        choose(rates, R.id.ivAddStop, address("Rockefeller Center", "45", "Rockefeller Plaza", "10111").putExtra("STOP_ID", 2));

        // Each stop row's view id is its stop number, so id 1 is the first stop's row.
        tap(rates.findViewById(1));
        Activity editor = Robolectric.buildActivity(PickupDropoffLocationActivity.class, shadowOf(rates).getNextStartedActivity()).setup().get();
        settle();
        tap(editor.findViewById(R.id.btnDeleteStop));
        // Confirming the delete and idling the main looper lets the removal reach the rates screen
        // before the fare is awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Empire State Building -> Rockefeller Center, now stop #1 -> Times Square
        double trip = miles(40.7484, -73.9857, 40.7587, -73.9787) + miles(40.7587, -73.9787, 40.7580, -73.9855);
        // The quote is recomputed through the one remaining stop.
        waitForText((TextView) rates.findViewById(R.id.tvRate), total(35.00 + 3.50 * trip));
        // Inside the stop view, child 0 holds the label at index 0 and the address at index 1.
        ViewGroup row = (ViewGroup) ((ViewGroup) rates.findViewById(1)).getChildAt(0);
        assertEquals("Stop #1", ((TextView) row.getChildAt(0)).getText().toString());
        assertTrue(((TextView) row.getChildAt(1)).getText().toString().contains("Rockefeller Plaza"));
        // No row keeps id 2, so the remaining stop was renumbered rather than left with a gap.
        assertNull(rates.findViewById(2));
    }

    @Test
    public void quoteNeedsAVehicleTypeAndADropoff() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        shadowOf(rates).clickMenuItem(R.id.menu_getRate);
        // Without a dropoff, the quote is refused before any request is made.
        assertEquals(rates.getString(R.string.enter_dropoff_location), latestDialogMessage());
        // Dismissing here keeps latestDialog from returning this same dialog for the next check.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A provider without a default vehicle type: nothing is chosen until the user picks one.
        RideCache.getInstance(rates).getAccount().setDefaultVehicleTypeId("");
        // The new screen is built without an intent and takes the account from RideCache,
        // including the cleared default.
        rates = Robolectric.buildActivity(MyRateActivity.class).setup().get();
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        choose(rates, R.id.llDropoffLocation, TIMES_SQUARE);
        shadowOf(rates).clickMenuItem(R.id.menu_getRate);
        // With no vehicle type chosen, the refusal names the vehicle type even though both places
        // are set.
        assertEquals(rates.getString(R.string.enter_vehicle_type), latestDialogMessage());
    }

    @Test
    public void checkThatCannotRunSendsNoQuote() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        // A provider whose reply leaves DefaultVehicleTypeId empty, which the app reads as no value.
        RideCache.getInstance(rates).getAccount().setDefaultVehicleTypeId(null);
        rates = Robolectric.buildActivity(MyRateActivity.class).setup().get();
        choose(rates, R.id.llPickupLocation, EMPIRE_STATE);
        shadowOf(rates).clickMenuItem(R.id.menu_getRate);
        // A null default produces error_get_rate even though no dropoff is set, so this check
        // comes before the dropoff one.
        assertEquals(rates.getString(R.string.error_get_rate), latestDialogMessage());
        settle();
        // After settling, the same message is still the latest, so no later dialog from a quote
        // reply replaced it.
        assertEquals(rates.getString(R.string.error_get_rate), latestDialogMessage());
    }

    @Test
    public void tripTheServiceCannotQuoteShowsItsMessage() throws Exception {
        Activity rates = openFromMenu("Rates", MyRateActivity.class);
        // A pickup with an empty landmark that the service cannot quote.
        choose(rates, R.id.llPickupLocation, address("", "1", "Nowhere Lane", "99999"));
        choose(rates, R.id.llDropoffLocation, TIMES_SQUARE);
        // The quote runs as soon as the dropoff is chosen, without the menu item, and the
        // service's own message is shown.
        assertEquals("No quote is available for this trip. Please call 2125550100.", latestDialogMessage());
        // After a refused quote the rate field stays empty.
        assertEquals("", ((TextView) rates.findViewById(R.id.tvRate)).getText().toString());
    }
}
