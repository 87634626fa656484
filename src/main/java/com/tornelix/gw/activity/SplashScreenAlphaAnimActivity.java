package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.m;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.SplashFragment;

public class SplashScreenAlphaAnimActivity extends SingleFragmentActivity {
    @Override
    protected m createFragment() {
        return new SplashFragment();
    }

    /**
     * Back presses are ignored, so the splash cannot be left early.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Unlike the other screens, this one skips g().a(true) and the action bar color.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
