/*
 * Shows PaymentInfoFragment2 on a screen with an up arrow and an action bar colored by AppUtils.
 * Every activity result is passed unfiltered to one optional ResultListener registered through
 * setListener.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.PaymentInfoFragment2;
import com.tornelix.gw.util.AppUtils;

public class PaymentInfoActivity extends SingleFragmentActivity {
    /**
     * A later setListener call replaces this reference. While it is null, incoming results are
     * dropped.
     */
    private ResultListener listener = null;

    public static interface ResultListener {
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    public void setListener(ResultListener l) {
        listener = l;
    }

    @Override
    protected Fragment createFragment() {
        return new PaymentInfoFragment2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener != null) {
            listener.onResult(requestCode, resultCode, data);
        }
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
}
