package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.m;
import android.support.v4.app.r;
import android.support.v4.app.u;
import android.support.v4.app.v;
import android.support.v4.view.ViewPager;

import com.tornelix.companycar.R;
import com.tornelix.gw.BaseActivity;
import com.tornelix.gw.fragments.ActiveRidesFragment;
import com.tornelix.gw.fragments.PastRidesFragment;
import com.tornelix.gw.util.AppUtils;

/**
 * Two pages, active and past rides, are mirrored by two tabs. Page index and tab index both use 0
 * for active and 1 for past, and the two orders have to stay in step.
 */
public class MyRidesActivity extends BaseActivity implements ViewPager.f, android.support.v7.a.a_2.d {
    private ViewPager pager = null;
    private RidesRefreshListener listener = null;
    private ActiveRidesFragment activeRidesFragment = null;
    private PastRidesFragment pastRidesFragment = null;

    public static interface RidesRefreshListener {
        public void onRidesChanged();
    }

    public void setListener(RidesRefreshListener l) {
        listener = l;
    }

    @Override
    public void a(int i2, float f2, int i3) {
    }

    @Override
    public void a(int i) {
        // The new page position is forwarded unchanged, which only works while tab order matches
        // adapter positions.
        g().a(i);
    }

    @Override
    public void b_(int i) {
    }

    @Override
    public void a(android.support.v7.a.a_2.c tab, v ft) {
        // Selecting a tab moves the pager to the index that tab.a() returns.
        pager.setCurrentItem(tab.a());
    }

    @Override
    public void b(android.support.v7.a.a_2.c tab, v ft) {
    }

    @Override
    public void c(android.support.v7.a.a_2.c tab, v ft) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only successful results notify, and the listener has to be set before one arrives.
            listener.onRidesChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rides);
        g().a(true);
        AppUtils.setActionBarColor(this, g());
        setTitle(R.string.my_rides);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new RidesPagerAdapter(f()));

        pager.setOnPageChangeListener(this);

        final android.support.v7.a.a_2 actionBar = g();
        // tab navigation mode
        actionBar.b(2);

        // Tabs are added in adapter order: active first, past second.
        actionBar.a(actionBar.b().a(R.string.active_rides).a(this));
        actionBar.a(actionBar.b().a(R.string.past_rides).a(this));

        // The optional "tab" extra picks the first page shown. Without it, page 0 (active rides)
        // is shown.
        pager.setCurrentItem(getIntent().getIntExtra("tab", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class RidesPagerAdapter extends u {
        public RidesPagerAdapter(r fm) {
            super(fm);
        }

        @Override
        public int b() {
            // This count must match the two tabs added in onCreate.
            return 2;
        }

        @Override
        public m a(int position) {
            m fragment = null;
            // Each call builds a new fragment and overwrites the stored reference. Positions other
            // than 0 and 1 return null.
            switch (position) {
                case 0:
                    fragment = activeRidesFragment = new ActiveRidesFragment();
                    break;
                case 1:
                    fragment = pastRidesFragment = new PastRidesFragment();
                    break;
            }
            return fragment;
        }
    }
}
