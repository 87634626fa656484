/*
 * JUnit hooks start a stub before each test and stop it afterwards, and repoint the static service
 * URLs at it, so app code under test talks only to that stub. The static helpers drive screens
 * under Robolectric: signIn walks the sign-in form, tap clicks only visible views, and settle,
 * waitFor and turnBeforeTheAnswers pump the main looper so replies of background calls reach the
 * screens.
 */
package com.tornelix.gw;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.tornelix.companycar.R;
import com.tornelix.gw.activity.LoginActivity;

import com.tornelix.gw.common.AppConstants;
import com.tornelix.stub.RideServiceStub;

/**
 * Base of the screen tests: each test runs the app's own code against a fresh ride-service stand-in
 * started in this process, to which the app's settings point.
 */
public abstract class RideServiceTestCase {

    protected RideServiceStub service;

    @Before
    public void startService() throws Exception {
        service = RideServiceStub.start(0);
        // AppConstants fields are static and shared, so they are reset here before every test to
        // the new stub's address.
        AppConstants.RIDE_SERVICE_URL = service.baseUrl() + "/RideService.asmx";
        AppConstants.GOOGLE_API_BASE = service.baseUrl();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Signs in on the sign-in screen with e-mail and password; returns the intent of the screen it opens. */
    public static Intent signIn(String email, String password) throws Exception {
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets calls that the sign-in screen starts by itself answer before any tap.
        settle();
        tap(login.findViewById(R.id.btnWithEmail));
        ((EditText) login.findViewById(R.id.etEmailUser)).setText(email);
        ((EditText) login.findViewById(R.id.etPasswordUser)).setText(password);
        tap(login.findViewById(R.id.btnLogin));
        // peek leaves the queued intent in place, so getNextStartedActivity below still returns
        // it.
        waitFor("the main menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Clicks a view as a person does: only one that shows. */
    public static void tap(View view) {
        // isShown is false if the view or any ancestor is not visible, so the test fails instead
        // of clicking a hidden view.
        assertTrue(view + " shows", view.isShown());
        view.performClick();
    }

    /** Gives the calls that a screen starts on its own a second to answer. */
    public static void settle() throws Exception {
        // Forty rounds of idle plus a 25 ms sleep give about one second.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Does what a person does on a screen, then turns the phone before the calls it started answer; they answer after the turn. */
    public static void turnBeforeTheAnswers(ActivityController<?> screen, Runnable action) throws Exception {
        PausedExecutorService network = new PausedExecutorService(); // holds the calls until the turn is done
        // AsyncTasks started from now on wait in network instead of running.
        ShadowPausedAsyncTask.overrideExecutor(network);
        try {
            action.run();
            screen.recreate();
        } finally {
            // Restored in finally so later code runs tasks normally even if action or recreate
            // throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held calls run only now, against the recreated screen, and settle then delivers
        // their results.
        network.runAll();
        settle();
    }

    /** Runs the main looper (where the replies of the background calls arrive) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, checking the condition after each idle.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
