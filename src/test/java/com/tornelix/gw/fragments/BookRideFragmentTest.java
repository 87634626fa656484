/*
 * Checks the booking form end to end. `useScreen` opens each sub-screen the form starts, lets the
 * test act on it and passes its result back, and `filledForm` uses it to fill a complete form.
 * `bookAndConfirm` books and reads the reservation number from the confirmation. `details`,
 * `collect` and `answer` then call the service through the app's own client and wait for the first
 * reply, so the tests can compare what was stored with what was entered. Other tests cover the
 * form's checks, the service's refusals, a card typed for the ride, a linked passenger, and the
 * payment choice surviving a rotation.
 */
package com.tornelix.gw.fragments;

import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.EMPIRE_STATE;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.TIMES_SQUARE;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.choose;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.latestDialog;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.latestDialogMessage;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.miles;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.openFromMenu;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.total;
import static com.tornelix.gw.fragments.MyRateLookupFragmentTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.ProviderRideFieldListActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GetRideDetailsRequest;
import com.tornelix.gw.model.GetRidesListRequest;
import com.tornelix.gw.model.PastRidesResponse;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideDetailsResult;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.RideFilter;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

@RunWith(RobolectricTestRunner.class)
public class BookRideFragmentTest extends RideServiceTestCase {

    /** Opens the screen the booking form starts, lets the user act on it, and hands its result back. */
    interface UserAction {
        /**
         * Runs after the screen is set up and before its result code and intent are read.
         */
        void on(Activity screen) throws Exception;
    }

