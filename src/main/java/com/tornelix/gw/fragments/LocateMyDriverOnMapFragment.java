/*
 * Shows the driver of one of the user's rides on an embedded map and keeps the ride's details
 * current by polling. onActivityCreated loads the ride list and hands the reply to
 * reservationCallback when the launching intent carries a reservation number, or otherwise to
 * driverCallback, which picks the first ride whose canLocateMyDriver is true. Either callback
 * stores the ride in selectedRide and its number in rideNo, then asks for the ride's live status.
 * locationCallback fills the detail views, moves the map markers and restarts refreshTimer, whose
 * RideRefreshTask asks again. When no ride qualifies, searchTimer repeats the list lookup through
 * DriverSearchTask, and the lifecycle methods forward events to the hosted map activity and cancel
 * the timers.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.model.ActiveRideStatusRequest;
import com.tornelix.gw.model.ActiveRideStatusResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GetRidesListRequest;
import com.tornelix.gw.model.PastRidesResponse;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.model.RideFilter;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideApiClient.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer tasks run on their Timer's background thread, so both task classes post their work to the
 * UI thread with runOnUiThread. All three callbacks check getActivity for null, because a reply or
 * tick can arrive after the fragment is detached.
 */
public class LocateMyDriverOnMapFragment extends Fragment {
	private final String tag = "LocateMyDriverOnMapFragment";
	
