/*
 * Each test signs in against the stub through the sign-in screen, then builds the screen under
 * test and checks what it starts or shows. Started intents are read from the Robolectric shadow,
 * which queues them. Dialogs are found through ShadowAlertDialog and answered by clicking their
 * buttons, and the main looper is idled so work posted by a click runs.
 */
package com.tornelix.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;

/** The main menu after sign-in, and the way back to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest extends RideServiceTestCase {

    private MainMenuActivity openMenu() throws Exception {
        // The menu is built with the intent that sign-in started, so it gets any extras sign-in
        // put there.
        return Robolectric.buildActivity(MainMenuActivity.class, signIn("demo@example.com", "demo1234")).setup().get();
    }

    private static void clickRow(MainMenuActivity menu, int position) {
        ListView list = (ListView) menu.findViewById(R.id.lvMainMenu);
        // Asks the adapter for a new row view and clicks it, so this reaches listeners set on the
        // row view itself, not a ListView item-click listener.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        MainMenuActivity menu = openMenu();
        // Entry i holds the screen that row i must open; null marks the row that opens a dialog
        // instead.
        Class<?>[] screens = {BookRideActivity.class, MyRidesActivity.class, MyRidesActivity.class, MyRateActivity.class,
                LocateMyDriverOnMapActivity.class, SettingsActivity.class, CompanyInfoActivity.class, null, FindACarActivity.class};
        // Fails if a menu row is added or removed without updating the array.
        assertEquals(screens.length, ((ListView) menu.findViewById(R.id.lvMainMenu)).getAdapter().getCount());
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] == null) {
                continue; // Contact Us: see contactUsCallsTheCompany
            }
            clickRow(menu, row);
            // getNextStartedActivity removes the intent from the queue, so each row is checked
            // against only its own start.
            Intent opened = shadowOf(menu).getNextStartedActivity();
            assertEquals("row " + row, screens[row].getName(), opened.getComponent().getClassName());
            if (row == 1 || row == 2) {
                // Rows 1 and 2 open the same screen and differ only in the tab extra: 0 and 1.
                assertEquals(row - 1, opened.getIntExtra("tab", -1));
            }
        }
    }

    @Test
    public void contactUsCallsTheCompany() throws Exception {
        MainMenuActivity menu = openMenu();
        clickRow(menu, 7);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to call Demo Company Cars at 2125550100?", String.valueOf(shadowOf(ask).getMessage()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the started call is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2125550100", call.getDataString());
    }

    @Test
    public void companyInfoShowsTheCompanyWebsite() throws Exception {
        // Run only for the state it leaves behind; the info screen is built without its returned
        // intent.
        signIn("demo@example.com", "demo1234");
        Activity info = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        WebView page = (WebView) info.findViewById(R.id.webView_about_us);
        assertEquals("http://127.0.0.1/company", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(info).getOptionsMenu().findItem(R.id.contact_us).isVisible());
        shadowOf(info).clickMenuItem(R.id.contact_us);
        assertEquals("Do you want to call Demo Company Cars at 2125550100?",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void signOutAfterRefusedLocationReturnsToSignIn() throws Exception {
        signIn("demo@example.com", "demo1234");
        final MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class).setup().get();
        // Simulates the user refusing fine location for request code 4.
        map.onRequestPermissionsResult(4, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the sign-in screen", () -> map.isFinishing());
        Intent login = shadowOf(map).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // "" is also getString's default, so this passes whether the token was removed or stored
        // as empty.
        assertEquals("", map.getSharedPreferences("PREFS_FILE", 0).getString("SESSION_TOKEN", ""));
    }

}
