/*
 * Gives SingleFragmentActivity a new AirportsAirlinesFragment through createFragment. Once the
 * base onCreate has run, it shows the action bar's up arrow and applies the colour from
 * AppUtils.setActionBarColor.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.AirportsAirlinesFragment;
import com.tornelix.gw.util.AppUtils;

public class AirportsAirlinesActivity extends SingleFragmentActivity {

    

    @Override
    protected Fragment createFragment() {
        return new AirportsAirlinesFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        // This only defers to the base class, because the screen keeps no state of its own to
        // release.
        super.onDestroy();
    }

}
