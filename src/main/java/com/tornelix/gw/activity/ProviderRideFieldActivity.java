/*
 * Hosts ProviderRideFieldFragment and forwards every activity result, unfiltered, to an optional
 * ResultListener. Results are dropped when none is set. It also declares FieldsListener, the
 * callback RideDetailsActivity invokes with a RideField list for request code 2106.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.ProviderRideFieldFragment;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

public class ProviderRideFieldActivity extends SingleFragmentActivity {
    /**
     * Replaced by each setListener call.
     */
    private ResultListener listener = null;

    public static interface ResultListener {
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    public static interface FieldsListener {
        /**
         * RideDetailsActivity passes the list read from the "prfList" extra, which is null when
         * that extra is absent.
         */
        public void onFieldsSelected(ArrayList<RideField> rideFields);
    }

    public void setListener(ResultListener l) {
        listener = l;
    }

    @Override
    protected Fragment createFragment() {
        return new ProviderRideFieldFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener != null) {
            listener.onResult(requestCode, resultCode, data);
        }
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
