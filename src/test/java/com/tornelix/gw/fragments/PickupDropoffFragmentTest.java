/*
 * Tests the place picker screen that other screens open to get a pickup, dropoff or stop, and
 * checks the extras it hands back. Before each test the phone is placed at a fixed position and
 * the main menu is opened, which loads airports, airlines and meet points. start builds the screen
 * for a new place. open also waits until the phone's position has filled in an address. returned
 * waits for the screen to finish and returns its result. Inputs come from typing, the airport and
 * airline pickers, saved favourites, the map centre, and a fake contacts provider.
 */
package com.tornelix.gw.fragments;

import static com.tornelix.gw.fragments.EditLocationFragmentTest.message;
import static com.tornelix.gw.fragments.EditLocationFragmentTest.pin;
import static com.tornelix.gw.fragments.EditLocationFragmentTest.save;
import static com.tornelix.gw.fragments.EditLocationFragmentTest.typeAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.model.Coordinate;

@RunWith(RobolectricTestRunner.class)
public class PickupDropoffFragmentTest extends RideServiceTestCase {

    /** Signs in and lets the main menu load the airports, airlines and meet points. */
    @Before
    public void signInAndLoadLists() throws Exception {
        // Later lookups depend on this position and on the lists the menu loads.
        AirportsAirlinesFragmentTest.openMainMenuAt(40.7484, -73.9857);
    }

