/*
 * Gives SingleFragmentActivity a new CompanyInfoFragment through createFragment. After the base
 * onCreate, it enables the action bar's up arrow and sets its colour through AppUtils.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.CompanyInfoFragment;
import com.tornelix.gw.util.AppUtils;

public class CompanyInfoActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new CompanyInfoFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        // This defers entirely to the base class, because there is no state here to release.
        super.onDestroy();
    }

}
