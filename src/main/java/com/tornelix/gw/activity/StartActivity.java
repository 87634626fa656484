/*
 * Acts as the launch entry point: it starts Crashlytics through Fabric, opens
 * SplashScreenAlphaAnimActivity and finishes itself at once, so it does not stay behind the splash
 * screen. Back presses here are ignored.
 */
package com.tornelix.gw.activity;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

public class StartActivity extends Activity {
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        startActivity(new Intent(this, SplashScreenAlphaAnimActivity.class));
        finish();
    }
}
