/*
 * Tests the profile screen reached as entry 0 of Settings. The screen loads the signed-in user's
 * details into its fields, refuses empty required fields on save and reports the service's answer
 * in a message dialog. save triggers the save menu item and returns the message of the first
 * non-progress alert. Tests then press that dialog's button and check whether the screen finished
 * and what a reopened screen shows.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.GeneralSettingsActivity;

/** Profile screen: loads the user's details and saves the edited ones. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsFragmentTest extends RideServiceTestCase {

    private static GeneralSettingsActivity openProfile() throws Exception {
        // The first-name field is empty until the profile arrives, so a non-empty value marks the
        // load as done.
        final GeneralSettingsActivity profile = SettingsFragmentTest.openFromSettings(GeneralSettingsActivity.class, 0).setup().get();
        waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field(profile, R.id.etFirstNameInfo).length() > 0;
            }
        });
        return profile;
    }

    private static String field(GeneralSettingsActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static String save(GeneralSettingsActivity profile) throws Exception {
        // Clearing the recorded dialogs first stops an earlier answer from satisfying the wait
        // below.
        ShadowAlertDialog.reset();
        // The item goes through the activity's menu handler with the options-panel feature id.
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_save));
        waitFor("an answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ProgressDialog is an AlertDialog, so it is excluded; the wait ends at the first
                // message dialog.
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loadsAndSavesTheProfile() throws Exception {
        GeneralSettingsActivity profile = openProfile();
        assertEquals("Ann", field(profile, R.id.etFirstNameInfo));
        assertEquals("Cole", field(profile, R.id.etLastNameInfo));
        assertEquals("2125551234", field(profile, R.id.etPhoneInfo));
        assertEquals("demo@example.com", field(profile, R.id.tvEmailUserInfo));

        Switch autoLogin = (Switch) profile.findViewById(R.id.switchAutoLogin);
        assertTrue(autoLogin.isChecked());

        ((EditText) profile.findViewById(R.id.etLastNameInfo)).setText("Cole-Smith");
        autoLogin.setChecked(false);
        assertEquals("Settings successfully saved.", save(profile));
        // The default of true makes this fail if the key was never written.
        assertFalse(profile.getSharedPreferences("PREFS_FILE", 0).getBoolean("CAN_LOGIN_WIHOUT_PIN", true));
        // Pressing OK on the success message closes the screen; reopening must then show the saved
        // values.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(profile.isFinishing());

        GeneralSettingsActivity again = openProfile();
        assertEquals("Cole-Smith", field(again, R.id.etLastNameInfo));
        assertFalse(((Switch) again.findViewById(R.id.switchAutoLogin)).isChecked());
    }

    @Test
    public void aSaveTheServiceRefusesIsReported() throws Exception {
        GeneralSettingsActivity profile = openProfile();
        ((EditText) profile.findViewById(R.id.etFirstNameInfo)).setText("  "); // passes the screen, not the service
        // The refusal also arrives as a message whose OK closes the screen, and the reopened
        // profile keeps the old first name.
        assertEquals("Settings did not save.", save(profile));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(profile.isFinishing());
        assertEquals("Ann", field(openProfile(), R.id.etFirstNameInfo));
    }

    @Test
    public void aSaveAnsweredAfterTheScreenTurnedKeepsTheScreen() throws Exception {
        final ActivityController<GeneralSettingsActivity> profile = SettingsFragmentTest.openFromSettings(GeneralSettingsActivity.class, 0).setup();
        waitFor("the profile", () -> field(profile.get(), R.id.etFirstNameInfo).length() > 0);
        // The edit and the save run inside the callback passed to turnBeforeTheAnswers;
        // profile.get() afterwards returns the activity the controller then holds.
        turnBeforeTheAnswers(profile, () -> {
            ((EditText) profile.get().findViewById(R.id.etLastNameInfo)).setText("Cole-Smith");
            profile.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_save));
        });
        assertEquals("Cole-Smith", field(profile.get(), R.id.etLastNameInfo));
        assertFalse(profile.get().isFinishing());
    }

    @Test
    public void emptyRequiredFieldsAreRefused() throws Exception {
        GeneralSettingsActivity profile = openProfile();
        int[] required = {R.id.etFirstNameInfo, R.id.etLastNameInfo, R.id.etPhoneInfo};
        String[] messages = {profile.getString(R.string.enter_first_name), profile.getString(R.string.enter_last_name),
                profile.getString(R.string.enter_phone_number)};
        // required and messages are parallel arrays and must keep the same order and length.
        for (int i = 0; i < required.length; i++) {
            TextView field = (TextView) profile.findViewById(required[i]);
            // The text is copied before clearing, so each field is restored and only one field is
            // empty per save.
            CharSequence kept = field.getText().toString();
            field.setText("");
            assertEquals(messages[i], save(profile));
            field.setText(kept);
        }
        ((EditText) profile.findViewById(R.id.etAltPhoneInfo)).setText("");
        assertEquals("Settings successfully saved.", save(profile)); // the alternate phone is optional
        // The success dialog is left unanswered here, so the screen is still open.
        assertFalse(profile.isFinishing());
    }
}