    /**
     * `row` is the view id to tap. The started intent is passed back to `receiveResult` because
     * the form matches the result to that request. Result code and data come from whatever
     * `action` left on the opened screen. Calls nest, as the provider fields screen shows.
     */
    static void useScreen(Activity book, int row, Class<? extends Activity> screen, UserAction action) throws Exception {
        tap(book.findViewById(row));
        Intent started = shadowOf(book).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(screen, started).setup().get();
        action.on(opened);
        shadowOf(book).receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** Picks a pickup time in the form's date and time dialog. */
    static void choosePickupTime(Activity book, Calendar when) {
        tap(book.findViewById(R.id.llPickupDate));
        // The date and time pickers live in the latest alert dialog, so nothing else may open a
        // dialog between the tap and this line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(when.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work the positive button posted has run before the caller reads
        // the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A filled form (SUV, Empire State Building to Times Square, the stored Visa, billing details) for the given pickup time (null: now). */
    static Activity filledForm(Calendar when) throws Exception {
        Activity book = openFromMenu("New Reservation", BookRideActivity.class);
        choose(book, R.id.llPickupLocation, EMPIRE_STATE);
        choose(book, R.id.llDropoffLocation, TIMES_SQUARE);
        useScreen(book, R.id.llVehicleType, VehicleTypeActivity.class, new UserAction() {
            public void on(Activity types) {
                ListView list = (ListView) types.findViewById(android.R.id.list);
                // Row 1 is the SUV, as the first test asserts.
                shadowOf(list).performItemClick(1);
            }
        });
        // With no time given, the form keeps its default pickup time. The refusal test relies on
        // this to get the "60 minutes ahead" message.
        if (when != null) {
            choosePickupTime(book, when);
        }
        ((EditText) book.findViewById(R.id.etPassengers)).setText("2");
        ((EditText) book.findViewById(R.id.etNotes)).setText("Two bags");
        useScreen(book, R.id.llPaymentMethod, PaymentInfoActivity.class, new UserAction() {
            public void on(Activity payment) throws Exception {
                tap(payment.findViewById(R.id.btnMyPaymentMethods));
                shadowOf(latestDialog()).clickOnItem(0); // the stored Visa
                shadowOf(payment).clickMenuItem(R.id.menu_done);
            }
        });
        useScreen(book, R.id.llProviderField, ProviderRideFieldActivity.class, new UserAction() {
            public void on(Activity fields) throws Exception {
                // Rows have their field's order as id and hold caption and value.
                ViewGroup poRow = (ViewGroup) ((ViewGroup) fields.findViewById(1)).getChildAt(0);
                ((EditText) poRow.getChildAt(1)).setText("4521");
                // The field with display order 2 is a list field, so tapping row id 2 opens its
                // own picker screen.
                useScreen(fields, 2, ProviderRideFieldListActivity.class, new UserAction() {
                    public void on(final Activity pickList) throws Exception {
                        final ListView list = (ListView) pickList.findViewById(android.R.id.list);
                        // The departments arrive from the service, so the adapter may be missing
                        // or empty for a while. The wait stops once it holds exactly three.
                        waitFor("the departments", new Callable<Boolean>() {
                            public Boolean call() {
                                return list.getAdapter() != null && list.getAdapter().getCount() == 3;
                            }
                        });
                        // Lays out the list's children, so `getChildAt(1)` below returns a real
                        // row.
                        shadowOf(list).populateItems();
                        list.performItemClick(list.getChildAt(1), 1, 1); // Engineering, Legal, Sales
                    }
                });
                // Saving is what sets the result the outer `useScreen` passes back to the form.
                shadowOf(fields).clickMenuItem(R.id.menu_save);
            }
        });
        return book;
    }

    /** Chooses "Company Account" on the payment screen. */
    static void payByCompanyAccount(Activity book) throws Exception {
        useScreen(book, R.id.llPaymentMethod, PaymentInfoActivity.class, new UserAction() {
            public void on(Activity payment) {
                tap(payment.findViewById(R.id.llPaymentMethod));
                // Idle first so the methods dialog is showing before it is fetched as the latest
                // dialog.
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
                // Checked row 1 is "Company Account", as the rotation test asserts.
                methods.getListView().setItemChecked(1, true);
                methods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(payment).clickMenuItem(R.id.menu_done);
            }
        });
    }

    static Calendar tomorrowAt(int hour, int minute) {
        // Adds a day to now and then sets only the hour and minute, so the seconds and
        // milliseconds stay those of the moment of the call.
        Calendar when = new GregorianCalendar();
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    /**
     * Set once when the class loads and shared by every test. Tomorrow at 14:30 is always between
     * 14.5 hours ahead (called at 23:59) and 38.5 hours ahead (called at 00:00), so it always
     * clears the service's 60-minute rule.
     */
    static final Calendar PICKUP = tomorrowAt(14, 30);

    @Test
    public void bookedRideIsConfirmedAndListedAmongTheActiveRides() throws Exception {
        final Activity book = filledForm(PICKUP);
        assertEquals("SUV", ((TextView) book.findViewById(R.id.tvVehicleType)).getText().toString());
        assertEquals("Visa ***1111", ((TextView) book.findViewById(R.id.tvPaymentMethod)).getText().toString());
        // SUV: 45.00 + 4.50 a mile, 8.875% tax, 20% gratuity.
        waitForText((TextView) book.findViewById(R.id.tvRate), total(45.00 + 4.50 * miles(40.7484, -73.9857, 40.7580, -73.9855)));

        String resNo = bookAndConfirm(book);
        // Uses the session the sign-in stored, so the list request runs as the same user who
        // booked.
        String session = book.getSharedPreferences("PREFS_FILE", 0).getString("SESSION_TOKEN", "");
        GetRidesListRequest list = new GetRidesListRequest();
        list.setApiKey("YOUR_API_KEY");
        list.setSessionToken(session);
        list.setRideType(0);
        list.setFilter(new RideFilter());
        final List<ApiResponse> answers = new ArrayList<ApiResponse>();
        // The reply arrives through the callback. `answer` waits for it and returns the first one.
        RideApiClient.getInstance().getRidesList(book, collect(answers), list, false);
        boolean listed = false;
        for (Ride ride : ((PastRidesResponse) answer(answers)).getRides()) {
            // `|=` keeps `listed` true once any ride carries the booked number, so the rides after
            // it cannot reset it.
            listed |= ride.getResNo().equals(resNo);
        }
        assertTrue(resNo + " among the active rides", listed);

        RideDetails ride = details(book, resNo);
        assertEquals("SUV", ride.getVehicleTypeId());
        Calendar pickup = new GregorianCalendar();
        pickup.setTime(ride.getPickupDate());
        // Only the day of year, hour and minute are compared. Seconds are left out because
        // `tomorrowAt` keeps them from the moment of the call.
        assertEquals(PICKUP.get(Calendar.DAY_OF_YEAR), pickup.get(Calendar.DAY_OF_YEAR));
        assertEquals(14, pickup.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, pickup.get(Calendar.MINUTE));
        assertEquals(2, ride.getPassengerCount());
        assertEquals("Two bags", ride.getGeneralNotes());
        assertEquals(1, ride.getPaymentMethodType());
        assertEquals("4111111111111111 12/2030", ride.getCardNumber() + " " + ride.getCardExpMonth() + "/" + ride.getCardExpYear());
        // Field pairs are joined in the order the service returns them, each followed by a space,
        // so the expected text ends with one.
        String fields = "";
        for (RideField field : ride.getProviderFields()) {
            fields += field.getTagName() + "=" + field.getValue() + " ";
        }
        assertEquals("PO=4521 DEPT=Legal ", fields);
    }

    @Test
    public void rideBookedForALinkedProfileCarriesThatPassenger() throws Exception {
        Activity book = filledForm(PICKUP);
        Spinner booker = (Spinner) book.findViewById(R.id.spBookerProfile);
        // Position 2 is the first linked profile, after Self and New Passenger.
        assertEquals("Bob Smith", booker.getItemAtPosition(2)); // after Self and New Passenger
        booker.setSelection(2);
        // Idles so the selection listener has copied the profile's names into the form before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", ((EditText) book.findViewById(R.id.etFirstName)).getText().toString());

        RideDetails ride = details(book, bookAndConfirm(book));
        assertEquals(1, ride.getBookerType());
        // The stored profile id must equal the id of the first entry in `AppUtils.linkedProfiles`,
        // the profile chosen above.
        assertEquals(AppUtils.linkedProfiles.get(0).getId(), ride.getLinkedProfileId());
        assertEquals("Bob Smith", ride.getFirstName() + " " + ride.getLastName());
    }

    @Test
    public void cardTypedForTheRideIsCheckedThenBookedWithItsExpiry() throws Exception {
        Activity book = filledForm(PICKUP);
        // The expiry year is one past the pickup year, so the card is still valid on the pickup
        // date.
        final int year = PICKUP.get(Calendar.YEAR) + 1;
        useScreen(book, R.id.llPaymentMethod, PaymentInfoActivity.class, new UserAction() {
            public void on(Activity payment) throws Exception {
                tap(payment.findViewById(R.id.btnCardTypeMC));
                ((EditText) payment.findViewById(R.id.etCardData)).setText("5555555555554445");
                tap(payment.findViewById(R.id.llExpDate));
                AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
                ((DatePicker) expiry.findViewById(R.id.datePicker)).updateDate(year, Calendar.MARCH, 1);
                expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(payment).clickMenuItem(R.id.menu_done);
                // The first number is refused and the payment screen stays open. The dialog is
                // dismissed before the corrected number is entered and done is tapped again.
                assertEquals("The MasterCard number is not valid.", latestDialogMessage());
                ShadowAlertDialog.getLatestAlertDialog().dismiss();

                ((EditText) payment.findViewById(R.id.etCardData)).setText("5555555555554444");
                shadowOf(payment).clickMenuItem(R.id.menu_done);
            }
        });
        assertEquals("MasterCard ***4444", ((TextView) book.findViewById(R.id.tvPaymentMethod)).getText().toString());
        RideDetails ride = details(book, bookAndConfirm(book));
        // The expiry month is stored without a leading zero: March is 3.
        assertEquals("5555555555554444 3/" + year, ride.getCardNumber() + " " + ride.getCardExpMonth() + "/" + ride.getCardExpYear());
    }

    @Test
    public void fieldWhoseOrderSkipsANumberOpensItsOwnPicker() throws Exception {
        Activity book = openFromMenu("New Reservation", BookRideActivity.class);
        // With the second field renumbered 3, its row gets id 3. Tapping that row must open the
        // picker for its own tag, DEPT.
        RideCache.getInstance(book).getProviderRideFields().get(1).setDisplayOrder(3); // a provider that numbers its fields 1 and 3
        useScreen(book, R.id.llProviderField, ProviderRideFieldActivity.class, new UserAction() {
            public void on(Activity fields) throws Exception {
                tap(fields.findViewById(3));
                assertEquals("DEPT", shadowOf(fields).getNextStartedActivity().getStringExtra("tag_name"));
            }
        });
    }

    @Test
    public void formChecksRefuseAMissingPickupARequiredFieldLeftEmptyAndAPastPickupTime() throws Exception {
        Activity book = openFromMenu("New Reservation", BookRideActivity.class);
        RideCache.getInstance(book).getProviderRideFields().get(0).setRequired(true); // a provider that requires its PO Number
        // Payment is set first, so the first refusal can only come from the missing pickup
        // location.
        payByCompanyAccount(book);
        tap(book.findViewById(R.id.btnBook));
        assertEquals(book.getString(R.string.enter_pickup_location), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose(book, R.id.llPickupLocation, EMPIRE_STATE);
        choose(book, R.id.llDropoffLocation, TIMES_SQUARE);
        tap(book.findViewById(R.id.btnBook));
        // With both places chosen, the next check to fail is the required PO Number left empty.
        assertEquals("Please fill in the required field: PO Number", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Calendar past = new GregorianCalendar();
        // Two hours before now is in the past, so the form must refuse the time itself before any
        // call to the service.
        past.add(Calendar.HOUR_OF_DAY, -2);
        choosePickupTime(book, past);
        tap(book.findViewById(R.id.btnBook));
        assertEquals(book.getString(R.string.invalid_date), latestDialogMessage());
        assertFalse(book.isFinishing());
    }

    @Test
    public void bookingTheServiceRefusesShowsItsMessageAndKeepsTheForm() throws Exception {
        Activity book = filledForm(null);
        tap(book.findViewById(R.id.btnBook));
        assertEquals("Rides must be booked at least 60 minutes ahead. Please call us for an earlier pickup.", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        choosePickupTime(book, PICKUP);
        // The sessions are expired after the time is fixed, so the next refusal comes from the
        // service's token check and is shown as its message.
        service.expireSessions();
        tap(book.findViewById(R.id.btnBook));
        assertEquals("Invalid or expired token", latestDialogMessage());
        assertFalse(book.isFinishing());
    }

    @Test
    public void methodChosenAfterThePaymentScreenTurnedIsShown() throws Exception {
        Activity book = openFromMenu("New Reservation", BookRideActivity.class);
        tap(book.findViewById(R.id.llPaymentMethod));
        // The controller is kept so the screen can be recreated while its dialog is open.
        ActivityController<PaymentInfoActivity> payment =
                Robolectric.buildActivity(PaymentInfoActivity.class, shadowOf(book).getNextStartedActivity()).setup();
        tap(payment.get().findViewById(R.id.llPaymentMethod));
        shadowOf(Looper.getMainLooper()).idle();
        payment.recreate(); // the phone is turned while the methods show
        shadowOf(Looper.getMainLooper()).idle();
        // Fetched after the recreation, so this is the dialog shown on the new screen.
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        methods.getListView().setItemChecked(1, true);
        methods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Company Account", ((TextView) payment.get().findViewById(R.id.tvCurrentPaymentMethod)).getText().toString());
    }
    /** Books the form and closes the confirmation; returns the reservation number it shows. */
    static String bookAndConfirm(Activity book) throws Exception {
        tap(book.findViewById(R.id.btnBook));
        // The confirmation must start with the app's booked text. The reservation number is
        // whatever follows its last space: a message ending "number R100" gives "R100".
        String confirmation = latestDialogMessage();
        assertTrue(confirmation, confirmation.startsWith(book.getString(R.string.ride_booked)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle after the positive button so the form has begun finishing before that is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(book.isFinishing());
        return confirmation.substring(confirmation.lastIndexOf(' ') + 1);
    }

    /** The ride as the service has it (GetRideDetails through the app's client). */
    static RideDetails details(Activity screen, String resNo) throws Exception {
        GetRideDetailsRequest request = new GetRideDetailsRequest();
        request.setApiKey("YOUR_API_KEY");
        // Reads the session token the sign-in stored, or an empty token if there is none.
        request.setSessionToken(screen.getSharedPreferences("PREFS_FILE", 0).getString("SESSION_TOKEN", ""));
        request.setReservationNumber(resNo);
        List<ApiResponse> answers = new ArrayList<ApiResponse>();
        RideApiClient.getInstance().getRideDetails(screen, collect(answers), request);
        return ((RideDetailsResult) answer(answers)).getRideDetails();
    }

    static RideApiClient.ResultCallback collect(final List<ApiResponse> answers) {
        // Clears the list first, so a list reused for a second call cannot hand back the answer to
        // the first.
        answers.clear();
        return new RideApiClient.ResultCallback() {
            public void onResult(ApiResponse response) {
                answers.add(response);
            }
        };
    }

    static ApiResponse answer(final List<ApiResponse> answers) throws Exception {
        // Waits until at least one reply has arrived and returns the earliest; later replies are
        // ignored.
        waitFor("the service's answer", new Callable<Boolean>() {
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        return answers.get(0);
    }
}
