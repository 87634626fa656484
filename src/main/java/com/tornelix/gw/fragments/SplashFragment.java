/*
 * Starts a 1.5-second fade-in on the splash image and posts the hand-off to login with that same
 * delay, so the next screen opens as the fade ends. The Handler and the posted Runnable live as
 * long as the fragment, and onDestroy cancels the post.
 */
package com.tornelix.gw.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.tornelix.companycar.R;
import com.tornelix.gw.activity.LoginActivity;

/**
 * Fades the splash picture in, then opens the sign-in screen and closes the splash.
 */
public class SplashFragment extends Fragment {

	static final long FADE_MILLIS = 1500;

	private final Handler handler = new Handler();

	private final Runnable openLogin = new Runnable() {
		@Override
		public void run() {
			// The post can fire after the fragment has left its activity; then there is nothing to
			// start from, so it returns.
			if (getActivity() == null) {
				return;
			}
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.splash, container, false);
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(FADE_MILLIS);
		((ImageView) rootView.findViewById(R.id.ivSplash)).startAnimation(fade);
		handler.postDelayed(openLogin, FADE_MILLIS);
		return rootView;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(openLogin);
		super.onDestroy();
	}
}
