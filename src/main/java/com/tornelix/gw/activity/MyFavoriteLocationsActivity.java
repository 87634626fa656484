/*
 * Passes every activity result, whatever its request code or outcome, to the single
 * FavoriteLocationResultListener registered through setResultListener. With no listener set, the
 * result is dropped.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.FavoriteLocationsFragment;
import com.tornelix.gw.util.AppUtils;

public class MyFavoriteLocationsActivity extends SingleFragmentActivity {
	
	private FavoriteLocationResultListener resultListener = null;
	
	public void setResultListener(FavoriteLocationResultListener listener) {
		resultListener = listener;
	}

    @Override
    protected Fragment createFragment() {
        return new FavoriteLocationsFragment();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultListener != null) {
			resultListener.onResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The listener receives the raw request code, result code and intent, which may be null for a
	 * cancelled screen, and does its own filtering.
	 */
	public static interface FavoriteLocationResultListener {
		public void onResult(int requestCode, int resultCode, Intent intent);
	}
    
}
