package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.SplashFragment;

public class SplashScreenAlphaAnimActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new SplashFragment();
    }

    /**
     * Back presses are ignored, so the splash cannot be left early.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Unlike the other screens, this one skips getSupportActionBar().setDisplayHomeAsUpEnabled(true) and the action bar color.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
