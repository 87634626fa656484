/*
 * Shows a rate-lookup screen where the user picks a vehicle type, a pickup, a dropoff, any number
 * of intermediate stops and, in one display mode, an hourly duration, then shows the quoted price.
 * Rows and buttons open picker activities through the host activity. Chosen addresses come back
 * through mapListener and the vehicle callback, both registered on the host in onActivityCreated.
 * These callbacks fill the Location2 objects and their text rows, and once both ends have text,
 * setPickupText, setDropoffText and setStopText call requestRate. buildRateRequest turns the
 * shared fields into a RateRequest, and rateCallback renders the reply. The stops list and
 * stopTexts are kept in step by index, and the static AppConstants.defaultIndex carries the
 * 1-based number of the stop being edited or removed.
 */
package com.tornelix.gw.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.RateQuote;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RideBookingDetails;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Must be hosted by MyRateActivity, because onActivityCreated casts its activity to that type to
 * register the vehicle and address callbacks. Views are looked up in onCreateView, and the cache,
 * session and locations are loaded in onActivityCreated, so listeners assume both have run.
 */
public class MyRateLookupFragment extends Fragment {
	private final String fragmentTag = "MyRateLookupFragment";
	/**
	 * Singleton set in onActivityCreated, so it is null until then.
	 */
	private RideApiClient rateService = null;
	/**
	 * Read from the "SESSION_TOKEN" preference, which defaults to "" when absent, and sent with
	 * every rate request.
	 */
	private String sessionToken = "";
	private View rootView = null;
	/**
	 * getRateDisplayOption() is read again on each use rather than cached here, so the display
	 * mode follows the cache's current value every time.
	 */
	private RideCache rideSettings = null;
	private ArrayList<VehicleType> vehicleTypeList = null;
	private Button bookRideButton = null,
			pointToPointButton = null;
	private Location2 pickupLocation = null,
			dropoffLocation = null;
	/**
	 * Starts as the cache's default vehicle type id and is replaced by vehicleTypeCallback.
	 * validateRateRequest treats "" as missing, and a null value makes its equals call throw,
	 * which lands in that method's catch and shows the generic error.
	 */
	private String vehicleId = null;
	private LinearLayout vehicleTypeLayout = null,
			pickupLayout = null,
			dropoffLayout = null;
	private TextView vehicleTypeText = null,
			ratePerHourText = null,
			minimumTimeText = null,
			pickupText = null,
			dropoffText = null;
	/**
	 * Id of the last clicked location view. openLocationEditor branches on it, and for stop rows
	 * it is the 1-based stop number.
	 */
	private int selectedViewId = 0;
	private DecimalFormat rateFormat = null;
	/**
	 * Kept in step with stopTexts: stopTexts.get(i) is the address TextView for stops.get(i).
	 */
	private List<Location2> stops = null;
	private ArrayList<TextView> stopTexts = null;
	/**
	 * Incremented with each add and decremented in removeStop, so it stays equal to stops.size().
	 * It is used as the id and label number of the newest stop row.
	 */
	private int stopCount = 0;
	private ImageView addStopButton = null;
	private LinearLayout ratesLayout = null;
	/**
	 * Held in a static field, so it refers to the button from the most recently created view.
	 */
	public static Button resetButton = null;
	AccountData userProfile = null;
	ImageView logoView = null;

	private LinearLayout hourlyLayout = null,
			hourlyDetailsLayout = null;

	private EditText hoursInput = null,
			minutesInput = null;

	private Button hourlyButton = null;

	/**
	 * false means point-to-point. Only the two toggle buttons change it, and it is consulted only
	 * when getRateDisplayOption() is 3.
	 */
	private boolean hourlyMode = false;

	private TextView rideDescriptionText = null;
	private RelativeLayout ratePerHourLayout = null,
			minimumTimeLayout = null;

	private TextView rateText = null,
			rateTitleText = null,
			disclaimerText = null;

