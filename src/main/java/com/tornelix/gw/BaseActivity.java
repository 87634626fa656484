/*
 * Shared base for the app's screens. onCreate turns on the action-bar home button and, once per
 * process, starts Crashlytics crash reporting through Fabric and switches AppUtils.debugLogging
 * on. onOptionsItemSelected then decides what the home button does: it closes the current screen
 * on every screen except MainMenuActivity.
 */
package com.tornelix.gw;

import io.fabric.sdk.android.Fabric;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.util.AppUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar is null when the theme provides none, so the home button is set up only
        // when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // initialise only once per process
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new com.crashlytics.android.Crashlytics());
            // This is set only in the first-initialisation branch, so later activities in the same
            // process skip the assignment.
            AppUtils.debugLogging = true;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // the main menu leaves the home button unhandled, every other screen closes itself
                if (this instanceof MainMenuActivity) {
                    // Returning false marks the item as not consumed, so another handler may still
                    // act on it.
                    return false;
                } else {
                    finish();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