	/**
	 * Both values are in milliseconds. locationCallback replaces them with the server's refresh
	 * interval, so after the first status reply with a positive interval they hold that interval
	 * rather than 60000.
	 */
	private int period = 60000; 	// repeat every 60 sec. 
	private int delay = 60000;	// delay for 60 sec. 
	private RideApiClient client = null;
	/**
	 * Read from shared preferences in onActivityCreated and sent with every request; it is empty
	 * when no token is stored.
	 */
	private String sessionToken = "";
	private TabHost tabHost  = null;
	private LocalActivityManager activityManager = null;
	private MyMapActivity mapActivity = null;
	private View rootView = null;
	/**
	 * The ride whose reservation number, pickup and dropoff locationCallback shows.
	 * reservationCallback and driverCallback set it before either sends a status request.
	 */
	private Ride selectedRide = null;
	private TextView resNoView = null;
	private TextView vehicleNoView = null;
	private TextView driverNoView = null;
	private TextView phoneNoView = null;
	private TextView etaView = null;
	/**
	 * Schedules RideRefreshTask. It stays null until the first ride is found, and onResume uses
	 * that null to tell whether polling had started.
	 */
	private Timer refreshTimer = null;
	/**
	 * Ride sent by RideRefreshTask on each tick. It is assigned in driverCallback, and in
	 * reservationCallback from resNo, which comes from the launching intent.
	 */
	private String rideNo = "";
	private RelativeLayout etaLayout = null;
	/**
	 * Shared by all three callbacks, so at most one of the "no active rides" or "driver not
	 * available" dialogs is shown per fragment instance; once any of them shows one, the others
	 * stay quiet.
	 */
	private boolean firstMessage = true;
	private RelativeLayout resDriverInfoLayout = null;
	private RelativeLayout noActiveRidesLayout = null;
	/**
	 * Repeats the ride-list lookup while no locatable ride exists. driverCallback sets it to null
	 * once a ride is found, so onResume does not restart the search.
	 */
	private Timer searchTimer = null;
	/**
	 * Holds the RES_NO extra from the launching intent. Empty or null means no reservation was
	 * passed, and the driver search path is used.
	 */
	private String resNo = "";
	private RideRefreshTask refreshTask = null;
	private RelativeLayout phoneNoRowLayout = null;
	private RelativeLayout errorLayout = null;
	private TextView errorView = null;
	/**
	 * Built once in onActivityCreated and reused by every request, including those sent from
	 * timers, so the range does not move forward while the screen stays open.
	 */
	public RideFilter dateRange = null;
	public String startDate = "";
	public String endDate = "";
	SimpleDateFormat dateFormat = null;
	public Calendar calendar = null;
	
	
	/**
	 * Inflates the layout, looks up the detail views the callbacks later write to, and embeds
	 * MyMapActivity as the single tab of the TabHost. The LocalActivityManager gets dispatchCreate
	 * before tabHost.setup, and setup comes before addTab, because the tab's content is an
	 * activity started from an Intent.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tags crash reports with the name of the screen in use.
		com.crashlytics.android.Crashlytics.setString("Current Fragment", "LocateMyDriverOnMapFragment");
		
		rootView = inflater.inflate(R.layout.locate_my_driver_on_map, null);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		refreshTask = new RideRefreshTask();
		
		resDriverInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rlResDriverInfo);
		noActiveRidesLayout = (RelativeLayout) rootView.findViewById(R.id.rlNoActiveRides);
		etaLayout = (RelativeLayout) rootView.findViewById(R.id.llEta);
		this.resNoView = (TextView) rootView.findViewById(R.id.tvValueResNo);
		this.vehicleNoView = (TextView) rootView.findViewById(R.id.tvValueVehicleNo);
		this.driverNoView = (TextView) rootView.findViewById(R.id.tvValueDriverNo);
		this.phoneNoView = (TextView) rootView.findViewById(R.id.tvValuePhoneNo);
		this.phoneNoRowLayout = (RelativeLayout) rootView.findViewById(R.id.rlPhoneNoRow);
		this.errorLayout = (RelativeLayout) rootView.findViewById(R.id.rlErrorMessage);
		this.errorView = (TextView) rootView.findViewById(R.id.tvErrorMessage);
		this.etaView = (TextView) rootView.findViewById(R.id.tvValueEta);
		 
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		
		// activityManager and the tab layout with that activityManager are to be added. 
		activityManager = new LocalActivityManager(getActivity(), true);
		// Forwards the fragment's saved state to the manager, so the hosted map activity is
		// created with it.
		activityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(activityManager);
		tabHost.addTab(
				tabHost.newTabSpec("map").setIndicator("Map", null).setContent(new Intent().setClass(getActivity(), MyMapActivity.class))
		);
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the refresh button handled in onOptionsItemSelected; the menu only appears because
		// onActivityCreated calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.refresh_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
		// Repeats the first ride-list lookup. The reply goes to reservationCallback when a
		// reservation number was passed in and to driverCallback otherwise. The last argument is
		// true here and in onActivityCreated, but false in the timer tasks.
		case R.id.refresh_menu_button:
			// Refresh
			GetRidesListRequest rideRequest = new GetRidesListRequest();
			rideRequest.setApiKey("YOUR_API_KEY");
			rideRequest.setSessionToken(this.sessionToken);
			rideRequest.setRideType(0);
			if (AppUtils.profileType == 1) {
				rideRequest.setFilter(dateRange);
			} else {
				rideRequest.setFilter(new RideFilter());
			}
			client.getRidesList(getActivity(), resNo != null && resNo.equals("") == false ? reservationCallback : driverCallback, rideRequest, true);
			break;
		
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Stops the hosted map activity and cancels polling. The timers are cancelled but left
	 * non-null, so onResume can tell they existed and schedule fresh ones.
	 */
	@Override
	public void onStop() {
		activityManager.dispatchStop();
		if (refreshTask != null) refreshTask.cancel();				
		if (refreshTimer != null) refreshTimer.cancel();
		if (searchTimer != null) searchTimer.cancel();
		super.onStop();
	}
	