	/**
	 * Last total written back to the hour and minute fields, already clamped to at most 1440.
	 */
	private int lastHourlyMinutes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);
		// Formats prices with a dollar sign and two decimals, e.g. 42.5 becomes "$42.50".
		rateFormat = new DecimalFormat("$0.00");
		rootView = inflater.inflate(R.layout.rate_lookup, null);
		// Needed so onCreateOptionsMenu runs and the get-rate menu item appears.
		setHasOptionsMenu(true);
		bookRideButton = (Button) rootView.findViewById(R.id.btnBookRide);
		bookRideButton.setOnClickListener(bookRideListener);
		vehicleTypeLayout = (LinearLayout) rootView.findViewById(R.id.llVehicleType);
		vehicleTypeLayout.setOnClickListener(vehicleTypeClickListener);
		vehicleTypeText = (TextView) vehicleTypeLayout.findViewById(R.id.tvVehicleTypeData);
		pickupLayout = (LinearLayout) rootView.findViewById(R.id.llPickupLocation);
		pickupLayout.setOnClickListener(locationClickListener);
		pickupText = (TextView) pickupLayout.findViewById(R.id.tvPickupLocationData);
		// Placeholder only; onActivityCreated replaces it with the cached account.
		userProfile = new AccountData();
		dropoffLayout = (LinearLayout) rootView.findViewById(R.id.llDropoffLocation);
		dropoffLayout.setOnClickListener(locationClickListener);
		dropoffText = (TextView) dropoffLayout.findViewById(R.id.tvDropoffLocationData);
		ratesLayout = (LinearLayout) rootView.findViewById(R.id.llRatesMain);
		addStopButton = (ImageView) rootView.findViewById(R.id.ivAddStop);
		addStopButton.setOnClickListener(addStopListener);
		// Both lists start empty here and grow only through addStopListener, or are rebuilt by the
		// reset path.
		stops = new ArrayList<Location2>();
		stopTexts = new ArrayList<TextView>();
		resetButton = (Button) rootView.findViewById(R.id.btnnn);
		resetButton.setOnClickListener(resetListener);
		logoView = (ImageView) rootView.findViewById(R.id.ImageView01);
		hourlyLayout = (LinearLayout) rootView.findViewById(R.id.llHourly);

		hourlyDetailsLayout = (LinearLayout) rootView.findViewById(R.id.llHourlyDetails);
		pointToPointButton = (Button) rootView.findViewById(R.id.btnPointToPoint);
		hourlyButton = (Button) rootView.findViewById(R.id.btnHourly);

		hoursInput = (EditText) rootView.findViewById(R.id.etHourlyHours);
		minutesInput = (EditText) rootView.findViewById(R.id.etHourlyMinutes);

		pointToPointButton.setOnClickListener(pointToPointListener);
		hourlyButton.setOnClickListener(hourlyListener);

		// One listener serves both duration fields, since either losing focus should refresh the
		// same description.
		hoursInput.setOnFocusChangeListener(focusChangeListener);
		minutesInput.setOnFocusChangeListener(focusChangeListener);

		rideDescriptionText = (TextView) rootView.findViewById(R.id.tvRateRideDescription);

		ratePerHourLayout = (RelativeLayout) rootView.findViewById(R.id.rlRatePerHour);
		ratePerHourText = (TextView) rootView.findViewById(R.id.tvRatePerHourPrice);

		minimumTimeLayout = (RelativeLayout) rootView.findViewById(R.id.rlMinimumTime);
		minimumTimeText = (TextView) rootView.findViewById(R.id.tvMinimumTime);

		rateText = (TextView) rootView.findViewById(R.id.tvRate);
		rateTitleText = (TextView) rootView.findViewById(R.id.tvRateTitle);
		rideDescriptionText = (TextView) rootView.findViewById(R.id.tvRateRideDescription);
		disclaimerText = (TextView) rootView.findViewById(R.id.tvRateDisclaimer);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.rate_lookup);
		((MyRateActivity) getActivity()).setVehicleListener(vehicleTypeCallback);
		((MyRateActivity) getActivity()).setAddressListener(mapListener);
		rateService = RideApiClient.getInstance();
		rideSettings = RideCache.getInstance(getActivity());
		// Profile, vehicle list and default vehicle id all come from the shared cache, so this
		// screen reflects whatever was stored there last.
		userProfile = rideSettings.getAccount();
		vehicleTypeList = rideSettings.getVehicleTypes();
		vehicleId = rideSettings.getDefaultVehicleTypeId();
		String vehicleName = AppUtils.findValueByKey(vehicleTypeList, vehicleId);
		vehicleTypeText.setText(vehicleName.equals("") ? "" : vehicleName);

		// Initialize data
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		// An empty token is still sent; validation here does not check it.
		sessionToken = prefs.getString("SESSION_TOKEN","");
		// Both ends start as empty addresses. validateRateRequest treats getAddressType() of -1 as
		// not chosen, and updateRideDescription shows "blank" while city and airport code are
		// empty.
		pickupLocation = AppUtils.createEmptyAddress();
		dropoffLocation = AppUtils.createEmptyAddress();

		// Vehicle type input option 1 hides the vehicle type row.
		if (userProfile.getHideVehicleType() == 1) {
			vehicleTypeLayout.setVisibility(View.GONE);
		}

		try {
			// When getRateDisplayOption() is 0 the title reads estimated rate; when it is 1 or 3 it reads
			// estimated total. Only 3 shows the hourly toggle. Any failure here is logged and the
			// screen still shows.
			switch (rideSettings.getRateDisplayOption()) {
			case 0:
				rateTitleText.setText(getResources().getString(R.string.estimated_rate));
				updateRideDescription();
				break;

			case 1:
				rateTitleText.setText(getResources().getString(R.string.estimated_total));
				updateRideDescription();
				break;

			case 3:
				rateTitleText.setText(getResources().getString(R.string.estimated_total));
				hourlyLayout.setVisibility(View.VISIBLE);
				updateRideDescription();
			}
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.get_rate_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The request is built before validating, and building also normalizes the hour fields and
		// refreshes the description, even when validation then fails.
		case R.id.menu_getRate:
			RateRequest rateRequest = buildRateRequest();
			if (validateRateRequest()) {
				rateService.getRate(getActivity(), rateCallback, rateRequest);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends without running validateRateRequest. The address setters and the mode toggles call
	 * this, so their requests go out as soon as the text checks in those callers pass.
	 */
	protected void requestRate() {
		RateRequest rateRequest = buildRateRequest();
		rateService.getRate(getActivity(), rateCallback, rateRequest);
	}

	/**
	 * Checks run in a fixed order and the first failure shows its message and returns false:
	 * vehicle id, pickup type, dropoff type, vehicle text, then each stop. Any exception shows the
	 * generic rate error and also returns false.
	 */
	private boolean validateRateRequest() {
		try {
			if (vehicleId.equals("")) {
				AppUtils.showMessageDialog(getActivity(), "Get Rate",
						getString(R.string.enter_vehicle_type), null);
				return false;
			} else if (pickupLocation.getAddressType() == -1) {
				AppUtils.showMessageDialog(getActivity(), "Get Rate",
						getString(R.string.enter_pickup_location), null);

				return false;
			} else if (dropoffLocation.getAddressType() == -1) {
				AppUtils.showMessageDialog(getActivity(), "Get Rate",
						getString(R.string.enter_dropoff_location), null);
				return false;
			} else if (vehicleTypeText.getText().toString().equals("")) {
				AppUtils.showMessageDialog(getActivity(), "Get Rate",
						"Select a Vehicle Type", null);
				return false;
			} else {
				// Stop numbers in the message are 1-based, e.g. an unset second stop gives "...
				// for Stop #2".
				for (int i = 0; i < stops.size(); i++) {
					if (stops.get(i).getAddressType() == -1) {
						AppUtils.showMessageDialog(getActivity(), "Get Rate",
								getString(R.string.enter_stop_location) + " for Stop #"
										+ (i + 1), null);
						return false;
					}
				}
			}
		} catch (Exception ex) {
			AppUtils.logError(ex);
			AppUtils.showMessageDialog(getActivity(), "Get Rate",
					getString(R.string.error_get_rate), null);
			return false;
		}
		return true;
	}

	/**
	 * Picks the target from the clicked view id. Pickup, dropoff and stops each send their own
	 * TYPE_MAP value and request code: 1001, 1002, and 1003 for every stop path.
	 */
	public void openLocationEditor(int id) {
		if (id == R.id.llPickupLocation) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);
			i.putExtra("TYPE_MAP", 1100);
			i.putExtra("TYPE_ADDRESS_ON_MAP", pickupLocation.getAddressType());
			i.putExtra("STREET_ON_MAP", pickupLocation.getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP",
					pickupLocation.getBuildingNumber());
			i.putExtra("CITY_ON_MAP", pickupLocation.getCity());
			i.putExtra("STATE_ON_MAP", pickupLocation.getState());
			i.putExtra("POSTAL_CODE_ON_MAP",pickupLocation.getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", pickupLocation.getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP",pickupLocation.getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP",pickupLocation.getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP",pickupLocation.getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP",pickupLocation.getFlightNumber());
			i.putExtra("LANDMARK_NAME_ON_MAP", pickupLocation.getLandmarkName());
			i.putExtra("NOTES", pickupLocation.getNotes());
			i.putExtra("MEET_POINT", pickupLocation.getMeetPointId());
			i.putExtra("COORDINATE", pickupLocation.getCoordinate());
			i.putExtra("TYPE_SCREEN", 4001);
			// Started from the activity, so the result is delivered to the activity's
			// onActivityResult, not to this fragment. The fragment's entry point for chosen
			// addresses is mapListener.
			getActivity().startActivityForResult(i, 1001);
		} else if (id == R.id.llDropoffLocation) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);
			i.putExtra("TYPE_MAP", 1101);
			i.putExtra("TYPE_ADDRESS_ON_MAP",
					dropoffLocation.getAddressType());
			i.putExtra("STREET_ON_MAP", dropoffLocation.getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP",
					dropoffLocation.getBuildingNumber());
			i.putExtra("CITY_ON_MAP", dropoffLocation.getCity());
			i.putExtra("STATE_ON_MAP", dropoffLocation.getState());
			i.putExtra("POSTAL_CODE_ON_MAP",
					dropoffLocation.getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP",
					dropoffLocation.getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP",
					dropoffLocation.getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP",
					dropoffLocation.getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP",
					dropoffLocation.getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP",
					dropoffLocation.getFlightNumber());
			i.putExtra("LANDMARK_NAME_ON_MAP", dropoffLocation.getLandmarkName());
			i.putExtra("NOTES", dropoffLocation.getNotes());
			i.putExtra("MEET_POINT", dropoffLocation.getMeetPointId());
			i.putExtra("COORDINATE", dropoffLocation.getCoordinate());
			i.putExtra("TYPE_SCREEN", 4001);
			getActivity().startActivityForResult(i, 1002);
		} else if (id == R.id.ivAddStop) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);
			i.putExtra("TYPE_MAP", 1003);
			i.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			i.putExtra("STREET_ON_MAP", "");
			i.putExtra("BUILDING_NUMBER_ON_MAP", "");
			i.putExtra("CITY_ON_MAP", "");
			i.putExtra("STATE_ON_MAP", "");
			i.putExtra("POSTAL_CODE_ON_MAP", "");
			i.putExtra("AIRPORT_NAME_ON_MAP", "");
			i.putExtra("AIRPORT_CODE_ON_MAP", "");
			i.putExtra("AIRLINE_CODE_ON_MAP", "");
			i.putExtra("AIRLINE_NAME_ON_MAP", "");
			i.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			i.putExtra("TYPE_SCREEN", 4001);
			getActivity().startActivityForResult(i, 1003);
		} else {
			// Stored before building the intent so the same 1-based number goes out as STOP_ID and
			// stays available for removeStop.
			AppConstants.defaultIndex = selectedViewId;
			int index = selectedViewId - 1;

			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);
			i.putExtra("TYPE_MAP", 1003);
			i.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(index).getAddressType());
			i.putExtra("STREET_ON_MAP", stops.get(index).getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP",
					stops.get(index).getBuildingNumber());
			i.putExtra("CITY_ON_MAP", stops.get(index).getCity());
			i.putExtra("STATE_ON_MAP", stops.get(index).getState());
			i.putExtra("POSTAL_CODE_ON_MAP", stops.get(index).getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP",stops.get(index).getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP",stops.get(index).getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP",stops.get(index).getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP",stops.get(index).getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP",stops.get(index).getFlightNumber());
			i.putExtra("LANDMARK_NAME_ON_MAP", stops.get(index).getLandmarkName());
			i.putExtra("NOTES", stops.get(index).getNotes());
			i.putExtra("MEET_POINT", stops.get(index).getMeetPointId());
			i.putExtra("COORDINATE", stops.get(index).getCoordinate());
			i.putExtra("TYPE_SCREEN", 4001);
			i.putExtra("STOP_ID", AppConstants.defaultIndex);
			getActivity().startActivityForResult(i, 1003);
		}
	}

	/**
	 * Drops the stop numbered AppConstants.defaultIndex and clears every stop row and text view.
	 * The caller must rebuild them with addStopViews and refreshStops.
	 */
	private void removeStop() {
		int count = stops.size();
		// Stop rows always sit contiguously right after the pickup row, so removing stops.size()
		// views from that position removes exactly the stop rows. This count is read before the
		// list shrinks.
		ratesLayout.removeViews(ratesLayout.indexOfChild(pickupLayout) + 1,count);
		stopTexts.clear();
		// Example: with 3 stops and defaultIndex 2, three rows are removed, stops.get(1) is
		// dropped, and stopCount goes from 3 to 2.
		stops.remove(AppConstants.defaultIndex - 1);
		stopCount--;
	}

	/**
	 * Address type 0 is formatted as a street address and any other type as an airport. Each
	 * setStopText may call requestRate, so n stops with both ends filled send n requests.
	 */
	private void refreshStops() {
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getAddressType() == 0) {
				setStopText(Location2.formatAddress(stops.get(i).getBuildingNumber(), stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getState(), stops.get(i).getPostalCode()),i);
			} else {
				setStopText(Airport.formatAirport(stops.get(i).getAirportName(), stops.get(i).getAirportCode(), stops.get(i).getAirlineCode(), stops.get(i).getAirlineName(), stops.get(i).getFlightNumber()),i);
			}
		}
	}

	/**
	 * Builds the summary from three parts: vehicle name, duration (only in display mode 3), and
	 * the route from pickup to dropoff.
	 */
	private void updateRideDescription() {
		String vehiclePart = "";
		String duration = "";
		String description = "";

		// Vehicle type prefix
		if (vehicleTypeText.getText().toString().trim().length() > 0) {
			vehiclePart = vehicleTypeText.getText().toString().trim() + "  |  ";
		}

		// Hourly prefix
		if (rideSettings.getRateDisplayOption() == 3) {
			// Reached only when getRateDisplayOption() is 3, the only value that shows the hourly toggle.
			if (hourlyMode) {
				syncHourlyDuration();
				// syncHourlyDuration has just written plain digits into both fields, so these
				// parses succeed.
				int hours = Integer.parseInt(hoursInput.getText().toString());
				int mins = Integer.parseInt(minutesInput.getText().toString());
				// Examples: 2 and 15 give "2 hours 15 mins  |  ", 0 and 45 give "45 mins  |  ",
				// and 0 and 0 give " 0 hours  |  ".
				duration = (hours > 0? hours + " hours " : "") + (mins > 0? mins + " mins" : "");
				duration = duration.trim().length() > 0? duration + "  |  " : " 0 hours  |  ";
			} else {
				duration = "PtP  |  ";
			}
		}

		// From ... To
		if (pickupLocation == null || pickupLocation.getCity() == null || (pickupLocation.getCity().isEmpty() && pickupLocation.getAirportCode().isEmpty())) {
			description = "blank to ";
		} else {
			// Address type 1 shows the airport code, and any other type shows the city. The
			// dropoff check below follows the same rules.
			if (pickupLocation.getAddressType() == 1) {
				description = pickupLocation.getAirportCode() + " to ";
			} else {
				description = pickupLocation.getCity() + " to ";
			}
		}
		if (dropoffLocation != null && dropoffLocation.getCity() != null && !(dropoffLocation.getCity().isEmpty() && dropoffLocation.getAirportCode().isEmpty())) {
			if (dropoffLocation.getAddressType() == 1) {
				description += dropoffLocation.getAirportCode();
			} else {
				description += dropoffLocation.getCity();
			}
		} else {
			description += "blank";
		}
		// Example result: "<vehicle>  |  PtP  |  <city> to blank". The vehicle part is dropped
		// when the vehicle text is empty, and the duration part appears only when getRateDisplayOption() is
		// 3.
		rideDescriptionText.setText(vehiclePart + duration + description);
	}

	/**
	 * Fills a RateRequest from the current fields. Pickup, dropoff and the stops list are passed
	 * as the live objects held by this fragment.
	 */
	public RateRequest buildRateRequest() {
		RateRequest rateRequest = new RateRequest();
		rateRequest.setApiKey("YOUR_API_KEY");
		rateRequest.setSessionToken(sessionToken);
		RideBookingDetails rideDetails = new RideBookingDetails();
		rideDetails.setVehicleTypeId(vehicleId);
		// The quote is always requested for the current moment; this screen has no date picker.
		rideDetails.setPickupDate(new Date());
		rideDetails.setPickupLocation(pickupLocation);
		rideDetails.setDropoffLocation(dropoffLocation);
		rideDetails.setStops(stops);

		// Ride type, hourly flag and duration are set only when getRateDisplayOption() is 3. Otherwise they
		// keep whatever RideBookingDetails starts with.
		if (rideSettings.getRateDisplayOption() == 3) {
			if (hourlyMode) {
				rideDetails.setRideType(1);
				rideDetails.setHourlyFlag(1);

				// Ride Duration, read once the fields hold normalized, clamped values
				syncHourlyDuration();
				int hours = Integer.parseInt(hoursInput.getText().toString());
				int mins = Integer.parseInt(minutesInput.getText().toString());
				// Example: 2 hours and 15 minutes give a duration of 135 minutes.
				int duration = (hours * 60) + mins;
				rideDetails.setHourlyMinutes(duration);
			} else {
				rideDetails.setHourlyMinutes(0);
				rideDetails.setRideType(0);
				rideDetails.setHourlyFlag(0);
			}
		}
		// Runs after the hourly branch so the on-screen summary matches what is being sent.
		updateRideDescription();
		rateRequest.setRideDetails(rideDetails);
		return rateRequest;
	}

	/**
	 * Rebuilds the stop rows from the current stop list.
	 */
	public void addStopViews() {
		if (stops.size() <= 0) {
			return;
		}
		for (int i = 0; i < stops.size(); i++) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 1, 0, 0);

			LinearLayout LLcell = new LinearLayout(getActivity());
			LLcell.setLayoutParams(params);
			LLcell.setBackgroundResource(R.drawable.white_button_press);
			LLcell.setOrientation(LinearLayout.HORIZONTAL);
			// The 1-based id is what stopClickListener and openLocationEditor map back to
			// stops.get(i).
			LLcell.setId(i + 1);
			LLcell.setPadding(0, 6, 0, 6);
			LLcell.setBaselineAligned(true);
			LLcell.setOnClickListener(stopClickListener);

			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			LinearLayout LL = new LinearLayout(getActivity());
			LL.setLayoutParams(params);
			LL.setOrientation(LinearLayout.VERTICAL);
			LL.setId(stopCount);

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.setMargins(5, 4, 16, 0);
			TextView texts = new TextView(getActivity());
			texts.setLayoutParams(llp);
			texts.setGravity(Gravity.CENTER_VERTICAL);
			texts.setText("Stop #" + (i + 1));
			texts.setTextAppearance(getActivity(), R.style.StopStyle);
			texts.setTextColor(Color.parseColor("#333333"));
			texts.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			texts.setId(stopCount);
			LL.addView(texts);

			texts = new TextView(getActivity());
			texts.setLayoutParams(llp);
			texts.setGravity(Gravity.CENTER_VERTICAL);
			texts.setTextColor(getResources().getColor(R.color.purple));
			texts.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
			texts.setId(i);
			LL.addView(texts);

			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.weight = 0f;
			ImageView arrow = new ImageView(getActivity());
			arrow.setLayoutParams(params);
			// The right padding of the arrow depends on screen size: 45 for large, 23 for xlarge,
			// and 68 for every other size.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				arrow.setPadding(0, 7, 45, 7);
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				arrow.setPadding(0, 7, 23, 7);
			} else {
				arrow.setPadding(0, 7, 68, 7);
			}
			arrow.setImageResource(R.drawable.arrow);
			arrow.setBaselineAlignBottom(true);

			LLcell.addView(LL);
			LLcell.addView(arrow);
			AppConstants.defaultIndex = i + 1;
			// The second TextView, the address line, is the one stored, so setStopText writes the
			// address rather than the "Stop #" label.
			stopTexts.add(texts);
			ratesLayout.addView(LLcell, ratesLayout.indexOfChild(pickupLayout) + i + 1);
		}
	}

	/**
	 * Requests a rate once the dropoff text is non-empty after removing the R.string.blank text.
	 */
	protected void setPickupText(String pickupAddress) {
		pickupText.setText(pickupAddress);
		if (!dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
			requestRate();
		}
	}

	/**
	 * currentIndex is 0-based into stopTexts. A rate is requested only when both pickup and
	 * dropoff text are non-empty after removing the R.string.blank text.
	 */
	protected void setStopText(String stopAddress, int currentIndex) {
		TextView textView = stopTexts.get(currentIndex);
		textView.setText(stopAddress);
		if (!pickupText.getText().toString().replace(getString(R.string.blank), "").isEmpty()
				&& !dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
			requestRate();
		}
	}

	protected void setDropoffText(String address) {
		dropoffText.setText(address);
		if (!pickupText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
			requestRate();
		}
	}

	/**
	 * Normalizes the two duration fields to whole hours and minutes. It is called before every
	 * read of them in updateRideDescription and buildRateRequest.
	 */
	protected void syncHourlyDuration() {
		// An empty field counts as 0, while text that Integer.parseInt rejects throws
		// NumberFormatException out of this method.
		int hours = hoursInput.getText().toString().isEmpty() ? 0 : Integer
				.parseInt(hoursInput.getText().toString().trim());
		int minutes = minutesInput.getText().toString().isEmpty() ? 0
				: Integer.parseInt(minutesInput.getText().toString().trim());
		int totalMinutes = hours * 60 + minutes;

		// The fields are rewritten when the total has changed or a field does not read as its
		// number (empty, or with spaces). The stored value is the clamped one, so a later call with
		// the same input leaves the text alone. Example: 1 hour 75 minutes gives 135, written back
		// as 2 and 15. 25 hours 30 minutes gives 1530, which is clamped to 1440 and written back as
		// 24 and 0.
		if (lastHourlyMinutes != totalMinutes || !hoursInput.getText().toString().equals(String.valueOf(hours))
				|| !minutesInput.getText().toString().equals(String.valueOf(minutes))) {
			lastHourlyMinutes = totalMinutes > 1440 ? 1440 : totalMinutes;
			String newHours = String.valueOf(lastHourlyMinutes / 60);
			String newMinutes = String.valueOf(lastHourlyMinutes % 60);

			hoursInput.setText(newHours);
			minutesInput.setText(newMinutes);
		}
	}

	/**
	 * Renders the rate reply. Code 999 is success, -1000 and -100 have their own dialogs, and any
	 * other code shows the response message.
	 */
	private RideApiClient.ResultCallback rateCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {

			// Only result code 999 carrying a RateQuote updates the price. A getRateDisplayOption() value
			// other than 0, 1 or 3 leaves the rate text unchanged.
			if (response.getCode() == 999) {
				if (response instanceof RateQuote) {
					RateQuote rateQuote = (RateQuote) response;
					switch (rideSettings.getRateDisplayOption()) {
					case 0:
						rateTitleText.setText(getResources().getString(R.string.estimated_rate));
						// Example: a rate of 42.5 is shown as "$42.50".
						final double rate = rateQuote.getRate();
						rateText.setText(rateFormat.format(rate));
						break;

					case 1:
						rateTitleText.setText(getResources().getString(R.string.estimated_total));
						final double estimatedTotal = rateQuote.getTotal();
						rateText.setText(rateFormat.format(estimatedTotal));
						break;

					case 3:
						rateTitleText.setText(getResources().getString(R.string.estimated_total));
						final double total = rateQuote.getTotal();
						rateText.setText(rateFormat.format(total));

						if (hourlyMode) {
							ratePerHourLayout
									.setVisibility(RelativeLayout.VISIBLE);
							// The hourly rate is shown with String.valueOf, not rateFormat, so it
							// has no dollar sign or fixed decimals.
							ratePerHourText.setText(String
									.valueOf(rateQuote.getRatePerHour()));
							minimumTimeLayout
									.setVisibility(RelativeLayout.VISIBLE);
							// Examples: 150 minutes give "2 hours 30 mins", 45 give " 45 mins"
							// with a leading space, and 0 gives "".
							int minutes = rateQuote.getMinimumMinutes();
							int hours = minutes / 60;
							minutes = minutes % 60;
							String minimumTime = (hours > 0 ? hours
									+ " hours" : "")
									+ (minutes > 0 ? " " + minutes
											+ " mins" : "");
							minimumTimeText.setText(minimumTime);
						} else {
							ratePerHourLayout.setVisibility(RelativeLayout.GONE);
							minimumTimeLayout
									.setVisibility(RelativeLayout.GONE);
						}
						break;
					}

					// A null note leaves the disclaimer as it was, and "" hides it. Other text
					// replaces the disclaimer but does not change its visibility.
					if (rateQuote.getNote() != null) {
						String note = rateQuote.getNote();
						if (note.equals("")) {
							disclaimerText.setVisibility(View.GONE);
						} else {
							disclaimerText.setText(note);
						}
					}
				}
			} else if (response.getCode() == -1000) {
				AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.rate_not_available),null);
			} else if (response.getCode() == -100) {
				// The cast relies on responses with code -100 being RateQuote instances.
				RateQuote rateQuote = (RateQuote) response;

				if (rateQuote.getReason() != null && !rateQuote.getReason().equals("")) {
					// The server's reason is shown as is. The OK handler is empty, so pressing it
					// only dismisses the dialog.
					new AlertDialog.Builder(getActivity())
							.setTitle("Get Rate")
							.setMessage(rateQuote.getReason())
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				} else {
					AppUtils.showMessageDialog(getActivity(), "Get Rate",
							getString(R.string.rate_not_available), null);
				}
			} else {
				// "" gives the rate-not-available text. A null or whitespace-only message gives
				// "An error occured", and any other message is shown verbatim.
				if ("".equals(response.getMessage())) {
					AppUtils.showMessageDialog(getActivity(), "Get Rate",
							getString(R.string.rate_not_available), null);
				} else {
					if (response.getMessage() == null || response.getMessage().trim().length() == 0) {
						AppUtils.showMessageDialog(getActivity(), "Get Rate", "An error occured", null);
					} else {
						AppUtils.showMessageDialog(getActivity(), "Get Rate", response.getMessage(), null);
					}
				}
			}
		}
	};

	/**
	 * Receives addresses chosen in the picker. Type 0 keeps the street fields and blanks the
	 * airport fields; any other type stores type 1, keeps the airport fields and blanks building
	 * number and street. Each path ends in a set*Text call that may request a rate.
	 */
	private MyMapActivity.BookingCallback mapListener = new MyMapActivity.BookingCallback() {
		@Override
		public void onStopSelected(int addressType,
										String name, String street,
										String buildingNumber, String city,
										String state, String postalCode,
										String airportName, String airportCode,
										String airlineCode, String airlineName,
										String flightNumber, int currentIndex,
										String notes, int meetPoint,
										Coordinate coordinate) {
			// The stop number arrives 1-based and is converted here to an index into stops and
			// stopTexts. A number outside the list throws IndexOutOfBoundsException.
			currentIndex -= 1;
			if (addressType == 0) {
				// Landmark name, city, state and postal code are written only in this branch; the
				// airport branch leaves them as they were.
				stops.get(currentIndex).setAddressType(0);
				stops.get(currentIndex).setLandmarkName(name);
				stops.get(currentIndex).setBuildingNumber(buildingNumber);
				stops.get(currentIndex).setStreet(street);
				stops.get(currentIndex).setPostalCode(postalCode);
				stops.get(currentIndex).setCity(city);
				stops.get(currentIndex).setState(state);
				stops.get(currentIndex).setNotes(notes);
				stops.get(currentIndex).setCoordinate(coordinate);

				stops.get(currentIndex).setAirportCode("");
				stops.get(currentIndex).setFlightNumber("");
				stops.get(currentIndex).setAirportName("");
				stops.get(currentIndex).setAirlineName("");
				stops.get(currentIndex).setAirlineCode("");
				setStopText(Location2.formatAddress(stops.get(currentIndex).getBuildingNumber(), stops.get(currentIndex).getStreet(), stops.get(currentIndex).getCity(), stops.get(currentIndex).getState(), stops.get(currentIndex).getPostalCode()), currentIndex);
			} else {
				// addressKind: 0=Default, 1=Airport
				stops.get(currentIndex).setAddressType(1);
				stops.get(currentIndex).setAirportCode(airportCode);
				stops.get(currentIndex).setFlightNumber(flightNumber);
				stops.get(currentIndex).setAirportName(airportName);
				stops.get(currentIndex).setAirlineName(airlineName);
				stops.get(currentIndex).setAirlineCode(airlineCode);
				stops.get(currentIndex).setNotes(notes);
				stops.get(currentIndex).setMeetPointId(meetPoint);
				stops.get(currentIndex).setCoordinate(coordinate);

				stops.get(currentIndex).setBuildingNumber("");
				stops.get(currentIndex).setStreet("");
				setStopText(Airport.formatAirport(stops.get(currentIndex).getAirportName(), stops.get(currentIndex).getAirportCode(), stops.get(currentIndex).getAirlineCode(), stops.get(currentIndex).getAirlineName(), stops.get(currentIndex).getFlightNumber()), currentIndex);
			}
		}

		@Override
		public void onPickupSelected(int addressType,
										String name, String street,
										String buildingNumber, String city,
										String state, String postalCode,
										String airportName, String airportCode,
										String airlineCode, String airlineName,
										String flightNumber, String notes,
										int meetPoint,
										Coordinate coordinate) {
			if (addressType == 0) {
				// addressKind: 0=Default, 1=Airport
				pickupLocation.setAddressType(0);
				pickupLocation.setLandmarkName(name);
				pickupLocation.setBuildingNumber(buildingNumber);
				pickupLocation.setStreet(street);
				pickupLocation.setPostalCode(postalCode);
				pickupLocation.setCity(city);
				pickupLocation.setState(state);
				pickupLocation.setNotes(notes);
				pickupLocation.setCoordinate(coordinate);

				pickupLocation.setAirportCode("");
				pickupLocation.setFlightNumber("");
				pickupLocation.setAirportName("");
				pickupLocation.setAirlineName("");
				pickupLocation.setAirlineCode("");
				// Set Pickup Location text
				setPickupText(Location2.formatAddress(pickupLocation.getBuildingNumber(), pickupLocation.getStreet(), pickupLocation.getCity(), pickupLocation.getState(), pickupLocation.getPostalCode()));
			} else {
				// addressKind: 0=Default, 1=Airport
				pickupLocation.setAddressType(1);
				pickupLocation.setAirportCode(airportCode);
				pickupLocation.setFlightNumber(flightNumber);
				pickupLocation.setAirportName(airportName);
				pickupLocation.setAirlineName(airlineName);
				pickupLocation.setAirlineCode(airlineCode);
				pickupLocation.setNotes(notes);
				// In the airport branch the meet point is kept as its id. Building number and street are
				// cleared, while city, state and postal code are kept.
				pickupLocation.setMeetPointId(meetPoint);
				pickupLocation.setCoordinate(coordinate);

				pickupLocation.setBuildingNumber("");
				pickupLocation.setStreet("");
				// Set Pickup Location text
				setPickupText(Airport.formatAirport(pickupLocation.getAirportName(), pickupLocation.getAirportCode(), pickupLocation.getAirlineCode(), pickupLocation.getAirlineName(), pickupLocation.getFlightNumber()));
			}
		}

		// Mirrors onPickupSelected for the dropoff. After the text is set, setDropoffText requests
		// a rate if the pickup text is already filled.
		@Override
		public void onDropoffSelected(int addressType,
										String name, String street,
										String buildingNumber, String city,
										String state, String postalCode,
										String airportName, String airportCode,
										String airlineCode, String airlineName,
										String flightNumber, String notes,
										int meetPoint,
										Coordinate coordinate) {
			if (addressType == 0) {
				// addressKind: 0=Default, 1=Airport
				dropoffLocation.setAddressType(0);
				dropoffLocation.setLandmarkName(name);
				dropoffLocation.setBuildingNumber(buildingNumber);
				dropoffLocation.setStreet(street);
				dropoffLocation.setPostalCode(postalCode);
				dropoffLocation.setCity(city);
				dropoffLocation.setState(state);
				dropoffLocation.setNotes(notes);
				dropoffLocation.setCoordinate(coordinate);

				dropoffLocation.setAirportCode("");
				dropoffLocation.setFlightNumber("");
				dropoffLocation.setAirportName("");
				dropoffLocation.setAirlineName("");
				dropoffLocation.setAirlineCode("");
				// Set drop location text
				setDropoffText(Location2.formatAddress(dropoffLocation.getBuildingNumber(), dropoffLocation.getStreet(), dropoffLocation.getCity(), dropoffLocation.getState(), dropoffLocation.getPostalCode()));
			} else {
				// addressKind: 0=Default, 1=Airport
				dropoffLocation.setAddressType(1);
				dropoffLocation.setAirportCode(airportCode);
				dropoffLocation.setFlightNumber(flightNumber);
				dropoffLocation.setAirportName(airportName);
				dropoffLocation.setAirlineName(airlineName);
				dropoffLocation.setAirlineCode(airlineCode);
				dropoffLocation.setNotes(notes);
				dropoffLocation.setMeetPointId(meetPoint);
				dropoffLocation.setCoordinate(coordinate);
				dropoffLocation.setBuildingNumber("");
				dropoffLocation.setStreet("");
				setDropoffText(Airport.formatAirport(dropoffLocation.getAirportName(), dropoffLocation.getAirportCode(), dropoffLocation.getAirlineCode(), dropoffLocation.getAirlineName(), dropoffLocation.getFlightNumber()));
			}
		}
	};

	/**
	 * Updates the id and the shown name only. Neither a new rate request nor a description refresh
	 * happens until something else triggers one.
	 */
	private VehicleTypeFragment.VehicleSelectionCallback vehicleTypeCallback = new VehicleTypeFragment.VehicleSelectionCallback() {
		@Override
		public void onVehicleSelected(String vid) {
			vehicleId = vid;
			vehicleTypeList = rideSettings.getVehicleTypes();
			String vehicleName = AppUtils.findValueByKey(vehicleTypeList, vehicleId);
			vehicleTypeText.setText(vehicleName);
		}
	};

	/**
	 * Acts only when switching out of hourly mode, so repeated taps do nothing. The flag changes
	 * before updateRideDescription so the summary shows "PtP", and the rate is requested last with
	 * the new mode.
	 */
	private OnClickListener pointToPointListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (hourlyMode) {
				hourlyMode = false;

				updateRideDescription();

				pointToPointButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
				pointToPointButton.setTextColor(getResources().getColor(R.color.white));

				hourlyButton.setBackgroundColor(getResources().getColor(R.color.transparent));
				hourlyButton.setTextColor(getResources().getColor(R.color.dark_blue));

				hourlyDetailsLayout.setVisibility(View.GONE);

				requestRate();
			}
		}

	};

	/**
	 * Mirror of the point-to-point toggle. Here updateRideDescription runs in hourly mode, so
	 * syncHourlyDuration fills empty fields with 0 before the request goes out.
	 */
	private OnClickListener hourlyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!hourlyMode) {
				hourlyMode = true;

				updateRideDescription();

				// Hourly
				hourlyButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
				hourlyButton.setTextColor(getResources().getColor(R.color.white));

				pointToPointButton.setBackgroundColor(getResources().getColor(R.color.transparent));
				pointToPointButton.setTextColor(getResources().getColor(R.color.dark_blue));

				hourlyDetailsLayout.setVisibility(View.VISIBLE);

				requestRate();
			}
		}

	};

	// Refreshes the ride description when an hourly duration field loses focus.
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				String text = ((TextView) v).getText().toString();
				// Empty text is skipped, so clearing a field and leaving it does not immediately
				// rewrite it to 0.
				if (!text.isEmpty()) {
					updateRideDescription();
				}
			}
		}
	};

	/**
	 * Adds an empty stop, builds its row in the same shape as addStopViews, then opens the picker
	 * for it. stops.add and stopCount++ happen together, which keeps stopCount equal to
	 * stops.size().
	 */
	private OnClickListener addStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedViewId = v.getId();
			stopCount++;
			stops.add(AppUtils.createEmptyAddress());

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 1, 0, 0);

			LinearLayout LLcell = new LinearLayout(getActivity());
			LLcell.setLayoutParams(params);
			LLcell.setBackgroundResource(R.drawable.white_button_press);
			LLcell.setOrientation(LinearLayout.HORIZONTAL);
			// The id is the new stop's 1-based number, matching its list index plus one, which
			// openLocationEditor relies on when the row is clicked later.
			LLcell.setId(stopCount);
			LLcell.setPadding(0, 6, 0, 6);
			LLcell.setBaselineAligned(true);
			LLcell.setOnClickListener(stopClickListener);

			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			LinearLayout LL = new LinearLayout(getActivity());
			LL.setLayoutParams(params);
			LL.setOrientation(LinearLayout.VERTICAL);
			LL.setId(stopCount);

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.setMargins(5, 4, 16, 0);
			TextView texts = new TextView(getActivity());
			texts.setLayoutParams(llp);
			texts.setGravity(Gravity.CENTER_VERTICAL);
			texts.setText("Stop #" + stopCount);
			texts.setTextAppearance(getActivity(), R.style.StopStyle);
			texts.setTextColor(Color.parseColor("#333333"));
			texts.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			texts.setId(stopCount);
			LL.addView(texts);

			texts = new TextView(getActivity());
			texts.setLayoutParams(llp);
			texts.setGravity(Gravity.CENTER_VERTICAL);
			texts.setTextColor(getResources().getColor(R.color.purple));
			texts.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
			texts.setId(stopCount);
			LL.addView(texts);

			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.weight = 0f;
			ImageView arrow = new ImageView(getActivity());
			arrow.setLayoutParams(params);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				arrow.setPadding(0, 7, 45, 7);
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				arrow.setPadding(0, 7, 23, 7);
			} else {
				arrow.setPadding(0, 7, 68, 7);
			}
			arrow.setImageResource(R.drawable.arrow);
			arrow.setId(stopCount);
			arrow.setBaselineAlignBottom(true);

			LLcell.addView(LL);
			LLcell.addView(arrow);

			// Marks the new stop as the current one, so a reset right after adding removes it.
			AppConstants.defaultIndex = stopCount;
			stopTexts.add(texts);
			// Inserted after the pickup row and the earlier stop rows, keeping all stop rows
			// contiguous as removeStop expects.
			ratesLayout.addView(LLcell, ratesLayout.indexOfChild(pickupLayout) + stopCount);
			// When location is off, the first listener opens the system location settings and the
			// second still opens the picker. Either way, the stop has already been added.
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								getActivity().startActivity(intent);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								openLocationEditor(selectedViewId);
							}
						});
			} else {
				openLocationEditor(selectedViewId);
			}
		}
	};

	/**
	 * Stores the clicked row's 1-based stop number both for openLocationEditor and in
	 * AppConstants.defaultIndex, so a later reset removes this stop.
	 */
	private OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedViewId = v.getId();
			AppConstants.defaultIndex = selectedViewId;
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								getActivity().startActivity(intent);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								openLocationEditor(selectedViewId);
							}
						});
			} else {
				openLocationEditor(selectedViewId);
			}
		}
	};

	/**
	 * Removes the stop numbered AppConstants.defaultIndex, which is the last clicked or last added
	 * stop, then rebuilds the rows and fills their text. The order matters: removeStop clears
	 * stopTexts, addStopViews refills it, and refreshStops indexes into it.
	 */
	public OnClickListener resetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			removeStop();
			addStopViews();
			refreshStops();
		}
	};

	/**
	 * Shared by the pickup and dropoff rows. Their view id picks the branch in openLocationEditor,
	 * and the location-settings prompt is the same as for stops.
	 */
	private OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedViewId = v.getId();
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								getActivity().startActivity(intent);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								openLocationEditor(selectedViewId);
							}
						});
			} else {
				openLocationEditor(selectedViewId);
			}
		}
	};

	/**
	 * Passes the two Location2 objects and the shown pickup, dropoff and vehicle text to the
	 * booking screen, then finishes the host. Stops, the vehicle id and the hourly settings are
	 * not passed.
	 */
	private OnClickListener bookRideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), BookRideActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("pickupLocation", pickupLocation);
			bundle.putSerializable("dropoffLocation", dropoffLocation);
			i.putExtras(bundle);
			i.putExtra("addressString", pickupText.getText().toString());
			i.putExtra("addressDropoffString", dropoffText.getText().toString());
			i.putExtra("vehicleType", vehicleTypeText.getText().toString());
			startActivity(i);
			getActivity().finish();
		}
	};

	/**
	 * Sends the current id so the picker can mark it. The choice comes back through
	 * vehicleTypeCallback, which onActivityCreated registers with the host.
	 */
	private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), VehicleTypeActivity.class);
			i.putExtra("VEHICLE_ID", vehicleId);
			getActivity().startActivityForResult(i, 2105);
		}
	};

	@Override
	public String toString() {
		return fragmentTag;
	}

}
