/*
 * Gives SingleFragmentActivity a new ChangePasswordFragment through createFragment. After the base
 * onCreate, it turns on the up arrow and applies AppUtils' action bar colour.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.ChangePasswordFragment;
import com.tornelix.gw.util.AppUtils;

public class ChangePasswordActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ChangePasswordFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        // Nothing beyond the base class is torn down, since this screen holds no resources itself.
        super.onDestroy();
    }

}