	/**
	 * Runs once the host activity exists. It reads the session token, the RES_NO extra and the
	 * shared map activity instance, builds the date filter and sends the first ride-list request,
	 * so everything the callbacks and timers use is set here first.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(getString(R.string.locate_my_driver));
		
		// REST client instance
		this.client = RideApiClient.getInstance();
		mapActivity = MyMapActivity.getInstance();
		mapActivity.setAutoCenter(false);
		setHasOptionsMenu(true);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		this.sessionToken = prefs.getString("SESSION_TOKEN", "");
		
		// Range runs from today to 90 days ahead, e.g. 2024-01-10 to 2024-04-09. It is used only
		// when AppUtils.profileType is 1; otherwise an empty RideFilter is sent.
		dateRange = new RideFilter();
		calendar = Calendar.getInstance();
		startDate = dateFormat.format(calendar.getTime()).toString();
		calendar.add( Calendar.DAY_OF_YEAR, 90);
		endDate = dateFormat.format(calendar.getTime()).toString();
		dateRange.setStartDate(startDate);
		dateRange.setEndDate(endDate);
		
		dateRange.setFilterType(1);
		
		// When the intent has no extras, getExtras returns null and the caught
		// NullPointerException leaves resNo empty. When extras exist without RES_NO, resNo becomes
		// null, which the checks below also treat as absent.
		try {
			resNo = getActivity().getIntent().getExtras().getString("RES_NO");
		} catch (NullPointerException e) {
			// no reservation passed in
		}
		
		// Both branches send the same ride-type-0 request and differ only in the callback. The
		// reservation branch switches to the detail panel at once, while the search branch leaves
		// the layout to driverCallback.
		if (resNo != null && resNo.equals("") == false) {
			GetRidesListRequest rideRequest = new GetRidesListRequest();
			rideRequest.setApiKey("YOUR_API_KEY");
			rideRequest.setSessionToken(this.sessionToken);
			rideRequest.setRideType(0);
			if (AppUtils.profileType == 1) {
				rideRequest.setFilter(dateRange);
			} else {
				rideRequest.setFilter(new RideFilter());
			}
			client.getRidesList(getActivity(), reservationCallback, rideRequest, true);
			
			noActiveRidesLayout.setVisibility(View.GONE);
			resDriverInfoLayout.setVisibility(View.VISIBLE);
		} else {
			GetRidesListRequest rideRequest = new GetRidesListRequest();
			rideRequest.setApiKey("YOUR_API_KEY");
			rideRequest.setSessionToken(this.sessionToken);
			rideRequest.setRideType(0);
			if (AppUtils.profileType == 1) {
				rideRequest.setFilter(dateRange);
			} else {
				rideRequest.setFilter(new RideFilter());
			}
			client.getRidesList(getActivity(), driverCallback, rideRequest, true);
		}
		
	}
	
	/**
	 * Restarts only timers that ran before, since each stays null until it is first scheduled. A
	 * cancelled Timer or TimerTask cannot be scheduled again, so new ones are created. The first
	 * tick waits a full delay, e.g. 15 s after resuming when the server asked for 15.
	 */
	@Override
	public void onResume() {
		if (refreshTimer != null) {
			if (refreshTask != null) refreshTask.cancel();
			refreshTask = new RideRefreshTask();
			refreshTimer = new Timer();
			refreshTimer.schedule(refreshTask,delay,period);
		}
		
		// The old search timer is cancelled before it is replaced, so only one DriverSearchTask
		// schedule runs at a time.
		if (searchTimer != null) searchTimer.cancel();
		if (searchTimer != null) {
			searchTimer = new Timer();
			searchTimer.schedule(new DriverSearchTask(), delay, period);
		}
		
		activityManager.dispatchResume();
		super.onResume();
	}

	/**
	 * Cancels both timers but leaves them non-null, so onResume reschedules them. isFinishing
	 * tells the manager whether the hosted activity is going away for good.
	 */
	@Override
	public void onPause() {
		if (refreshTimer != null) refreshTimer.cancel();
		if (searchTimer != null) searchTimer.cancel();
		activityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}

	/**
	 * Passes the finishing state to the hosted map activity and cancels every timer and the
	 * current task, so no tick fires after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		activityManager.dispatchDestroy(getActivity().isFinishing());	
		if (refreshTask != null) refreshTask.cancel();
		if (refreshTimer != null) refreshTimer.cancel();
		if (searchTimer != null) searchTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * One polling tick, which sends the current rideNo to the status service with locationCallback
	 * as the receiver, on the UI thread. A tick after the fragment is detached does nothing,
	 * because getActivity is null.
	 */
	class RideRefreshTask extends TimerTask {
				
