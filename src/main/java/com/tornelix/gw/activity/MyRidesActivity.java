/*
 * Shows rides on two pages, active at index 0 and past at index 1, in a ViewPager kept in step
 * with action-bar tabs. Swiping selects the matching tab through onPageSelected, and picking a tab
 * moves the pager. The starting page comes from the intent's int extra "tab", which defaults to 0.
 * Each RESULT_OK result from a launched screen is reported to the registered RidesRefreshListener
 * through onRidesChanged.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.tornelix.companycar.R;
import com.tornelix.gw.BaseActivity;
import com.tornelix.gw.fragments.ActiveRidesFragment;
import com.tornelix.gw.fragments.PastRidesFragment;
import com.tornelix.gw.util.AppUtils;

public class MyRidesActivity extends BaseActivity implements ViewPager.OnPageChangeListener, android.support.v7.app.ActionBar.TabListener {
    private ViewPager pager = null;
    private RidesRefreshListener listener = null;
    /**
     * Stays null until FragmentPagerAdapter.getItem is called for its position, and each such call
     * replaces it with a new instance.
     */
    private ActiveRidesFragment activeRidesFragment = null;
    private PastRidesFragment pastRidesFragment = null;

    public static interface RidesRefreshListener {
        public void onRidesChanged();
    }

    public void setListener(RidesRefreshListener l) {
        listener = l;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Tab indices match page positions because the tabs are added in page order, so this keeps
        // the highlighted tab on the page the user swiped to.
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
        // Selecting a tab moves the pager to the index that tab.getPosition() returns.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Any request code counts here; only the result code is checked. The listener must be
            // registered before a successful result arrives.
            listener.onRidesChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rides);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
        setTitle(R.string.my_rides);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new RidesPagerAdapter(getSupportFragmentManager()));

        pager.setOnPageChangeListener(this);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // tab navigation mode
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);

        // Adding the first tab selects it, which calls onTabSelected and moves the pager. That is
        // why pager must already be assigned and given its adapter above this line.
        actionBar.addTab(actionBar.newTab().setText(R.string.active_rides).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.past_rides).setTabListener(this));

        // Runs after both tabs exist, because a page change fires onPageSelected, which selects
        // the tab at the same index.
        pager.setCurrentItem(getIntent().getIntExtra("tab", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class RidesPagerAdapter extends FragmentPagerAdapter {
        public RidesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two tabs added in onCreate.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // A position other than 0 or 1 leaves fragment null. The count of 2 keeps the pager
            // from asking for such positions.
            Fragment fragment = null;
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
