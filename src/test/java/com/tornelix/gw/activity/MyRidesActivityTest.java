/*
 * Checks the My rides screen as it is reached from the main menu, with the rides service the
 * shared test base provides. `openFromMainMenu` signs the user in, picks a menu entry and builds
 * the rides screen from the intent that entry starts. `list`, `emptyText` and `waitForRows` then
 * find a tab's list and its empty text and wait for the rows to load. The last test books a ride,
 * cancels it on its details screen and passes that screen's result back, so the active list must
 * reload.
 */
package com.tornelix.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.fragments.ActiveRidesFragment;
import com.tornelix.gw.fragments.MainMenuFragment;
import com.tornelix.gw.fragments.PastRidesFragment;
import com.tornelix.gw.fragments.RideDetailsFragmentTest;

/** My rides: the active and past lists with their empty text, the tab extra, refresh after a change. */
@RunWith(RobolectricTestRunner.class)
public class MyRidesActivityTest extends RideServiceTestCase {

    /** Opens My rides from the main menu entry with this title. */
    private static MyRidesActivity openFromMainMenu(Intent mainMenu, String entry) throws Exception {
        // The menu is fully set up first, so `MainMenuFragment.menuItems` is filled before the
        // titles are compared.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, mainMenu).setup().get();
        // The loop does not stop at a match, so every entry whose title equals `entry` is opened.
        for (int i = 0; i < MainMenuFragment.menuItems.size(); i++)
            if (MainMenuFragment.menuItems.get(i).getTitle().equals(entry)) menu.openMenuItem(i);
        // The rides screen is built from the intent the menu actually started, so the extras the
        // menu put on it, such as the tab, reach the screen unchanged.
        return Robolectric.buildActivity(MyRidesActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Looks through every fragment the screen's manager holds and takes the first one of the asked
     * class, so the pager must already have created that page's view. If no such page exists it
     * fails with the page's simple name.
     */
    private static ListView list(MyRidesActivity my, Class<? extends Fragment> page) {
        for (Fragment f : my.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return (ListView) f.getView().findViewById(R.id.lvRides);
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * The empty text is looked up in the list's parent, so it has to be a sibling of `lvRides` in
     * the same layout.
     */
    private static View emptyText(MyRidesActivity my, Class<? extends Fragment> page) {
        return ((View) list(my, page).getParent()).findViewById(R.id.tvEmpty);
    }

    /**
     * With `rows` above zero only the adapter count must match. With zero rows the empty text must
     * also be visible, so an adapter that is still empty before loading does not pass too early.
     */
    private static void waitForRows(final MyRidesActivity my, final Class<? extends Fragment> page, final int rows) throws Exception {
        waitFor(rows + " rows on " + page.getSimpleName(), () -> list(my, page).getAdapter().getCount() == rows
                && (rows > 0 || emptyText(my, page).getVisibility() == View.VISIBLE));
    }

    @Test
    public void pastReservationsOpenOnThePastTab() throws Exception {
        MyRidesActivity my = openFromMainMenu(signIn("demo@example.com", "demo1234"), "Past Reservations");
        // The "Past Reservations" entry lands on page 1. The next line checks that the action
        // bar's tab agrees with the pager.
        assertEquals(1, ((ViewPager) my.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, my.getSupportActionBar().getSelectedNavigationIndex());
        waitForRows(my, PastRidesFragment.class, 2);
        ListView lv = list(my, PastRidesFragment.class);
        // Row 1, the second ride, is built straight from the adapter, so no layout pass is needed.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Cancelled", ((TextView) row.findViewById(R.id.tvRideStatus)).getText().toString());
        assertEquals(View.GONE, emptyText(my, PastRidesFragment.class).getVisibility());
    }

    @Test
    public void noActiveRideShowsTheEmptyText() throws Exception {
        MyRidesActivity my = openFromMainMenu(signIn("demo@example.com", "demo1234"), "Active Reservations");
        assertEquals(0, ((ViewPager) my.findViewById(R.id.pager)).getCurrentItem());
        waitForRows(my, ActiveRidesFragment.class, 0);
    }

    @Test
    public void bookedRideIsListedAndTheListRefreshesAfterAChange() throws Exception {
        Intent mainMenu = signIn("demo@example.com", "demo1234");
        // The ride is booked before the screen opens, so the first load of the active list already
        // includes it.
        String resNo = RideDetailsFragmentTest.bookRide();
        MyRidesActivity my = openFromMainMenu(mainMenu, "Active Reservations");
        waitForRows(my, ActiveRidesFragment.class, 1);
        ListView lv = list(my, ActiveRidesFragment.class);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // The intent is kept because `receiveResult` below needs this same intent to match the
        // request.
        Intent details = shadowOf(my).getNextStartedActivityForResult().intent;
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(resNo, details.getStringExtra("RES_NO"));

        // the ride is cancelled on its details screen, which answers RESULT_OK
        RideDetailsActivity screen = RideDetailsFragmentTest.openDetails(resNo);
        RideDetailsFragmentTest.cancel(screen);
        // Feeds the details screen's result code back with no data. The active list must then
        // reload down to zero rows.
        shadowOf(my).receiveResult(details, shadowOf(screen).getResultCode(), null);
        waitForRows(my, ActiveRidesFragment.class, 0);
    }
}