		@Override
		public void run() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ActiveRideStatusRequest statusRequest = new ActiveRideStatusRequest();
						statusRequest.setApiKey("YOUR_API_KEY");
						statusRequest.setSessionToken(sessionToken);
						statusRequest.setResNo(rideNo);
						client.getActiveRideStatus(getActivity(), locationCallback, statusRequest, false);
					}
				});
			} else {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActiveRideStatusRequest statusRequest = new ActiveRideStatusRequest();
							statusRequest.setApiKey("YOUR_API_KEY");
							statusRequest.setSessionToken(sessionToken);
							statusRequest.setResNo(rideNo);
							client.getActiveRideStatus(getActivity(), locationCallback, statusRequest, false);
						}
					});
					
				}
			}
		}
	}
	
	/**
	 * Code 999 refreshes every detail view, the map markers and the poll schedule. Code -9
	 * refreshes the views and schedule and shows the reply's message in the error row. Any other
	 * code shows the no-rides dialog once, asks the map for the current address and leaves the
	 * existing schedule running. In the first two cases the timer restarts from each reply, so the
	 * next request comes a full delay after the latest reply.
	 */
	private ResultCallback locationCallback = new ResultCallback() {
			@Override
	        public void onResult(ApiResponse result) {
	        	
	        	if (getActivity() != null) {
					// 999: success
					if (result.getCode() == 999) {
						
						if (result instanceof ActiveRideStatusResult) {
							final ActiveRideStatusResult activeRideStatusResult = (ActiveRideStatusResult)result;
							
							double latitude = activeRideStatusResult.getDriverLocation().getLatitude();
							double longitude = activeRideStatusResult.getDriverLocation().getLongitude();							
							
							// Intervals arrive in seconds. A reply of 10 is raised to 15 and gives
							// 15000 ms, a reply of 40 gives 40000 ms, and 0 or less leaves the
							// previous value, initially 60000.
							if (activeRideStatusResult.getRefreshInterval() > 0) {
								int minimumRefreshInterval = 15;
								if (activeRideStatusResult.getRefreshInterval() < minimumRefreshInterval) {
									activeRideStatusResult.setRefreshInterval(15);
								}
								
								period = activeRideStatusResult.getRefreshInterval() * 1000;
								delay = activeRideStatusResult.getRefreshInterval() * 1000;
							}
							
							// Each reply replaces both the timer and the task, because a cancelled
							// Timer or TimerTask cannot be scheduled again.
							if (refreshTimer != null) refreshTimer.cancel();	
							if (refreshTask != null) refreshTask.cancel();
							refreshTask = new RideRefreshTask();
							refreshTimer = new Timer();
							refreshTimer.schedule(refreshTask,delay,period);
							
							//refresh res detail screen 
							resNoView.setText(AppUtils.formatNameWithDetail(selectedRide.getResNo(), activeRideStatusResult.getRideStatus()));
							// A successful reply clears the error an earlier -9 reply showed.
							errorLayout.setVisibility(View.GONE);
							
							try {
								// When no vehicle is given, the field is cleared only if the
								// reply sets SuppressBlankVehicleMessage; otherwise the previous text
								// stays.
								if (activeRideStatusResult.getVehicleNo() == null || activeRideStatusResult.getVehicleNo().equals("")) {
									if (activeRideStatusResult.isSuppressBlankVehicleMessage()) {
										vehicleNoView.setText(""); 
									}
								} else {
									vehicleNoView.setText(activeRideStatusResult.getVehicleNo() == null ? "" : activeRideStatusResult.getVehicleNo());	
								}
							} catch (Exception e) {
								AppUtils.logError(e);
								vehicleNoView.setText(activeRideStatusResult.getVehicleNo() == null ? "" : activeRideStatusResult.getVehicleNo());
							}
							
							try {
								// Same rule as for the vehicle: a missing first name clears the
								// driver field only when the reply sets
								// SuppressBlankDriverMessage; otherwise the earlier name stays.
								if (activeRideStatusResult.getDriverFirstName() == null || activeRideStatusResult.getDriverFirstName().equals("")) {
									if (activeRideStatusResult.isSuppressBlankDriverMessage()) {
										driverNoView.setText("");
									}
								} else {
									driverNoView.setText(AppUtils.formatFullName(activeRideStatusResult.getDriverFirstName(),activeRideStatusResult.getDriverNo(), activeRideStatusResult.getDriverLastName()));
								}
							} catch (Exception e) {
								AppUtils.logError(e);
								driverNoView.setText(AppUtils.formatFullName(activeRideStatusResult.getDriverFirstName(),activeRideStatusResult.getDriverNo(), activeRideStatusResult.getDriverLastName()));
							}
							
							phoneNoView.setText(activeRideStatusResult.getDriverPhone() == null ? "" : activeRideStatusResult.getDriverPhone());
							
							// The listener is replaced on every reply. A tap uses the phone number
							// from this reply together with whatever name the driver field shows
							// when it is tapped.
							phoneNoView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.callContact(getActivity(),driverNoView.getText().toString(), activeRideStatusResult.getDriverPhone()); 
								}								
							});
							
							// This callback hides the row when the number is empty, and nothing in
							// it makes the row visible again.
							if (phoneNoView.getText().toString().equals("")) {
								phoneNoRowLayout.setVisibility(View.GONE);
							}
							
							// An ETA of exactly "0" counts as none, so "0" and null both give an
							// empty field. The ETA row is made visible only here and is never
							// hidden again by this callback.
							etaView.setText(activeRideStatusResult.getEta() == null || activeRideStatusResult.getEta().equals(String.valueOf(0)) ? "" : activeRideStatusResult.getEta());
							
							if (!etaView.getText().toString().trim().equals(""))  {
								etaLayout.setVisibility(View.VISIBLE);
							}
							
							// Show Alert in case of driver location is unavailable!
							if (firstMessage) {
								// Either coordinate being exactly 0 counts as an unknown position;
								// e.g. latitude 0.0 with longitude 12.5 still shows the dialog.
								// The markers are loaded with these coordinates anyway.
								if (latitude == 0 || longitude == 0)  {
									AppUtils.showMessageDialog(
										getActivity(),
										getResources().getString(R.string.locate_my_driver), 
										getResources().getString(R.string.driver_not_available),
										dismissListener
									);
									
									firstMessage = false;
								}
							}
							
							// The ride's pickup and dropoff descriptions, the driver position and
							// the numeric status go to the map activity, which draws the markers.
							mapActivity.loadRideMarkers(
								selectedRide.getPickupDescription(),
								selectedRide.getDropoffDescription(), 
								latitude, 
								longitude,
								activeRideStatusResult.getResStatusInt());
						}
					} else if (result.getCode() == -9) {
						// REST call failed, but the result still carries the driver info
						
						if (result instanceof ActiveRideStatusResult) {
							// Repeats the success branch's view and schedule updates without the
							// phone tap listener, the driver-position dialog or the map update.
							// The error row shown below stays until a 999 reply hides it.
							ActiveRideStatusResult activeRideStatusResult = (ActiveRideStatusResult)result;
							
							if (activeRideStatusResult.getRefreshInterval() > 0) {
								int minimumRefreshInterval = 15;
								if (activeRideStatusResult.getRefreshInterval() < minimumRefreshInterval) {
									activeRideStatusResult.setRefreshInterval(15);
								}
								
								period = activeRideStatusResult.getRefreshInterval() * 1000;
								delay = activeRideStatusResult.getRefreshInterval() * 1000;
							}
							
							if (refreshTimer != null) refreshTimer.cancel();	
							if (refreshTask != null) refreshTask.cancel();
							refreshTask = new RideRefreshTask();
							refreshTimer = new Timer();
							refreshTimer.schedule(refreshTask,delay,period);
							
							//refresh res detail screen 
							resNoView.setText(AppUtils.formatNameWithDetail(selectedRide.getResNo(), activeRideStatusResult.getRideStatus()));
							
							try {
								if (activeRideStatusResult.getVehicleNo() == null || activeRideStatusResult.getVehicleNo().equals("")) {
									if (activeRideStatusResult.isSuppressBlankVehicleMessage()) {
										vehicleNoView.setText(""); 
									}
								} else {
									vehicleNoView.setText(activeRideStatusResult.getVehicleNo() == null ? "" : activeRideStatusResult.getVehicleNo());	
								}
							} catch (Exception e) {
								AppUtils.logError(e);
								vehicleNoView.setText(activeRideStatusResult.getVehicleNo() == null ? "" : activeRideStatusResult.getVehicleNo());
							}
							
							try {
								if (activeRideStatusResult.getDriverFirstName() == null || activeRideStatusResult.getDriverFirstName().equals("")) {
									if (activeRideStatusResult.isSuppressBlankDriverMessage()) {
										driverNoView.setText("");
									}
								} else {
									driverNoView.setText(AppUtils.formatFullName(activeRideStatusResult.getDriverFirstName(),activeRideStatusResult.getDriverNo(), activeRideStatusResult.getDriverLastName()));
								}
							} catch (Exception e) {
								AppUtils.logError(e);
								driverNoView.setText(AppUtils.formatFullName(activeRideStatusResult.getDriverFirstName(),activeRideStatusResult.getDriverNo(), activeRideStatusResult.getDriverLastName()));
							}
							
							phoneNoView.setText(activeRideStatusResult.getDriverPhone() == null ? "" : activeRideStatusResult.getDriverPhone());
							
							if (phoneNoView.getText().toString().equals("")) {
								phoneNoRowLayout.setVisibility(View.GONE);
							}
							
							etaView.setText(activeRideStatusResult.getEta() == null || activeRideStatusResult.getEta().equals(String.valueOf(0)) ? "" : activeRideStatusResult.getEta());
							
							if (!etaView.getText().toString().trim().equals(""))  {
								etaLayout.setVisibility(View.VISIBLE);
							}
	
							try {
								errorLayout.setVisibility(View.VISIBLE);
								errorView.setText(result.getMessage());
							} catch (Exception e) {
								AppUtils.logError(e);
							}
						}
					} else {
						if (firstMessage) {
							AppUtils.showMessageDialog(
									getActivity(),
									getResources().getString(R.string.locate_my_driver),
									getResources().getString(R.string.no_active_rides_found),
									dismissListener
							);
							
							firstMessage = false;
						}
						mapActivity.findCurrentAddress(null);						
					}
	        	}
		}
	};
	
	/**
	 * Lets reservationCallback retry its lookup once, with ride type 1, when the reservation is
	 * not in the first list. It is never reset, so the retry happens at most once per fragment
	 * instance.
	 */
	boolean driverSearchStarted = false;
	/**
	 * Looks for the ride whose number equals resNo. The loop does not stop at a match, so with
	 * duplicates the last matching ride is kept. A non-999 reply shows its message, or a generic
	 * one when the message is blank, in a dialog titled "Find A Car".
	 */
	private ResultCallback reservationCallback = new ResultCallback() {
		@Override
        public void onResult(ApiResponse result) {
			// The reply may come after the user has left the screen.
			if (getActivity() == null) return;
			if(result.getCode() == 999) {
				if(result instanceof PastRidesResponse) {
					PastRidesResponse response = (PastRidesResponse)result;
					List<Ride> rides = response.getRides();
					
					for(Ride item : rides) {
						if(item.getResNo().equals(resNo)) {
							selectedRide = item;
						}
					}
				}
				
				// The status request goes out once the ride is found; when the second reply does not
				// hold it either, the screen shows that there is no active ride.
				if (selectedRide != null) {
					// rideNo takes the reservation number, which RideRefreshTask sends on every
					// tick.
					rideNo = resNo;
					ActiveRideStatusRequest statusRequest = new ActiveRideStatusRequest();
					statusRequest.setApiKey("YOUR_API_KEY");
					statusRequest.setSessionToken(sessionToken);
					statusRequest.setResNo(resNo);
					client.getActiveRideStatus(getActivity(), locationCallback, statusRequest, false);
			
					// Any existing task and timer are cancelled before the new schedule, so only
					// one polling timer runs; its first tick waits a full delay after this
					// immediate request.
					if (refreshTask != null) refreshTask.cancel();
					refreshTask = new RideRefreshTask(); 
					if (refreshTask != null) refreshTask.cancel();
					refreshTask = new RideRefreshTask();
					if (refreshTimer != null) refreshTimer.cancel();
					refreshTimer = new Timer();
					refreshTimer.schedule(refreshTask,delay,period);
				} else if (!driverSearchStarted) {
					driverSearchStarted = true;
					GetRidesListRequest rideRequest = new GetRidesListRequest();
					rideRequest.setApiKey("YOUR_API_KEY");
					rideRequest.setSessionToken(sessionToken);
					rideRequest.setRideType(1);
					if (AppUtils.profileType == 1) {
						rideRequest.setFilter(dateRange);
					} else {
						rideRequest.setFilter(new RideFilter());
					}
					client.getRidesList(getActivity(), reservationCallback, rideRequest, true);
				} else {
					noActiveRidesLayout.setVisibility(View.VISIBLE);
					resDriverInfoLayout.setVisibility(View.GONE);
					if (firstMessage) {
						AppUtils.showMessageDialog(getActivity(), getString(R.string.locate_my_driver), getString(R.string.no_active_rides_found), dismissListener);
						firstMessage = false;
					}
				}
			} else {
				if(result.getMessage() != null && result.getMessage().trim().length() != 0) {
					AppUtils.showMessageDialog(getActivity(), "Find A Car", result.getMessage(), null);
				} else { 
					AppUtils.showMessageDialog(getActivity(), "Find A Car", "An error occured", null);
				}
			}
		}
	};
	
	
	/**
	 * Passed to the informational dialogs. Its onClick has no body, so pressing the button runs no
	 * code from this fragment.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
		}
	};
	
	
	/**
	 * One search tick, which reruns the ride-type-0 list lookup on the UI thread and routes the
	 * reply to driverCallback, which decides whether to keep searching.
	 */
	class DriverSearchTask extends TimerTask {
		@Override
		public void run() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GetRidesListRequest rideRequest = new GetRidesListRequest();
						rideRequest.setApiKey("YOUR_API_KEY");
						rideRequest.setSessionToken(sessionToken);
						rideRequest.setRideType(0);
						if (AppUtils.profileType == 1) {
							rideRequest.setFilter(dateRange);
						} else {
							rideRequest.setFilter(new RideFilter());
						}
						client.getRidesList(getActivity(), driverCallback, rideRequest, false);
					}
				});
			}
		}
	}
	
	/**
	 * Picks the first ride in list order for which canLocateMyDriver is true. Finding one shows
	 * the detail panel, sends a status request, stops the search and starts polling. Finding none
	 * shows the no-rides panel, shows the dialog once and reschedules DriverSearchTask. Error
	 * replies are shown as in reservationCallback.
	 */
	private ResultCallback driverCallback = new ResultCallback() {
		@Override
        public void onResult(ApiResponse result) {
			// The reply may come after the user has left the screen.
			if (getActivity() == null) return;
			if(result.getCode() == 999) {
				if(result instanceof PastRidesResponse) {
					PastRidesResponse response = (PastRidesResponse)result;
					List<Ride> rides = response.getRides();
					
					boolean exists = false;
					for(Ride item : rides) {
						if(item.canLocateMyDriver()) {
							selectedRide = item;
							exists = true;
							break;
						} 
					}
					
					if (exists)
					{
						// hide 'NO RIDES FOUND` label and show selected rides reservation 
						noActiveRidesLayout.setVisibility(View.GONE);
						resDriverInfoLayout.setVisibility(View.VISIBLE);
						
						rideNo = selectedRide.getResNo();
						
						ActiveRideStatusRequest statusRequest = new ActiveRideStatusRequest();
						statusRequest.setApiKey("YOUR_API_KEY");
						statusRequest.setSessionToken(sessionToken);
						statusRequest.setResNo(rideNo);
						client.getActiveRideStatus(getActivity(), locationCallback, statusRequest, false);
						
						// The ride is found, so the search for one stops.
						if (searchTimer != null) searchTimer.cancel();
						// Setting it to null, not just cancelling it, keeps onResume from
						// restarting the search.
						searchTimer = null;
						if (refreshTimer != null) refreshTimer.cancel();
						if (refreshTask != null) refreshTask.cancel();
						refreshTask = new RideRefreshTask();
						refreshTimer = new Timer();
						refreshTimer.schedule(refreshTask,delay,period);
					} else {
						// hide selected rides reservation and show 'NO RIDES FOUND` label 
						
						noActiveRidesLayout.setVisibility(View.VISIBLE);
						resDriverInfoLayout.setVisibility(View.GONE);
						if (firstMessage) {
							AppUtils.showMessageDialog(
									getActivity(),
									getString(R.string.locate_my_driver), 
									getString(R.string.no_active_rides_found),
									dismissListener
							);
							firstMessage = false;
						}
						
						// Replacing the timer on every empty reply keeps a single search schedule.
						// With delay 60000, the next lookup comes 60 s after this reply.
						if (searchTimer != null) searchTimer.cancel();
						searchTimer = new Timer();
						searchTimer.schedule(new DriverSearchTask(), delay, period);
					}
				}
			} else {
				if(result.getMessage() != null && result.getMessage().trim().length() != 0) {
					AppUtils.showMessageDialog(getActivity(), "Find A Car", result.getMessage(), null);
				} else { 
					AppUtils.showMessageDialog(getActivity(), "Find A Car", "An error occured", null);
				}
			}
		}
	};
	
	
	/**
	 * Returns a fixed name, the same one given to Crashlytics in onCreateView.
	 */
	@Override
	public String toString() {
		return "LocateMyDriverOnMapFragment";
	}
}
