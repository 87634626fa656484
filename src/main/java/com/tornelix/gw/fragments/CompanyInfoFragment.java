/*
 * Shows the company information page from the URL cached in RideCache inside a WebView. It adds a
 * contact menu item that calls the reservations number. onActivityCreated sets appSettings,
 * configures the WebView and loads the page. The menu handler reads appSettings, so it relies on
 * that setup having run.
 */
package com.tornelix.gw.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideCache;

public class CompanyInfoFragment extends Fragment {

	private final String fragmentTag = "CompanyInfoFragment";

	private View rootView = null;

	private RideCache appSettings = null;

	private WebView webView = null;

	private String companyInfoUrl = null;

	private String email = null;

	public CompanyInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.company_info_web, null);

		webView = (WebView) rootView
				.findViewById(R.id.webView_about_us);

		return rootView;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.company_info_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contact_us:
			// Passes the provider name and reservations phone number from RideCache to
			// AppUtils.callContact.
			AppUtils.callContact(getActivity(),appSettings.getProviderName(), appSettings.getReservationsPhoneNumber());
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);

		// show the options menu with the contact item
		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.company_info));

		appSettings = RideCache.getInstance(getActivity()); 

		companyInfoUrl = appSettings.getCompanyInfoUrl();

		// Pinch zoom stays enabled but the on-screen zoom buttons are hidden. With a wide
		// viewport, an initial scale of 1 percent is raised to the smallest scale WebView allows,
		// so the page opens fully zoomed out.
		WebSettings settings = webView.getSettings();

		settings.setDefaultTextEncodingName("utf-8");
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		webView.setInitialScale(1);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(companyInfoUrl);

		email = appSettings.getReservationsPhoneNumber();

	}

	@Override
	public String toString() {
		return fragmentTag;
	}

}
