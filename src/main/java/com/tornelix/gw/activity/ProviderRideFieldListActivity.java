/*
 * Shows ProviderRideFieldListFragment with an up arrow and an action bar colored by AppUtils. It
 * handles no results and keeps no state of its own.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.ProviderRideFieldListFragment;
import com.tornelix.gw.util.AppUtils;

public class ProviderRideFieldListActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new ProviderRideFieldListFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed after super.onCreate so the support action bar can be fetched.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
