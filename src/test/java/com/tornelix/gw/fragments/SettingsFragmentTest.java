/*
 * Checks the settings list reached through the main menu: every row has an icon and opens its own
 * screen for a signed-in user, while a guest's third and fourth rows open nothing. openSettings
 * builds the main menu from the intent the sign-in started, finds the Settings entry and builds
 * SettingsActivity from the intent that entry started. tapRow then clicks an adapter row and
 * reports the next started intent. openFromSettings packs this into one call for tests of those
 * screens and hands back a controller whose lifecycle the caller runs.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.GeneralSettingsActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.SettingsActivity;

/** The settings list, opened from the main menu; its rows open the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends RideServiceTestCase {

    /** Opens Settings from the main menu that the sign-in opened. */
    static Activity openSettings(Intent mainMenu) {
        // The intent passed in is the one the sign-in started, so the menu gets the extras the
        // sign-in put in.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, mainMenu).setup().get();
        // The Settings entry is found by title in the static MainMenuFragment.menuItems, not by a
        // fixed index. If there is no such entry, the loop runs past the end of the list and get
        // fails.
        int row = 0;
        while (!MainMenuFragment.menuItems.get(row).getTitle().equals("Settings")) {
            row++;
        }
        menu.openMenuItem(row);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Taps a row of the settings list; returns the intent of the screen it opens (null if none). */
    static Intent tapRow(Activity settings, int row) {
        ListView list = (ListView) settings.findViewById(R.id.lvSettings);
        // The row is built fresh from the adapter and clicked directly, so only the row view's own
        // listener runs. getNextStartedActivity also removes the intent it returns, so each call
        // sees only what this tap started, or null when nothing was started.
        list.getAdapter().getView(row, null, list).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Signs in as the demo user and opens the settings row's screen, started the way the row starts it. */
    static <T extends Activity> ActivityController<T> openFromSettings(Class<T> screen, int row) throws Exception {
        Intent opened = tapRow(openSettings(signIn("demo@example.com", "demo1234")), row);
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The controller is returned before any lifecycle step, so the caller chooses setup() or a
        // partial sequence.
        return Robolectric.buildActivity(screen, opened);
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        Activity settings = openSettings(signIn("demo@example.com", "demo1234"));
        Class<?>[] screens = {GeneralSettingsActivity.class, ChangePasswordActivity.class,
                MyFavoriteLocationsActivity.class, MyPaymentMethodsActivity.class};
        // The list must hold exactly the four rows mapped above, so an added or removed row fails
        // this count before any click.
        assertEquals(screens.length, ((ListView) settings.findViewById(R.id.lvSettings)).getAdapter().getCount());
        for (int row = 0; row < screens.length; row++) {
            ListView list = (ListView) settings.findViewById(R.id.lvSettings);
            // Every row must show an icon drawable before its click is checked.
            assertNotNull(((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.ivIcon)).getDrawable());
            assertEquals("row " + row, screens[row].getName(), tapRow(settings, row).getComponent().getClassName());
        }
    }

    @Test
    public void guestCannotOpenLocationsOrPaymentMethods() throws Exception {
        // nina has no profile with the company: the sign-in offers to go on as a guest
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        tap(login.findViewById(R.id.btnWithEmail));
        ((android.widget.EditText) login.findViewById(R.id.etEmailUser)).setText("nina@example.com");
        ((android.widget.EditText) login.findViewById(R.id.etPasswordUser)).setText("nina1234");
        tap(login.findViewById(R.id.btnLogin));
        // The profile choice is read through ShadowDialog and recognised by its guest button,
        // because waitForDialog only matches alert dialog messages.
        waitFor("the profile choice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_guest) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_guest).performClick();
        waitFor("the main menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the main menu intent queued, so getNextStartedActivity below still
                // returns it.
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Activity settings = openSettings(shadowOf(login).getNextStartedActivity());
        assertEquals(GeneralSettingsActivity.class.getName(), tapRow(settings, 0).getComponent().getClassName());
        assertEquals(ChangePasswordActivity.class.getName(), tapRow(settings, 1).getComponent().getClassName());
        // For a guest, rows 2 and 3 start nothing, so tapRow returns null, while rows 0 and 1
        // still open their screens.
        assertNull(tapRow(settings, 2));
        assertNull(tapRow(settings, 3));
    }
}
