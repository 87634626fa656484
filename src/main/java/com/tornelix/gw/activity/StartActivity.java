package com.tornelix.gw.activity;

import a.a.a.a.c;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.a.a.a_2;

public class StartActivity extends Activity {
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the splash is started.
        c.a(this, new a_2());

        startActivity(new Intent(this, SplashScreenAlphaAnimActivity.class));
        // Calling finish() keeps this screen out of the back stack, and back presses here are
        // ignored as well.
        finish();
    }
}
