/*
 * Shows ReviewRideFragment with an up arrow and an action bar colored by AppUtils. It handles no
 * results and keeps no state of its own.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.ReviewRideFragment;
import com.tornelix.gw.util.AppUtils;

public class RideReviewActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        // Each call returns a new fragment instance.
        return new ReviewRideFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
