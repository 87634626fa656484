/*
 * Lists the user's active rides. On attach it builds a date filter covering the next 90 days;
 * loadRides then clears the list and sends a ride-list request and a user-info request, whose
 * replies arrive in ridesCallback and detailsCallback. Tapping a row opens ride details with the
 * reservation number and the stored email. The host MyRidesActivity holds a refresh listener, and
 * every call to it reloads the whole list. Every callback checks getActivity first, so replies
 * that arrive after detaching change nothing.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.MyRidesActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.adapter.RideAdapter;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GetRidesListRequest;
import com.tornelix.gw.model.GetUserInfo2Result;
import com.tornelix.gw.model.GetUserInfoRequest;
import com.tornelix.gw.model.PastRidesResponse;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.model.RideFilter;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideApiClient.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * SimpleDateFormat uses the default locale; the annotation silences that lint warning. Shows active
 * rides, list type 0, and fetches the user's email for the detail screen. The active counterpart of
 * PastRidesFragment.
 */
@SuppressLint("SimpleDateFormat")
public class ActiveRidesFragment extends Fragment {

	/**
	 * Used as the crash reporter's current-screen value and as the toString result.
	 */
	private final String fragmentName = "ActiveRidesFragment";
	private View rootView = null;
	private ListView listView = null; 
	private RideAdapter adapter = null;
	private String userEmail = "";
	private RideApiClient ridesService = null;
	/**
	 * Read from the PREFS_FILE preferences in onActivityCreated; it is an empty string when no
	 * session is stored.
	 */
	private String sessionToken = null;
	public boolean isLoading = false;
	public TextView emptyView = null;
	public RideFilter rideFilter = null;
	public String startDate = "";
	public String endDate = "";
	SimpleDateFormat dateFormat = null;
	public Calendar calendar = null;

	/**
	 * Clears first so each reload replaces the rows rather than appending to them.
	 */
	private void loadRides() {
		// adapter and emptyView must already exist, so loadRides works only after onCreateView and
		// onActivityCreated have run.
		adapter.clear();
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(View.GONE);

		// Both requests are sent on every load, so the stored email is refreshed together with the
		// rides.
		GetRidesListRequest req = new GetRidesListRequest();
		req.setApiKey("YOUR_API_KEY");
		req.setSessionToken(sessionToken);
		req.setRideType(0);
		// The 90-day rideFilter applies only when AppUtils.profileType is 1; otherwise an empty
		// RideFilter is sent.
		if (AppUtils.profileType == 1)
			req.setFilter(rideFilter);
		else
			req.setFilter(new RideFilter());

		ridesService.getRidesList(getActivity(), ridesCallback,
				req, true);

		GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
		userInfoRequest.setApiKey("YOUR_API_KEY");
		userInfoRequest.setSessionToken(sessionToken);

		ridesService.getUserInfo(getActivity(), detailsCallback,
				userInfoRequest, false);
	}