    /** Opens the screen as the callers do for a new place: it starts by looking up the phone's position. */
    private static PickupDropoffLocationActivity start(int mapType) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PickupDropoffLocationActivity.class);
        i.putExtra("TYPE_MAP", mapType);
        // A TYPE_ADDRESS_ON_MAP of -1 marks the place as new, so the screen starts from the
        // phone's position instead of from passed-in fields.
        i.putExtra("TYPE_ADDRESS_ON_MAP", -1);
        return Robolectric.buildActivity(PickupDropoffLocationActivity.class, i).setup().get();
    }

    /** Opens the screen and waits for its position lookup's address, as a person does. */
    private static PickupDropoffLocationActivity open(int mapType) throws Exception {
        PickupDropoffLocationActivity a = start(mapType);
        // A position with no known address leaves the field empty, so this wait cannot end there;
        // such tests use start.
        waitFor("the current address", () -> ((AutoCompleteTextView) a.findViewById(R.id.etAddress1)).length() > 0);
        return a;
    }

    private static Intent returned(PickupDropoffLocationActivity a) throws Exception {
        // The screen reports its choice by finishing, and the result intent is read only after
        // that.
        waitFor("the chosen place", a::isFinishing);
        return shadowOf(a).getResultIntent();
    }

    /** Opens the picker the screen started for the request code, picks the typed code there and hands it back. */
    private static void pickFromList(PickupDropoffLocationActivity a, String code) {
        // The started intent is what the picker is built from, and it is also the key the result
        // is delivered against.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        AirportsAirlinesActivity list = Robolectric.buildActivity(AirportsAirlinesActivity.class, pick).setup().get();
        ((EditText) list.findViewById(R.id.etSearch)).setText(code);
        // Done with only a code typed in the search field is expected to choose the matching
        // entry.
        tap(list.findViewById(R.id.btnDone));
        // The picker's own result code and intent are forwarded unchanged, so a cancel would reach
        // the screen as a cancel.
        shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void typedAddressGoesBackToTheCaller() throws Exception {
        PickupDropoffLocationActivity a = open(1100);
        // Map type 1100 opens with the pickup title.
        assertEquals(a.getString(R.string.pickup_location), a.getTitle().toString());
        typeAddress(a, "Grand Central Terminal");
        save(a, "PickupDropoff");
        Intent r = returned(a);
        // Type 0 is returned for a plain address, and the typed text comes back split into street,
        // building number and postal code.
        assertEquals(0, r.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("East 42nd Street", r.getStringExtra("STREET_ON_MAP"));
        assertEquals("89", r.getStringExtra("BUILDING_NUMBER_ON_MAP"));
        assertEquals("10017", r.getStringExtra("POSTAL_CODE_ON_MAP"));
    }

    @Test
    public void airportWithAirlineFlightAndMeetPoint() throws Exception {
        // Far from any known address the position lookup fills nothing (this crashed on the blank stop it starts with).
        AirportsAirlinesFragmentTest.placePhoneAt(39.9526, -75.1652);
        // Built with start, not open, because the address field stays empty here and open would
        // keep waiting.
        PickupDropoffLocationActivity a = start(1101);
        settle();
        tap(a.findViewById(R.id.btnAirport));
        // The airport is chosen first; its airline row is then tapped to open a second picker.
        pickFromList(a, "JFK");
        tap(a.findViewById(R.id.llEditAirline));
        pickFromList(a, "B6");
        ((EditText) a.findViewById(R.id.etFlightNumber)).setText("1234");
        save(a, "PickupDropoff");
        // The first save is held back to ask for a meet point, so the screen must not finish yet.
        waitFor("the meet point question", () -> a.getString(R.string.enter_meet_point).equals(message()));
        tap(a.findViewById(R.id.llMeetPointMain));
        // The popup is read by reflection from the fragment's meetPointPopup field.
        ListPopupWindow meetPoints = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentByTag("PickupDropoff"), "meetPointPopup");
        meetPoints.performItemClick(1);
        assertEquals("Curbside at arrivals", ((TextView) a.findViewById(R.id.tvMeetPoint)).getText().toString());
        save(a, "PickupDropoff");
        Intent r = returned(a);
        assertEquals(1, r.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("JFK", r.getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals("B6", r.getStringExtra("AIRLINE_CODE_ON_MAP"));
        assertEquals("JetBlue Airways", r.getStringExtra("AIRLINE_NAME_ON_MAP"));
        assertEquals("1234", r.getStringExtra("FLIGHT_NUMBER_ON_MAP"));
        // The popup item at position 1 comes back as MEET_POINT 2.
        assertEquals(2, r.getIntExtra("MEET_POINT", -1));
    }

    @Test
    public void favouriteChosenFromTheSavedLocations() throws Exception {
        PickupDropoffLocationActivity a = open(1100);
        PickupDropoffFragment screen = (PickupDropoffFragment) a.getSupportFragmentManager().findFragmentByTag("PickupDropoff");
        // Favourite choices come from savedLocations, so the test waits for them to load before
        // opening the list.
        waitFor("the saved locations", () -> !screen.savedLocations.isEmpty());
        tap(a.findViewById(R.id.btnFavorite));
        // Idling lets the dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("dialog_favorite_location")).getDialog();
        assertEquals("Home", choice.getListView().getAdapter().getItem(0));
        assertEquals("Work", choice.getListView().getAdapter().getItem(1));
        // Checking item 1 and confirming selects the second saved place, the one labelled Work.
        choice.getListView().setItemChecked(1, true);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save(a, "PickupDropoff");
        // The returned street is the saved favourite's, not the phone position's.
        assertEquals("Rockefeller Plaza", returned(a).getStringExtra("STREET_ON_MAP"));
    }

    @Test
    public void turningThePhoneWithTheFavouritesOpenClosesThem() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PickupDropoffLocationActivity.class);
        i.putExtra("TYPE_MAP", 1100);
        i.putExtra("TYPE_ADDRESS_ON_MAP", -1);
        ActivityController<PickupDropoffLocationActivity> controller =
                Robolectric.buildActivity(PickupDropoffLocationActivity.class, i).setup();
        PickupDropoffLocationActivity a = controller.get();
        PickupDropoffFragment screen = (PickupDropoffFragment) a.getSupportFragmentManager().findFragmentByTag("PickupDropoff");
        waitFor("the saved locations", () -> !screen.savedLocations.isEmpty());
        tap(a.findViewById(R.id.btnFavorite));
        shadowOf(Looper.getMainLooper()).idle();
        // recreate tears the activity down and rebuilds it, as rotating the phone does.
        controller.recreate();
        PickupDropoffLocationActivity turned = controller.get();
        PickupDropoffFragment turnedScreen = (PickupDropoffFragment) turned.getSupportFragmentManager().findFragmentByTag("PickupDropoff");
        waitFor("the saved locations", () -> !turnedScreen.savedLocations.isEmpty());
        // the list went with the old screen, so it is closed, and Favorite opens it again
        assertEquals(null, turned.getSupportFragmentManager().findFragmentByTag("dialog_favorite_location"));
        // Favorite still works after the rebuild, opening a fresh list from the reloaded
        // favourites.
        tap(turned.findViewById(R.id.btnFavorite));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ((DialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag("dialog_favorite_location")).getDialog();
        assertEquals("Home", choice.getListView().getAdapter().getItem(0));
    }

    @Test
    public void currentPositionThenMapCentre() throws Exception {
        PickupDropoffLocationActivity a = start(1100);
        AutoCompleteTextView address = a.findViewById(R.id.etAddress1);
        // Waits on the street text, because open would return as soon as any text appears.
        waitFor("the current address", () -> address.getText().toString().contains("5th Avenue"));
        save(a, "PickupDropoff");
        assertEquals("5th Avenue", returned(a).getStringExtra("STREET_ON_MAP"));

        // the phone stands a little off the building: the stop is where the map is centred
        AirportsAirlinesFragmentTest.placePhoneAt(40.7490, -73.9850);
        // The second screen starts from the moved position.
        PickupDropoffLocationActivity b = open(1101);
        // pin() is compared by identity, so the wait below ends when the centre button has
        // produced a different pin.
        View centred = pin();
        tap(b.findViewById(R.id.btnTrackCenterPos));
        waitFor("the map at its centre's address", () -> pin() != centred);
        AutoCompleteTextView centre = b.findViewById(R.id.etAddress1);
        waitFor("the map centre's address", () -> centre.getText().toString().contains("5th Avenue"));
        save(b, "PickupDropoff");
        Intent r = returned(b);
        assertEquals("10118", r.getStringExtra("POSTAL_CODE_ON_MAP"));
        // The postal code comes from the address lookup, while the coordinate is the map centre's
        // own, within 0.0001 degrees.
        assertEquals(40.7490, ((Coordinate) r.getSerializableExtra("COORDINATE")).getLatitude(), 0.0001);
    }

    /** The phone's contact picker hands back this postal address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query gets the same single row with these five postal columns, whatever URI,
            // selection or order is passed.
            MatrixCursor c = new MatrixCursor(new String[] {StructuredPostal.STREET, StructuredPostal.CITY,
                    StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY});
            c.addRow(new Object[] {"200 Eastern Parkway", "Brooklyn", "NY", "11238", "US"});
            return c;
        }
        /**
         * The remaining operations change nothing and report no rows affected.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the contact picker the screen started with the address above. */
    static void pickContact(FragmentActivity a) {
        // Registered under the contacts authority, so the screen's query on the returned URI
        // reaches this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        tap(a.findViewById(R.id.btnContacts));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any row id works, because the provider ignores the URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(StructuredPostal.CONTENT_URI, "1")));
    }

    @Test
    public void contactsPostalAddress() throws Exception {
        PickupDropoffLocationActivity a = open(1101);
        pickContact(a);
        save(a, "PickupDropoff");
        Intent r = returned(a);
        // The single street line from the contact is split into building number and street name.
        assertEquals("Eastern Parkway", r.getStringExtra("STREET_ON_MAP"));
        assertEquals("200", r.getStringExtra("BUILDING_NUMBER_ON_MAP"));
    }

    @Test
    public void reopenedAirportStopComesBackUnchanged() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PickupDropoffLocationActivity.class);
        i.putExtra("TYPE_MAP", 1101);
        // Type 1 with airport, airline, flight and meet point preset reopens an existing airport
        // stop.
        i.putExtra("TYPE_ADDRESS_ON_MAP", 1);
        i.putExtra("AIRPORT_CODE_ON_MAP", "JFK");
        i.putExtra("AIRPORT_NAME_ON_MAP", "John F. Kennedy International Airport");
        i.putExtra("AIRLINE_CODE_ON_MAP", "DL");
        i.putExtra("AIRLINE_NAME_ON_MAP", "Delta Air Lines");
        i.putExtra("FLIGHT_NUMBER_ON_MAP", "88");
        i.putExtra("MEET_POINT", 1);
        i.putExtra("NOTES", "");
        PickupDropoffLocationActivity a = Robolectric.buildActivity(PickupDropoffLocationActivity.class, i).setup().get();
        // Saved without any change, every preset field must come back as it was given.
        settle();
        save(a, "PickupDropoff");
        Intent r = returned(a);
        assertEquals("JFK", r.getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals("Delta Air Lines", r.getStringExtra("AIRLINE_NAME_ON_MAP"));
        assertEquals("88", r.getStringExtra("FLIGHT_NUMBER_ON_MAP"));
        // A MEET_POINT passed in comes back as the same number.
        assertEquals(1, r.getIntExtra("MEET_POINT", -1));
    }

    @Test
    public void stopDeletedFromBookARide() throws Exception {
        BookRideActivity book = Robolectric.buildActivity(BookRideActivity.class).setup().get();
        settle();
        tap(book.findViewById(R.id.ivAddStop));
        Intent stopIntent = shadowOf(book).getNextStartedActivityForResult().intent;
        PickupDropoffLocationActivity stop = Robolectric.buildActivity(PickupDropoffLocationActivity.class, stopIntent).setup().get();
        // A stop added from the booking screen is titled with its number, here #1.
        assertEquals(stop.getString(R.string.stop) + " #1", stop.getTitle().toString());
        tap(stop.findViewById(R.id.btnDeleteStop));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the stop screen to close", stop::isFinishing);
        // The booking fragment's stops list is read by reflection and is empty once the stop
        // screen has finished.
        List<?> stops = ReflectionHelpers.getField(book.getSupportFragmentManager().findFragmentByTag("BookRideFragment"), "stops");
        assertEquals(0, stops.size());
    }

    @Test
    public void emptyAddressIsRefused() throws Exception {
        PickupDropoffLocationActivity a = open(1100);
        // A single space is enough to count as an empty address.
        typeAddress(a, " ");
        save(a, "PickupDropoff");
        // The refusal leaves the screen open, so the caller receives nothing.
        assertEquals(a.getString(R.string.enter_address), message());
        assertFalse(a.isFinishing());
    }

    @Test
    public void noToTheNearbyAirportKeepsTheAddress() throws Exception {
        PickupDropoffLocationActivity a = open(1100);
        typeAddress(a, "LaGuardia Airport");
        save(a, "PickupDropoff");
        // The airport question is a custom dialog, recognised by its keep-as-address button rather
        // than by its type.
        waitFor("the nearby-airport question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_keepAsAddress) != null);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertEquals("Address is near an Airport.\nIs this a Pick-Up at LGA\n(LaGuardia Airport)?",
                ((TextView) asked.findViewById(R.id.dialog_airport_msg)).getText().toString());
        // Keeping the place as an address returns type 0 with an empty airport code instead of
        // converting it to an airport stop.
        tap(asked.findViewById(R.id.dialog_btn_keepAsAddress));
        Intent r = returned(a);
        assertEquals(0, r.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("Grand Central Parkway", r.getStringExtra("STREET_ON_MAP"));
        assertEquals("", r.getStringExtra("AIRPORT_CODE_ON_MAP"));
    }
}
