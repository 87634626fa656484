/*
 * Loads the page named by the host intent's "url" extra into a WebView with built-in zoom. An
 * "activity" extra of 8 also switches on the wide viewport. onActivityCreated sets the default
 * zoom afterwards, which works because webView is assigned in onCreateView, which runs first.
 */
package com.tornelix.gw.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tornelix.companycar.R;

public class WebPageFragment extends Fragment {

	private View rootView = null;
	private WebView webView;
	
	public WebPageFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.web_view, null);
		
		Intent i = getActivity().getIntent();
		String url = i.getStringExtra("url");
		// A missing extra defaults to 0, which leaves the normal viewport.
		int activityIntID = i.getIntExtra("activity", 0);
		webView = (WebView)rootView.findViewById(R.id.webView1);
        webView.getSettings().setBuiltInZoomControls(true);
        
        // callers passing activity 8 get the page laid out on a wide viewport
        if(activityIntID == 8)
        	webView.getSettings().setUseWideViewPort(true);
        
        webView.loadUrl(url);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Zooms the page out by default, on top of the settings applied in onCreateView.
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}
}