	/**
	 * Shows the returned rides in place of the rows. An empty result or a failure shows the empty
	 * view; nothing happens once detached.
	 */
	private ResultCallback ridesCallback = new ResultCallback() {
		public void onResult(ApiResponse result) {

			if (getActivity() != null) {
				// Only code 999 with a PastRidesResponse fills the rows; 999 with any other reply
				// type leaves the list as loadRides left it, empty and with the empty text hidden.
				if (result.getCode() == 999) {
					if (result instanceof PastRidesResponse) {
						PastRidesResponse ridesResponse = (PastRidesResponse) result;
						// An empty reply keeps the rows that loadRides already cleared and only
						// shows the empty text.
						if (ridesResponse.getRides().size() == 0) {
							emptyView.setVisibility(View.VISIBLE);
						} else {
							// A reply replaces the rows and the empty text, so a reload that
							// overlaps the first load does not list the rides twice.
							adapter.clear();
							emptyView.setVisibility(View.GONE);
							for (Ride ride : ridesResponse.getRides()) {
								adapter.addRide(ride);
							}
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					// Any other code shows the empty text; no message dialog is shown for a list
					// failure, unlike in detailsCallback.
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	 
	/**
	 * The host must be MyRidesActivity, or the cast throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the crash reporter's screen key, then registers ridesListener with the host,
		// replacing whatever listener the host held before.
		Crashlytics.setString("Current Fragment", fragmentName);
		((MyRidesActivity) getActivity())
				.setListener(ridesListener);
		// Inflated without a parent; the container argument is not used.
		rootView = inflater.inflate(R.layout.active_past_rides, null);
		listView = (ListView) rootView.findViewById(R.id.lvRides);
		listView.setOnItemClickListener(itemClickListener); 
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		return rootView;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			Ride ride = adapter.getRide(position);

			Intent intent = new Intent(getActivity(),
					RideDetailsActivity.class);
			intent.putExtra("RES_NO", ride.getResNo());
			// userEmail stays empty until detailsCallback has stored it.
			intent.putExtra("USER_EMAIL", userEmail);

			// The host keeps one listener: the list that opens a ride is the one reloaded.
			((MyRidesActivity) getActivity()).setListener(ridesListener);
			// Started from the activity rather than the fragment, so the result is delivered to
			// MyRidesActivity's onActivityResult and not to this fragment's.
			getActivity().startActivityForResult(intent, 0);
		}
	};

	/**
	 * Only stores the email passed to ride details; failures show the server message or a generic
	 * one.
	 */
	private ResultCallback detailsCallback = new ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
			if (getActivity() != null) {

				if (result.getCode() == 999) {
					if (result instanceof GetUserInfo2Result) {
						GetUserInfo2Result userInfoResult = (GetUserInfo2Result) result;
						// Overwritten on every successful reply, so each reload picks up the
						// current email.
						userEmail = userInfoResult.getUserInfo().getEmail();
					} 
				} else {
					// A blank or whitespace-only message counts as missing and gets the generic
					// text.
					if (result.getMessage() != null && result.getMessage().trim().length() != 0)
						AppUtils.showMessageDialog(getActivity(), "Active Rides", result.getMessage(), null);
					else
						AppUtils.showMessageDialog(getActivity(), "Active Rides", "An error occured", null);
				}
			}
		}
	};

	/**
	 * The host calls this when rides change, which triggers a full reload.
	 */
	private MyRidesActivity.RidesRefreshListener ridesListener = new MyRidesActivity.RidesRefreshListener() {
		@Override
		public void onRidesChanged() {
			loadRides();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here rather than in onCreateView; the list needs it before the first loadRides
		// call below.
		adapter = new RideAdapter(getActivity());
		listView.setAdapter(adapter);

		ridesService = RideApiClient.getInstance();

		// MODE_PRIVATE is reached through the activity instance, but it is the static Context
		// constant.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE",
				getActivity().MODE_PRIVATE).getString("SESSION_TOKEN", "");

		// The pattern yyyy-MM-dd uses the default locale, which the class annotation allows.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		rideFilter = new RideFilter();

		// Start is today and end is 90 days ahead, both as yyyy-MM-dd, as on Locate My Driver.
		calendar = Calendar.getInstance();
		startDate = dateFormat.format(calendar.getTime());
		// Adding 90 days moves this same calendar forward, rolling over month and year ends, so
		// startDate has to be formatted before this line.
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		endDate = dateFormat.format(calendar.getTime());
		rideFilter.setStartDate(startDate);
		rideFilter.setEndDate(endDate);
		// Filter type 1 is set together with the dates; loadRides sends this filter only when
		// AppUtils.profileType is 1.
		rideFilter.setFilterType(1);

		// A transparent divider leaves only the gap set on the next line between rows.
		listView.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
		// setDividerHeight takes pixels.
		listView.setDividerHeight(25);
		// First load; later loads come from ridesListener.
		loadRides();
	}

	@Override
	public String toString() {
		return fragmentName;
	}

}
