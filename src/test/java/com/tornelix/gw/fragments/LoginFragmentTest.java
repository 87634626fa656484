/*
 * Drives LoginActivity under Robolectric against the ride service the tests talk to, and checks
 * three things: which screen starts next, which dialog message appears and what is stored in the
 * "PREFS_FILE" shared preferences. Each test opens the screen with open(), which keeps the
 * controller in a field so the test can later pause, resume or turn that same activity. Service
 * answers arrive asynchronously, so the helpers poll for the latest non-progress alert dialog or
 * the next started intent instead of asserting at once. Because the latest alert dialog is tracked
 * globally, tests call ShadowAlertDialog.reset() between steps so an older dialog is not read as
 * the new answer.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.ResetPasswordActivity;
import com.tornelix.gw.activity.TermsAndConditionsActivity;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.util.AppUtils;

/** Sign-in screen: e-mail, device and new-user sign-in, the profile choice, terms and the service's refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends RideServiceTestCase {

    /**
     * Replaced on every open() call, so it always belongs to the activity the test opened most
     * recently.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity open() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible;
        // settle() then lets pending work finish before any view is touched.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Casts without checking, so the id must name an EditText in the layout currently shown; a
     * failure here usually means the button that reveals that form was not tapped first.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        // Returns null only when no alert dialog has appeared since the last reset; otherwise it
        // may be a dialog from an earlier step, and String.valueOf turns a null message into
        // "null".
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits for the dialog that answers a call (past the progress dialog) and returns its message. */
    private static String answer() throws Exception {
        waitFor("the answer", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so while a call runs the latest dialog
            // is the spinner; the instanceof check keeps waiting until the real reply replaces it.
            return d != null && !(d instanceof ProgressDialog);
        });
        return dialogMessage();
    }

    /** Presses a button of the latest dialog (the press is handed on through the main looper). */
    private static void press(int button) {
        // Assumes a dialog is showing and has that button; otherwise this throws
        // NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextScreen(final Activity a) throws Exception {
        // peek leaves the intent queued, so the getNextStartedActivity call after the wait
        // consumes exactly that intent; calling it again would return the following intent or
        // null.
        waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    /**
     * Returns while the sign-in call is still running; callers follow with answer() or
     * nextScreen() to wait for the result.
     */
    private LoginActivity emailLogin(String email, String password) throws Exception {
        LoginActivity a = open();
        tap(a.findViewById(R.id.btnWithEmail));
        type(a, R.id.etEmailUser, email);
        type(a, R.id.etPasswordUser, password);
        tap(a.findViewById(R.id.btnLogin));
        return a;
    }

    @Test
    public void emailSignInOpensTheMainMenuAndKeepsTheSession() throws Exception {
        assertEquals(MainMenuActivity.class.getName(), screen(signIn("demo@example.com", "demo1234")));
        // The "" default means a missing token fails the isEmpty check the same way an empty one
        // does.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_FILE", 0).getString("SESSION_TOKEN", "");
        assertFalse(token.isEmpty());
        // containsValue scans every stored entry, so the plain password must not appear under any
        // key, not only under an obvious one.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_FILE", 0).getAll().containsValue("demo1234"));
    }

    @Test
    public void deviceSignInWithPinOpensTheMainMenu() throws Exception {
        // commit() writes before returning, so the device id is already stored when open() builds
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit()
                .putString("UUID", "demo-device-0001").commit();
        LoginActivity a = open();
        tap(a.findViewById(R.id.btnWithDevice));
        type(a, R.id.etPasscodeUser, "1234"); // the fourth digit signs in
        assertEquals(MainMenuActivity.class.getName(), screen(nextScreen(a)));
    }

    @Test
    public void refusedSignInsStayOnTheScreenWithTheirMessage() throws Exception {
        LoginActivity a = emailLogin("demo@example.com", "wrong-one");
        // A wrong password gets a service refusal; only the start of the message is fixed, so any
        // text after it is ignored.
        assertTrue(answer().startsWith("Email Address and/or Passcode are invalid."));
        // The password field is emptied after a refusal, and no screen is started.
        assertEquals("", ((EditText) a.findViewById(R.id.etPasswordUser)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Without the reset, the refusal dialog above would still be the latest and the next check
        // could pass by mistake.
        ShadowAlertDialog.reset();
        a = emailLogin("", "demo1234");
        // Read at once, without answer(): the empty-email warning must be shown during the tap
        // itself, before any call is sent.
        assertEquals(a.getString(R.string.enter_email), dialogMessage());

        ShadowAlertDialog.reset();
        // Nothing listens on port 1 of the loopback address, so the request fails with a
        // connection error, and the "No connection" message is expected.
        AppConstants.RIDE_SERVICE_URL = "http://127.0.0.1:1/RideService.asmx";
        a = emailLogin("demo@example.com", "demo1234");
        assertEquals("Sorry, login failed. No connection", answer());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void updateTheAppAnswerLeadsToTheStorePage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Lowering the reported versionName makes the service reject the client, and the test
        // expects that version string echoed in the message.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        final LoginActivity a = emailLogin("demo@example.com", "demo1234");
        assertEquals("Client version 0.9 is not supported.\nPress OK to update.", answer());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void userWithoutProfileChoosesToCreateOne() throws Exception {
        LoginActivity a = emailLogin("nina@example.com", "nina1234");
        // Looked up through ShadowDialog and recognised by its create button, so a progress dialog
        // that is still latest does not end the wait early.
        waitFor("the profile choice", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_create) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_create).performClick();
        assertEquals(MainMenuActivity.class.getName(), screen(nextScreen(a)));
        assertFalse(a.getSharedPreferences("PREFS_FILE", 0).getAll().containsValue("nina1234"));
    }

    @Test
    public void newUserAcceptsTheTermsAndRegisters() throws Exception {
        // The flag is static and lives on across tests, so it is set here to make the first
        // Register lead to the terms instead of registering.
        AppUtils.termsAccepted = false;
        LoginActivity a = open();
        tap(a.findViewById(R.id.btnNewUser));
        type(a, R.id.etFirstNameReg, "Zoe");
        type(a, R.id.etLastNameReg, "Ray");
        type(a, R.id.etEmailUserReg, "zoe@example.com");
        type(a, R.id.etReEmailUserReg, "zoe@example.com");
        type(a, R.id.etPasswordUserReg, "secret12");
        type(a, R.id.etRePasswordUserReg, "secret12");
        type(a, R.id.etPhoneReg, "2125550000");
        tap(a.findViewById(R.id.btnRegister));

        // Read without waiting: the terms screen is started synchronously by the Register tap.
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), screen(terms));
        assertEquals("http://127.0.0.1/company/terms", terms.getStringExtra("url"));
        assertTrue(terms.getBooleanExtra("showDialog", false));
        // Built from the exact intent, so the url and showDialog extras reach it; the positive
        // press accepts and closes it.
        Activity t = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(t.isFinishing());

        // Pausing and resuming the login screen is what refreshes the terms label; after that, the
        // second Register goes through to the main menu.
        controller.pause().resume();
        assertEquals("Terms & Conditions accepted", ((TextView) a.findViewById(R.id.tvTermsAndConditions)).getText().toString());
        tap(a.findViewById(R.id.btnRegister));
        assertEquals(MainMenuActivity.class.getName(), screen(nextScreen(a)));
    }

    @Test
    public void registrationChecksTheFormBeforeSending() throws Exception {
        // Terms already accepted, so only the form checks stand between the tap and sending.
        AppUtils.termsAccepted = true;
        LoginActivity a = open();
        tap(a.findViewById(R.id.btnNewUser));
        type(a, R.id.etFirstNameReg, "Zoe");
        type(a, R.id.etLastNameReg, "Ray");
        type(a, R.id.etEmailUserReg, "zoe@example.com");
        // The e-mails differ while the passwords match, so the e-mail comparison alone triggers
        // this refusal.
        type(a, R.id.etReEmailUserReg, "zoe@example.org");
        type(a, R.id.etPasswordUserReg, "2580");
        type(a, R.id.etRePasswordUserReg, "2580");
        type(a, R.id.etPhoneReg, "2125550000");
        tap(a.findViewById(R.id.btnRegister));
        assertEquals(a.getString(R.string.emails_is_not_equals), dialogMessage());

        type(a, R.id.etReEmailUserReg, "zoe@example.com");
        // The repeat is cleared and the strength message is still expected, so strength is checked
        // before the two passwords are compared.
        type(a, R.id.etRePasswordUserReg, "");
        for (String weak : new String[] {"1234", "98765", "7777"}) {
            type(a, R.id.etPasswordUserReg, weak);
            tap(a.findViewById(R.id.btnRegister));
            // The weak password is the assertion message, so a failure names which one got
            // through.
            assertEquals(weak, a.getString(R.string.enter_stronger_password), dialogMessage());
        }

        type(a, R.id.etPasswordUserReg, "2580");
        // "2580" passes the strength check, so this mismatch reaches the equality check.
        type(a, R.id.etRePasswordUserReg, "2581");
        tap(a.findViewById(R.id.btnRegister));
        assertEquals(a.getString(R.string.passwords_is_not_equals), dialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void termsCanBeReadWithoutBeingAskedToAccept() throws Exception {
        LoginActivity a = open();
        tap(a.findViewById(R.id.btnNewUser));
        // Opened from the registration form's terms row, which sets showDialog to false.
        tap(a.findViewById(R.id.llTermsAndConditions));
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertFalse(terms.getBooleanExtra("showDialog", true));
        // After the reset, any alert dialog must come from the terms screen itself.
        ShadowAlertDialog.reset();
        Activity t = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        assertEquals("http://127.0.0.1/company/terms", shadowOf((WebView) t.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forgottenPasswordIsResetByMail() throws Exception {
        LoginActivity login = open();
        tap(login.findViewById(R.id.btnForgotPassword));
        Intent i = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), screen(i));

        final ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class, i).setup().get();
        type(r, R.id.etEmail, "bob@example.com");
        type(r, R.id.etReEmail, "bob@example.org");
        shadowOf(r).clickMenuItem(R.id.menu_done);
        // The mismatch is caught locally and shown at once, so dialogMessage needs no wait.
        assertEquals(r.getString(R.string.email_does_not_match), dialogMessage());

        type(r, R.id.etReEmail, "bob@example.com");
        // Clears the mismatch dialog so answer() waits for the service reply instead.
        ShadowAlertDialog.reset();
        shadowOf(r).clickMenuItem(R.id.menu_done);
        assertEquals("Password has been reset and emailed to\nbob@example.com", answer());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the reply closes the reset screen.
        assertTrue(r.isFinishing());
    }

    @Test
    public void answersAfterTheScreenTurnedKeepTheScreen() throws Exception {
        final LoginActivity a = open();
        // The sign-in runs inside turnBeforeTheAnswers with the controller, and afterwards views
        // are read through controller.get(), because after the turn that may be a new activity
        // instance.
        turnBeforeTheAnswers(controller, () -> {
            tap(a.findViewById(R.id.btnWithEmail));
            type(a, R.id.etEmailUser, "demo@example.com");
            type(a, R.id.etPasswordUser, "demo1234");
            tap(a.findViewById(R.id.btnLogin));
        });
        // The typed e-mail survives the turn and the screen is not closed by the late answer.
        assertEquals("demo@example.com", ((EditText) controller.get().findViewById(R.id.etEmailUser)).getText().toString());
        assertFalse(controller.get().isFinishing());

        // Built without an intent, so the reset screen must also work when started with no extras.
        final ActivityController<ResetPasswordActivity> reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup();
        turnBeforeTheAnswers(reset, () -> {
            type(reset.get(), R.id.etEmail, "bob@example.com");
            type(reset.get(), R.id.etReEmail, "bob@example.com");
            shadowOf(reset.get()).clickMenuItem(R.id.menu_done);
        });
        assertEquals("bob@example.com", ((EditText) reset.get().findViewById(R.id.etEmail)).getText().toString());
        assertFalse(reset.get().isFinishing());
    }
}
