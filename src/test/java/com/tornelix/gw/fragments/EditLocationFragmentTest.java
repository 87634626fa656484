/*
 * Drives the favourite-locations list and the edit-location screen end to end, and checks what a
 * saved location holds once the list reloads. The set-up opens the list. Each test then starts the
 * edit screen from the intent the list launched and fills it through the same widgets a person
 * uses. It saves through the fragment's save menu item and hands the edit screen's result back to
 * the list. The edit field links these steps: started() records the launching intent, and
 * savedAndListed must deliver the result under that same intent, so a screen is opened through
 * addNew or editRow before it is saved.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.model.Location2;

@RunWith(RobolectricTestRunner.class)
public class EditLocationFragmentTest extends RideServiceTestCase {

    /**
     * The list screen, built once per test in the set-up; every added or edited location is read
     * back from its rows.
     */
    private MyFavoriteLocationsActivity list;
    private ListView rows;

    /** Signs in, lets the main menu load the airports, and opens Settings -> favourite locations. */
    @Before
    public void openFavourites() throws Exception {
        AirportsAirlinesFragmentTest.openMainMenuAt(40.7484, -73.9857);
        list = Robolectric.buildActivity(MyFavoriteLocationsActivity.class).setup().get();
        rows = list.findViewById(R.id.lvLocations);
        // Two rows must be loaded before any test runs: Home and Work at positions 0 and 1, with
        // new locations following them.
        waitFor("the saved locations", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
    }

    private String label(int row) {
        return ((Location2) rows.getAdapter().getItem(row)).getLabel();
    }

    /**
     * The intent of the last screen the list started for result; savedAndListed returns the edit
     * screen's result under it, so it must belong to the screen being saved.
     */
    private Intent edit;

    private Intent started() {
        // getNextStartedActivityForResult takes the entry off the shadow's queue, so it must be
        // called exactly once per launch.
        edit = shadowOf(list).getNextStartedActivityForResult().intent;
        return edit;
    }

    private EditLocationActivity addNew(String label) throws Exception {
        tap(list.findViewById(R.id.btnAddLocation));
        EditLocationActivity e = Robolectric.buildActivity(EditLocationActivity.class, started()).setup().get();
        // a new location starts at the current position: a person sees its address before going on
        waitFor("the current address", () -> ((EditText) e.findViewById(R.id.etAddress1)).length() > 0);
        ((EditText) e.findViewById(R.id.etLabelLocation)).setText(label);
        return e;
    }

    private EditLocationActivity editRow(int row) {
        // A row view is built from the adapter so the click carries a real child; position and id
        // are both the row index.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return Robolectric.buildActivity(EditLocationActivity.class, started()).setup().get();
    }

    static void typeAddress(FragmentActivity a, String text) {
        // The manual-position button is tapped before typing, the order a person follows; the text
        // goes into the address field without picking a suggestion.
        tap(a.findViewById(R.id.btnManualPos));
        ((AutoCompleteTextView) a.findViewById(R.id.etAddress1)).setText(text);
    }

    static void save(FragmentActivity a, String tag) {
        // Calls the fragment's menu handler directly with a save item, without opening the options
        // menu; a tag that matches no fragment makes findFragmentByTag return null and the call
        // throw.
        a.getSupportFragmentManager().findFragmentByTag(tag).onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so a progress dialog would otherwise be read as
        // the answer; null means no message is showing yet.
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits for the map's airport move to end, as a person does: its progress dialog hides the screen until then. */
    private static void mapIdle() throws Exception {
        waitFor("the map", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The map's pin: a lookup that ends redraws it where the address is, as a person sees the map move there. */
    static View pin() {
        // Callers keep the returned view and compare by identity: a redraw that replaces the child
        // makes pin() return a different object.
        return ((ViewGroup) ((ViewGroup) FindCarFragmentTest.mapView()).getChildAt(0)).getChildAt(0);
    }

    /** Waits for the screen to close and hands its result back to the list, which reloads. */
    private void savedAndListed(EditLocationActivity e, int count) throws Exception {
        // The result code and intent are read only once the screen is finishing, after it has set
        // them.
        waitFor("the save", e::isFinishing);
        shadowOf(list).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        // The expected count is the row total after the change: 3 after adding to Home and Work, 2
        // after deleting the added row.
        waitFor("the reloaded list", () -> rows.getAdapter().getCount() == count);
    }

    @Test
    public void homeAndWorkComeFirstThenATypedAddressPickedFromSuggestions() throws Exception {
        assertEquals("Home", label(0));
        assertEquals("Work", label(1));
        EditLocationActivity e = addNew("Art");
        typeAddress(e, "Brooklyn");
        AutoCompleteTextView address = e.findViewById(R.id.etAddress1);
        ((android.widget.Filterable) address.getAdapter()).getFilter().filter("Brooklyn");
        waitFor("suggestions", () -> address.getAdapter().getCount() > 0);
        // A detached ListView holding the field's adapter is passed as the parent, so the listener
        // can take the first suggestion, position 0, from it.
        ListView dropDown = new ListView(e);
        dropDown.setAdapter(address.getAdapter());
        address.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // The save waits for the place details, since the field shows the place name only after
        // that lookup returns.
        waitFor("the place details", () -> address.getText().toString().contains("Brooklyn Museum"));
        save(e, "EditLocation");
        savedAndListed(e, 3);
        assertEquals("Home", label(0));
        // The new row follows Home and Work at index 2, and its street comes from the picked
        // place's details.
        assertEquals("Art", label(2));
        assertEquals("Eastern Parkway", ((Location2) rows.getAdapter().getItem(2)).getStreet());
        AutoCompleteTextView reopened = editRow(2).findViewById(R.id.etAddress1);
        assertTrue(reopened.getText().toString().startsWith("Brooklyn Museum"));
    }

    @Test
    public void airportChosenFromTheList() throws Exception {
        EditLocationActivity e = addNew("Flights");
        tap(e.findViewById(R.id.btnAirport));
        // Tapping the airport button moves the map, and its progress dialog must close before the
        // airport list's launch is read.
        mapIdle();
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(AirportsAirlinesActivity.class.getName(), pick.getComponent().getClassName());
        AirportsAirlinesActivity airports = Robolectric.buildActivity(AirportsAirlinesActivity.class, pick).setup().get();
        ((EditText) airports.findViewById(R.id.etSearch)).setText("LGA");
        tap(airports.findViewById(R.id.btnDone));
        // The airport list's result is returned under the intent it was launched with, after which
        // the map moves again.
        shadowOf(e).receiveResult(pick, shadowOf(airports).getResultCode(), shadowOf(airports).getResultIntent());
        mapIdle();
        ((EditText) e.findViewById(R.id.etAirportLabelLocation)).setText("Flights");
        save(e, "EditLocation");
        savedAndListed(e, 3);
        assertEquals("LGA", ((Location2) rows.getAdapter().getItem(2)).getAirportCode());
    }

    @Test
    public void contactsPostalAddressThenMapPin() throws Exception {
        EditLocationActivity e = addNew("Aunt");
        View before = pin();
        PickupDropoffFragmentTest.pickContact(e);
        waitFor("the map at the contact's address", () -> pin() != before);
        save(e, "EditLocation");
        savedAndListed(e, 3);
        assertEquals("Eastern Parkway", ((Location2) rows.getAdapter().getItem(2)).getStreet());

        // the phone stands a little off the building: the pin's place is saved where the map is centred
        AirportsAirlinesFragmentTest.placePhoneAt(40.7490, -73.9850);
        // The second save goes to the same list, so this location becomes row 3 and the count
        // rises to 4.
        EditLocationActivity pin = addNew("Office");
        View centred = pin();
        tap(pin.findViewById(R.id.btnTrackCenterPos));
        waitFor("the map at its centre's address", () -> pin() != centred);
        AutoCompleteTextView address = pin.findViewById(R.id.etAddress1);
        waitFor("the pin's address", () -> address.getText().toString().contains("5th Avenue"));
        save(pin, "EditLocation");
        savedAndListed(pin, 4);
        assertEquals("10118", ((Location2) rows.getAdapter().getItem(3)).getPostalCode());
        // The latitude is compared with a tolerance of 0.0001 degrees against the position given
        // to placePhoneAt.
        assertEquals(40.7490, ((Location2) rows.getAdapter().getItem(3)).getCoordinate().getLatitude(), 0.0001);
    }

    @Test
    public void workIsKeptAnotherIsDeleted() throws Exception {
        EditLocationActivity e = addNew("Gym");
        typeAddress(e, "Times Square");
        save(e, "EditLocation");
        savedAndListed(e, 3);

        EditLocationActivity gym = editRow(2);
        tap(gym.findViewById(R.id.btnDelete));
        // Deletion asks for confirmation; the positive button of the latest alert confirms it, and
        // the list drops back to Home and Work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        savedAndListed(gym, 2);

        // Home and Work keep their label and can't be deleted
        EditLocationActivity work = editRow(1);
        // isShown is false when the button or any parent is hidden, so either way of hiding it
        // passes.
        assertFalse(work.findViewById(R.id.btnDelete).isShown());
        assertFalse(work.findViewById(R.id.etLabelLocation).isEnabled());
    }

    @Test
    public void labelMustBeGivenAndUnique() throws Exception {
        EditLocationActivity e = addNew("");
        typeAddress(e, "Times Square");
        save(e, "EditLocation");
        // The message is read right after save with no wait, so an empty label must be refused
        // within the save call itself.
        assertEquals(e.getString(R.string.enter_label_location), message());
        ((EditText) e.findViewById(R.id.etLabelLocation)).setText("home");
        save(e, "EditLocation");
        assertEquals(e.getString(R.string.location_name_already_in_use), message());
        settle();
        assertFalse(e.isFinishing());
    }

    @Test
    public void addressTheGeocoderDoesNotKnow() throws Exception {
        EditLocationActivity e = addNew("Nowhere");
        typeAddress(e, "Zzyzx Nowhere Lane");
        save(e, "EditLocation");
        // Unlike the label checks, this answer comes only after the address lookup, so the test
        // waits for it.
        waitFor("the answer", () -> message() != null);
        assertEquals("This address is invalid. Please enter a valid address.", message());
        assertFalse(e.isFinishing());
    }

    @Test
    public void noToTheNearbyAirportSavesTheAddress() throws Exception {
        EditLocationActivity e = addNew("Airport hotel");
        typeAddress(e, "Newark Liberty International Airport");
        save(e, "EditLocation");
        // The question dialog is recognised by its keep-as-address button, because another dialog
        // may be the latest while the lookup runs.
        waitFor("the nearby-airport question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_keepAsAddress) != null);
        Dialog asked = ShadowDialog.getLatestDialog();
        tap(asked.findViewById(R.id.dialog_btn_keepAsAddress));
        savedAndListed(e, 3);
        Location2 saved = (Location2) rows.getAdapter().getItem(2);
        assertEquals("Brewster Road", saved.getStreet());
        // A null airport code counts as empty, so the row must be a plain address either way.
        assertEquals("", saved.getAirportCode() == null ? "" : saved.getAirportCode());
    }
}
