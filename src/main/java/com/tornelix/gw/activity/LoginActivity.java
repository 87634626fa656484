/*
 * Hosts LoginFragment, which createFragment hands to the single-fragment base class, and adjusts
 * the action bar once the base onCreate has run.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.LoginFragment;
import com.tornelix.gw.util.AppUtils;

/**
 * Sign-in screen. The content comes from the LoginFragment returned by createFragment; it is the
 * root screen reached from the splash and from a forced or chosen sign-out, so it shows no up button.
 */
public class LoginActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the home button off, the action bar icon does not act as a control on this root
        // screen.
        getSupportActionBar().setHomeButtonEnabled(false);
        // The app's bar colour is applied through AppUtils after the button setting.
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }
}
