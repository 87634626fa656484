/*
 * Follows the app's start-up chain: the launcher screen starts the splash screen and finishes, and
 * the splash screen hands over to sign-in after a delay and finishes too. Each step is built from
 * the intent the one before it started.
 */
package com.tornelix.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherOpensSplashWhichHandsOverToSignIn() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // `getNextStartedActivity` returns the intent the launcher started during setup.
        Intent splashIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SplashScreenAlphaAnimActivity.class.getName(), splashIntent.getComponent().getClassName());
        assertTrue(start.isFinishing());

        Activity splash = Robolectric.buildActivity(SplashScreenAlphaAnimActivity.class, splashIntent).setup().get();
        // Moves the main looper's clock ahead two seconds so the splash screen's delayed handover
        // runs. The sign-in intent is only there after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
