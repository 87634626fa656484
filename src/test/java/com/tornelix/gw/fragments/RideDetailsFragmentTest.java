/*
 * Exercises the ride details screen against the ride service: viewing a completed ride, mailing
 * its receipt, changing and cancelling a freshly booked one, refusing bad edits and opening the
 * driver map. Shared helpers book a ride through RideApiClient, open RideDetailsActivity with the
 * extras the rides list sends, wait for an alert dialog with given text and walk through
 * cancellation. ReviewRideFragmentTest reuses openDetails, COMPLETED_RIDE and waitForDialog. Each
 * test signs in first, and bookRide takes the session token from shared preferences.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.model.AddressResultResponse;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.RideBookingDetails;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;

/** Ride details: view, change, cancel, e-mail the receipt, open Locate my driver. */
@RunWith(RobolectricTestRunner.class)
public class RideDetailsFragmentTest extends RideServiceTestCase {

    /** The demo user's past rides, numbered by the stand-in at its start. */
    static final String COMPLETED_RIDE = "R1001";

    /**
     * Reads SESSION_TOKEN from the private PREFS_FILE preferences, which belong to the app
     * whatever activity is passed in.
     */
    private static String sessionToken(Activity a) {
        return a.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE).getString("SESSION_TOKEN", "");
    }

    /**
     * Builds an address in New York from the given landmark, number, street and coordinate, with
     * address type 0. The same helper supplies the pickup, the drop-off and the changed drop-off.
     */
    private static Location2 place(String name, String number, String street, double lat, double lng) {
        Location2 l = AppUtils.createEmptyAddress();
        l.setAddressType(0);
        l.setLandmarkName(name);
        l.setBuildingNumber(number);
        l.setStreet(street);
        l.setCity("New York");
        l.setState("NY");
        l.setCountryCode("US");
        Coordinate c = new Coordinate();
        c.setLatitude(lat);
        c.setLongitude(lng);
        l.setCoordinate(c);
        return l;
    }

    /** Books a sedan ride three days ahead through the app's RideApiClient; returns its number. */
    public static String bookRide() throws Exception {
        // A bare Activity is enough here: it only gives RideApiClient a context and gives access
        // to the preferences that hold the session token.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RideBookingDetails d = new RideBookingDetails();
        Calendar pickup = Calendar.getInstance();
        // The pickup is three days ahead, so booking on a Monday gives Thursday. The ride is then
        // still in the future when the later tests open it for editing.
        pickup.add(Calendar.DAY_OF_YEAR, 3);
        d.setPickupDate(pickup.getTime());
        d.setVehicleTypeId("SEDAN");
        d.setPickupLocation(place("Empire State Building", "350", "5th Avenue", 40.7484, -73.9857));
        d.setDropoffLocation(place("Times Square", "1560", "Broadway", 40.7580, -73.9855));
        d.setPassengerCount(1);
        d.setPaymentMethodType(2);
        d.setFirstName("Ann");
        d.setLastName("Cole");
        d.setGeneralNotes("");
        d.setBookerType(2);
        d.setLinkedProfileId("");
        d.setPreferredVehicleNo("");
        BookRideRequest req = new BookRideRequest();
        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(sessionToken(a));
        req.setBookingDetails(d);
        // The callback stores the reply in this one-element array, because the anonymous class can
        // only use effectively final locals. The wait below polls the array.
        final ApiResponse[] reply = new ApiResponse[1];
        RideApiClient.getInstance().bookRide(a, new RideApiClient.ResultCallback() {
            public void onResult(ApiResponse r) {
                reply[0] = r;
            }
        }, req);
        waitFor("the booking", () -> reply[0] != null);
        // Any code other than 999 fails the test here, before the reply is cast to
        // AddressResultResponse to read the reservation number.
        assertEquals(999, reply[0].getCode());
        return ((AddressResultResponse) reply[0]).getProviderResNo();
    }

    /** Opens the details of a ride the way the rides list does and waits for them to load. */
    public static RideDetailsActivity openDetails(final String resNo) throws Exception {
        Intent intent = new Intent().putExtra("RES_NO", resNo).putExtra("USER_EMAIL", "demo@example.com");
        final RideDetailsActivity d = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup().get();
        // The wait ends when the title contains resNo, which the screen shows once the ride is
        // loaded. settle runs after that, before the views are handed back.
        waitFor("the ride details", () -> d.getTitle().toString().contains(resNo));
        settle();
        return d;
    }

    /**
     * Polls the latest alert dialog until it is showing and its message contains text, then
     * returns it so callers can press its buttons. A matching dialog that is still open from
     * earlier also satisfies the wait. A null message is turned into the text null by
     * String.valueOf.
     */
    static AlertDialog waitForDialog(final String text) throws Exception {
        waitFor("a dialog saying " + text, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
                return dlg != null && dlg.isShowing() && String.valueOf(shadowOf(dlg).getMessage()).contains(text);
            }
        });
        // The dialog is read again after the wait, since the Callable returns only a Boolean.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void viewsAFinishedRide() throws Exception {
        signIn("demo@example.com", "demo1234");
        RideDetailsActivity d = openDetails(COMPLETED_RIDE);
        assertEquals("View Ride# " + COMPLETED_RIDE, d.getTitle().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.svViewRideInfo).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnReceipt).getVisibility());
        // For a finished ride the cancel button is GONE, not merely disabled.
        assertEquals(View.GONE, d.findViewById(R.id.btnCancelRide).getVisibility());
    }

    @Test
    public void emailsTheReceipt() throws Exception {
        signIn("demo@example.com", "demo1234");
        RideDetailsActivity d = openDetails(COMPLETED_RIDE);
        // The receipt button asks for confirmation first. The test only checks that this dialog
        // appears and never presses it.
        tap(d.findViewById(R.id.btnReceipt));
        waitForDialog(d.getString(R.string.send_receipt_to_email));
    }

    @Test
    public void changesARide() throws Exception {
        signIn("demo@example.com", "demo1234");
        // A new booking is used because the completed ride opens read-only, while this one opens
        // with the Edit Ride title.
        String resNo = bookRide();
        RideDetailsActivity d = openDetails(resNo);
        assertEquals("Edit Ride #" + resNo, d.getTitle().toString());
        // booked for Self: the booker list shows Self, New Passenger and then the linked profile
        assertEquals(0, ((Spinner) d.findViewById(R.id.spinnerBookerProfileEdit)).getSelectedItemPosition());
        tap(d.findViewById(R.id.llDropoffLocationEdit));
        // Tapping the drop-off row starts an activity for a result with request code 1002. The
        // result below passes back the *_ON_MAP extras and the COORDINATE that the screen reads.
        IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(1002, pick.requestCode);
        Location2 gct = place("Grand Central Terminal", "89", "East 42nd Street", 40.7527, -73.9772);
        shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("TYPE_ADDRESS_ON_MAP", 0)
                .putExtra("LANDMARK_NAME_ON_MAP", gct.getLandmarkName()).putExtra("STREET_ON_MAP", gct.getStreet())
                .putExtra("BUILDING_NUMBER_ON_MAP", gct.getBuildingNumber()).putExtra("CITY_ON_MAP", gct.getCity())
                .putExtra("STATE_ON_MAP", gct.getState()).putExtra("POSTAL_CODE_ON_MAP", "10017")
                .putExtra("COORDINATE", gct.getCoordinate()));
        // The vehicle-type row also starts an activity for a result. Only VEHICLE_ID is sent back,
        // and the reopened screen must show SUV.
        tap(d.findViewById(R.id.llVehicleTypeEdit));
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("VEHICLE_ID", "SUV"));
        ((EditText) d.findViewById(R.id.etGeneralNotesEdit)).setText("Two bags");
        ((EditText) d.findViewById(R.id.etNumberOfPassengersData)).setText("3");
        // Save sends the change. On success the screen shows the saved dialog, sets RESULT_OK and
        // finishes.
        shadowOf(d).clickMenuItem(R.id.menu_save);
        waitForDialog(d.getString(R.string.changes_of_ride_are_saved));
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());

        // Reopening loads the ride again, so the checks below show that the change was stored and
        // not just shown on the old screen.
        RideDetailsActivity again = openDetails(resNo);
        assertEquals("Two bags", ((EditText) again.findViewById(R.id.etGeneralNotesEdit)).getText().toString());
        assertEquals("3", ((EditText) again.findViewById(R.id.etNumberOfPassengersData)).getText().toString());
        assertEquals("SUV", ((TextView) again.findViewById(R.id.tvVehicleTypesEdit)).getText().toString());
        // Only the number and street are checked, whatever else the screen adds around them in the
        // drop-off text.
        assertTrue(((TextView) again.findViewById(R.id.tvDropoffLocationEdit)).getText().toString().contains("89 East 42nd Street"));
    }

    @Test
    public void changeWithAnEmptyFieldIsRefused() throws Exception {
        signIn("demo@example.com", "demo1234");
        String resNo = bookRide();
        RideDetailsActivity d = openDetails(resNo);
        ((EditText) d.findViewById(R.id.etUserFirstNameEdit)).setText("");
        // Clearing the first name must bring up its prompt and keep the screen open.
        shadowOf(d).clickMenuItem(R.id.menu_save);
        waitForDialog(d.getString(R.string.enter_first_name));
        assertFalse(d.isFinishing());

        ((EditText) d.findViewById(R.id.etUserFirstNameEdit)).setText("Ann");
        ((EditText) d.findViewById(R.id.etNumberOfPassengersData)).setText("");
        // The first name is restored first so that only the empty passenger count is refused, with
        // the 0 to 99 range message.
        shadowOf(d).clickMenuItem(R.id.menu_save);
        waitForDialog("Passengers must be from 0 to 99.");
        assertFalse(d.isFinishing());
        // A freshly opened screen still shows the booked count of 1, so the refused save changed
        // nothing on the service.
        assertEquals("1", ((EditText) openDetails(resNo).findViewById(R.id.etNumberOfPassengersData)).getText().toString());
    }

    @Test
    public void cancelsARideAfterConfirmation() throws Exception {
        signIn("demo@example.com", "demo1234");
        RideDetailsActivity d = openDetails(bookRide());
        assertTrue(d.getTitle().toString().startsWith("Edit Ride #"));
        cancel(d);
        // The details screen reports RESULT_OK after a cancellation, as it does after a saved
        // change.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    /** Cancels the ride on its details screen: Cancel Ride, yes, then OK on the confirmation. */
    public static void cancel(RideDetailsActivity d) throws Exception {
        // Two dialogs follow each other: the question, answered with the positive button, and then
        // a confirmation whose message contains Cancel Confirmation#. The wait for the screen to
        // close comes only after OK on the second.
        tap(d.findViewById(R.id.btnCancelRide));
        waitForDialog(d.getString(R.string.ask_cancel_the_ride)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("Cancel Confirmation#").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", d::isFinishing);
    }

    @Test
    public void cancelRefusedByTheServiceShowsItsMessage() throws Exception {
        signIn("demo@example.com", "demo1234");
        final String resNo = bookRide();
        RideDetailsActivity d = openDetails(resNo);
        // the ride gets cancelled elsewhere while the screen is open
        CancelRideRequest req = new CancelRideRequest();
        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(sessionToken(d));
        req.setReservationNumber(resNo);
        // A one-element array lets the anonymous callback set the flag. Only the arrival of the
        // reply is waited for, not its code.
        final boolean[] done = new boolean[1];
        RideApiClient.getInstance().cancelRide(d, new RideApiClient.ResultCallback() {
            public void onResult(ApiResponse r) {
                done[0] = true;
            }
        }, req);
        waitFor("the first cancellation", () -> done[0]);

        tap(d.findViewById(R.id.btnCancelRide));
        waitForDialog(d.getString(R.string.ask_cancel_the_ride)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second cancellation is refused by the service. Its message is shown and the screen
        // stays open.
        waitForDialog("This ride can no longer be cancelled.");
        assertFalse(d.isFinishing());
    }

    @Test
    public void opensLocateMyDriver() throws Exception {
        signIn("demo@example.com", "demo1234");
        final String resNo = bookRide();
        RideDetailsActivity d = openDetails(resNo);
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnLocateMyDriver).getVisibility());
        tap(d.findViewById(R.id.btnLocateMyDriver));
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(LocateMyDriverOnMapActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries the same RES_NO and is only inspected; the map screen itself is never
        // built.
        assertEquals(resNo, next.getStringExtra("RES_NO"));
    }
}
