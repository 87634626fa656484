/*
 * Hosts VehicleTypeFragment, which createFragment hands to the single-fragment base class, and
 * adds an up arrow and the app's bar colour after the base onCreate.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.util.AppUtils;

/**
 * Vehicle type picker, started for request 2105 with the current "VEHICLE_ID". Its
 * VehicleTypeFragment returns the chosen id under the same key.
 */
public class VehicleTypeActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new VehicleTypeFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the sign-in screen, the up arrow is shown, because BookRideFragment opens this
        // picker from its form.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }
}
