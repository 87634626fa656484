/*
 * Checks the change-password screen opened from settings. `submit` fills both fields, taps done
 * and waits for the first dialog that is not a progress dialog. The tests then compare its message
 * with the app's strings and sign in again to see which password the service kept.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.MainMenuActivity;

/** Change password: the new password is sent once it passes the screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest extends RideServiceTestCase {

    private static String submit(ChangePasswordActivity screen, String password, String repeat) throws Exception {
        // Clears earlier dialogs, so an old message cannot satisfy the wait below.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.etReEnterPswd)).setText(repeat);
        // Done is sent through the options panel, the same path a tap on the menu item takes.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_done));
        waitFor("an answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A progress dialog only means the request is running, so the wait continues until
                // a dialog with a message replaces it.
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        // `String.valueOf` turns a missing message into "null", so the comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void changesThePassword() throws Exception {
        ChangePasswordActivity screen = SettingsFragmentTest.openFromSettings(ChangePasswordActivity.class, 1).setup().get();
        assertEquals(screen.getString(R.string.password_change), submit(screen, "secret12", "secret12"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles pending work after the confirmation is closed, so the screen has begun finishing
        // before that is checked.
        settle();
        assertTrue(screen.isFinishing());
        // Signing in with the new password must lead to the main menu, so the change reached the
        // service.
        assertEquals(MainMenuActivity.class.getName(), signIn("demo@example.com", "secret12").getComponent().getClassName());
    }

    @Test
    public void shortMismatchedAndWeakPasswordsAreRefused() throws Exception {
        ChangePasswordActivity screen = SettingsFragmentTest.openFromSettings(ChangePasswordActivity.class, 1).setup().get();
        // Each call checks one rule. "258" is refused as too short, a shorter repeat and a
        // different repeat are refused next, and "7777", "3456" and "9876" (one repeated digit,
        // digits counting up, digits counting down) are refused as weak.
        assertEquals(screen.getString(R.string.enter_new_password), submit(screen, "258", "258"));
        assertEquals(screen.getString(R.string.enter_re_new_password), submit(screen, "2580", "258"));
        assertEquals(screen.getString(R.string.equals_password), submit(screen, "2580", "2581"));
        assertEquals(screen.getString(R.string.enter_stronger_password), submit(screen, "7777", "7777"));
        assertEquals(screen.getString(R.string.enter_stronger_password), submit(screen, "3456", "3456"));
        assertEquals(screen.getString(R.string.enter_stronger_password), submit(screen, "9876", "9876"));
        // nothing was sent: the old password still signs in
        assertEquals(MainMenuActivity.class.getName(), signIn("demo@example.com", "demo1234").getComponent().getClassName());
    }
}
