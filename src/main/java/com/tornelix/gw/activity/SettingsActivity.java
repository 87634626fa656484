/*
 * Hosts SettingsFragment with an up arrow and a colored action bar. It also offers navigateTo,
 * which maps a position to one of four settings screens opened through startActivity.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.SettingsFragment;
import com.tornelix.gw.util.AppUtils;

public class SettingsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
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

    /**
     * Positions 0 to 3 each open one settings screen, and any other value does nothing. Positions
     * 2 and 3 open nothing while AppUtils.loggedInAsGuest is true.
     */
    public void navigateTo(int position) {
        // Position 0 opens general settings, 1 change password, 2 favorite locations and 3 payment
        // methods. The guest check reads the static AppUtils.loggedInAsGuest at the moment of the
        // call, so a change to that flag takes effect on the next call.
        switch (position) {
            case 0:
                startActivity(new Intent(this, GeneralSettingsActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case 2:
                if (!AppUtils.loggedInAsGuest) {
                    startActivity(new Intent(this, MyFavoriteLocationsActivity.class));
                }
                break;
            case 3:
                if (!AppUtils.loggedInAsGuest) {
                    startActivity(new Intent(this, MyPaymentMethodsActivity.class));
                }
                break;
        }
    }
}
