/*
 * Builds and sends a new ride booking. onCreateView finds the views and registers the host
 * listeners. onActivityCreated then fills defaults from RideCache, the start extras and stored
 * preferences. After that, user edits update fields that buildDetails turns into one
 * RideBookingDetails. Every change to a place, stop, vehicle or pickup time calls requestRate, and
 * rateCallback shows the reply; the Book button sends BookRide only after validateBookingForm
 * passes. Stops live in the parallel lists stops and stopTexts, whose positions must match the
 * 1-based numbers used as row ids, in AppConstants.defaultIndex and in the map callbacks.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.AddressResultResponse;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.EmptyRideInfo;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.ProviderRideField;
import com.tornelix.gw.model.RateQuote;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RideBookingDetails;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * New booking form of BookRideActivity: the same form RideDetailsFragment edits for an existing
 * ride, sent with BookRide. Results of the screens it starts arrive through the five
 * BookRideActivity listeners, which are registered in onCreateView, before any result can come.
 */
public class BookRideFragment extends Fragment {

	/**
	 * Used as the crash reporter's screen key and as the toString value.
	 */
	private final String fragmentTag = "BookRideFragment";

	/**
	 * Hidden trigger that PickupDropoffFragment clicks after deleting the stop numbered
	 * AppConstants.defaultIndex: the stop is removed and the stop rows rebuilt. It never books.
	 */
	public static Button bookButton = null;

	private View rootView = null;
	private RideApiClient apiClient = null;
	private RideCache rideCache = null;
	private AccountData rideSettings = null;
	/**
	 * Empty until onActivityCreated reads it from PREFS_FILE; both the rate request and the
	 * booking request send it.
	 */
	private String sessionToken = "";
	/**
	 * Dollar sign and two decimals, e.g. 42.5 shows as $42.50.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("$0.00");
	/**
	 * Pickup label format: month abbreviation in the default locale, then day, year and a 12-hour
	 * time with AM/PM.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

	private Location2 pickupLocation = null;
	private Location2 dropoffLocation = null;
	/**
	 * stops and stopTexts stay in step: index i of each belongs to stop number i + 1, and removing
	 * a stop rebuilds both.
	 */
	private List<Location2> stops = new ArrayList<Location2>();
	private ArrayList<TextView> stopTexts = new ArrayList<TextView>();
	/**
	 * Starts at the time the form opens ("now"); only a time chosen in the picker is checked
	 * against the provider's minimum lead time.
	 */
	private GregorianCalendar pickupCalendar = null;
	/**
	 * Set only by the picker's OK button; until then validateBookingForm skips the time-ahead
	 * check.
	 */
	private boolean pickupDateChosen = false;
	private DateTimePickerDialog dateTimeDialog = null;
	private ArrayList<VehicleType> vehicleTypes = null;
	/**
	 * A key into vehicleTypes; the label shown for it comes from AppUtils.findValueByKey.
	 */
	private String vehicleTypeId = null;
	/**
	 * The vehicle number from the start extras, sent as the preferred vehicle; it stays empty
	 * otherwise.
	 */
	private String preferredVehicleNo = "";
	/**
	 * formFields are the provider's field definitions from the cache; formAnswers are the values
	 * returned by the field editor, replaced as a whole each time.
	 */
	private ArrayList<ProviderRideField> formFields = new ArrayList<ProviderRideField>();
	private ArrayList<RideField> formAnswers = new ArrayList<RideField>();
	private ArrayList<PaymentMethod> paymentList = null;
	/**
	 * Booker type sent with the ride: 2 for Self (the default), 3 for New Passenger and 1 for a
	 * linked profile, as bookerSelectListener sets them.
	 */
	private int bookerMode = 2;

	/**
	 * Payment type id as PaymentHelper and the payment screen use it; the card fields below change
	 * only through paymentListener.
	 */
	private int paymentType = 0;
	private int paymentId = 0;
	private int cardType = 0;
	private String cardNumber = "";
	private String cardHolderName = "";
	private int expMonth = 0;
	private int expYear = 0;
	private String cardPostalCode = "";

	private LinearLayout mainLayout = null;
	private LinearLayout pickupLayout = null;
	private LinearLayout dropoffLayout = null;
	private LinearLayout vehicleTypeLayout = null;
	private LinearLayout providerLayout = null;
	private LinearLayout bookerLayout = null;
	private LinearLayout rateLayout = null;
	private Spinner bookerSpinner = null;
	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText passengersEdit = null;
	private EditText notesEdit = null;
	private TextView pickupDateText = null;
	private TextView vehicleTypeText = null;
	private TextView pickupText = null;
	private TextView dropoffText = null;
	private TextView paymentText = null;
	private TextView providerTitleText = null;
	private TextView rateTitleText = null;
	private TextView rateText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);
		// The cast requires BookRideActivity as the host; all five listeners are set before any
		// screen started from here can report back.
		BookRideActivity host = (BookRideActivity) getActivity();
		host.setMapListener(mapListener);
		host.setVehicleSelectionCallback(vehicleListener);
		host.setPaymentSelectListener(paymentListener);
		host.setRideFieldListener(providerFieldListener);
		host.setPaymentMethodsListener(paymentMethodsListener);

		// Inflated without a parent; the container argument is not used.
		rootView = inflater.inflate(R.layout.book_ride, null);
		mainLayout = (LinearLayout) rootView.findViewById(R.id.llBookRideMain);
		bookerLayout = (LinearLayout) rootView.findViewById(R.id.llBookerProfile);
		bookerSpinner = (Spinner) rootView.findViewById(R.id.spBookerProfile);
		firstNameEdit = (EditText) rootView.findViewById(R.id.etFirstName);
		lastNameEdit = (EditText) rootView.findViewById(R.id.etLastName);
		rootView.findViewById(R.id.llPickupDate).setOnClickListener(pickupDateClickListener);
		pickupDateText = (TextView) rootView.findViewById(R.id.tvBookRideTime);
		vehicleTypeLayout = (LinearLayout) rootView.findViewById(R.id.llVehicleType);
		vehicleTypeLayout.setOnClickListener(vehicleClickListener);
		vehicleTypeText = (TextView) rootView.findViewById(R.id.tvVehicleType);
		pickupLayout = (LinearLayout) rootView.findViewById(R.id.llPickupLocation);
		pickupLayout.setOnClickListener(locationClickListener);
		pickupText = (TextView) rootView.findViewById(R.id.tvPickupLocation);
		dropoffLayout = (LinearLayout) rootView.findViewById(R.id.llDropoffLocation);
		dropoffLayout.setOnClickListener(locationClickListener);
		dropoffText = (TextView) rootView.findViewById(R.id.tvDropoffLocation);
		((ImageView) rootView.findViewById(R.id.ivAddStop)).setOnClickListener(addStopClickListener);
		passengersEdit = (EditText) rootView.findViewById(R.id.etPassengers);
		rootView.findViewById(R.id.llPaymentMethod).setOnClickListener(paymentClickListener);
		paymentText = (TextView) rootView.findViewById(R.id.tvPaymentMethod);
		providerLayout = (LinearLayout) rootView.findViewById(R.id.llProviderField);
		providerLayout.setOnClickListener(providerClickListener);
		providerTitleText = (TextView) rootView.findViewById(R.id.tvProviderFieldTitle);
		notesEdit = (EditText) rootView.findViewById(R.id.etNotes);
		rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);
		rateTitleText = (TextView) rootView.findViewById(R.id.tvRateTitle);
		rateText = (TextView) rootView.findViewById(R.id.tvRate);
		((Button) rootView.findViewById(R.id.btnBook)).setOnClickListener(bookClickListener);
		bookButton = (Button) rootView.findViewById(R.id.btnRemoveStop);
		// Clicking the hidden button runs removeStopClickListener, which relies on
		// AppConstants.defaultIndex already naming the stop to delete.
		bookButton.setOnClickListener(removeStopClickListener);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.book_ride);
		apiClient = RideApiClient.getInstance();
		rideCache = RideCache.getInstance(getActivity());
		rideSettings = rideCache.getAccount();
		// An empty string when no session token is stored.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");
		paymentList = rideCache.getPaymentMethods();
		// A null field list leaves formFields empty, which keeps the provider row hidden.
		if (rideCache.getProviderRideFields() != null) {
			formFields.addAll(rideCache.getProviderRideFields());
		}

		// The form starts at the current time, shown in the label through dateFormat.
		pickupCalendar = new GregorianCalendar();
		pickupDateText.setText(dateFormat.format(pickupCalendar.getTime()));
		firstNameEdit.setText(rideCache.getUserProfile().getFirstName());
		lastNameEdit.setText(rideCache.getUserProfile().getLastName());

		// Start extras: from the rate lookup (both places and the vehicle name) or from a vehicle
		// tapped on the Find a car map (pickup, vehicle name and number). The main menu sends none.
		Bundle extras = getActivity().getIntent().getExtras();
		// Both places start as empty addresses, so requestRate and validation can test their type
		// before anything is chosen.
		pickupLocation = AppUtils.createEmptyAddress();
		dropoffLocation = AppUtils.createEmptyAddress();
		vehicleTypes = rideCache.getVehicleTypes();
		vehicleTypeId = rideCache.getDefaultVehicleTypeId();
		if (extras != null) {
			// The label text comes from a separate string extra, not from the Location2 itself.
			if (extras.getSerializable("pickupLocation") != null) {
				pickupLocation = (Location2) extras.getSerializable("pickupLocation");
				pickupText.setText(extras.getString("addressString"));
			}
			if (extras.getSerializable("dropoffLocation") != null) {
				dropoffLocation = (Location2) extras.getSerializable("dropoffLocation");
				dropoffText.setText(extras.getString("addressDropoffString"));
			}
			// The extra holds a vehicle name that findKeyByValue turns into an id; a name with no
			// match keeps the cached default id.
			if (extras.getString("vehicleType") != null && !AppUtils.findKeyByValue(vehicleTypes, extras.getString("vehicleType")).equals("")) {
				vehicleTypeId = AppUtils.findKeyByValue(vehicleTypes, extras.getString("vehicleType"));
			}
			if (extras.getString("vehicleNum") != null) {
				preferredVehicleNo = extras.getString("vehicleNum");
			}
		}
		// The label is set once after any override from the extras, so it matches vehicleTypeId in
		// either case.
		vehicleTypeText.setText(AppUtils.findValueByKey(vehicleTypes, vehicleTypeId));

		// The payment type last chosen for a booking (stored by PaymentInfoFragment2) is the
		// starting one; a credit card still needs its details from the payment screen.
		paymentType = getActivity().getSharedPreferences("PREFS_FILE_BOOKRIDE_PAYMENT_INFO", Context.MODE_PRIVATE)
				.getInt("PAYMENT_METHOD_TYPE", PaymentHelper.getCreditCardId(getActivity()));
		// paymentType above falls back to the card method's id when nothing is stored, e.g. 4 when
		// that method has id 4, or -1 with no card method; the label needs paymentType set first.
		updatePaymentLabel();

		if (rideSettings.getHideVehicleType() == 1) {
			vehicleTypeLayout.setVisibility(View.GONE);
		}
		// Field mode 2 keeps the provider row hidden even when fields exist; the row's visibility
		// later decides whether required fields are enforced.
		if (rideSettings.getProviderFieldMode() != 2 && formFields.size() > 0) {
			if (rideSettings.getProviderFieldTitle() != null && !rideSettings.getProviderFieldTitle().isEmpty()) {
				providerTitleText.setText(rideSettings.getProviderFieldTitle());
			}
			providerLayout.setVisibility(View.VISIBLE);
		}
		// Display option 2 hides the rate row and also makes requestRate return without calling
		// the service.
		if (rideCache.getRateDisplayOption() == 2) {
			rateLayout.setVisibility(View.GONE);
		}
		setupBookerSpinner();
		// This first rate request is sent only when the start extras already supplied both places.
		requestRate();
	}

	/**
	 * Self, New Passenger and the account's linked profiles, as RideDetailsFragment offers them;
	 * shown only when the account has linked profiles.
	 */
	private void setupBookerSpinner() {
		// Any profile type other than 1 keeps the booker row hidden and bookerMode at 2.
		if (AppUtils.profileType != 1) {
			return;
		}
		ArrayList<String> bookers = new ArrayList<String>();
		bookers.add("Self");
		bookers.add("New Passenger");
		// Linked profiles follow the two fixed entries, so spinner position p maps to
		// linkedProfiles index p - 2.
		for (EmptyRideInfo profile : AppUtils.linkedProfiles) {
			bookers.add(profile.getFirstName() + " " + profile.getLastName());
		}
		bookerSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, bookers));
		bookerSpinner.setOnItemSelectedListener(bookerSelectListener);
		bookerLayout.setVisibility(View.VISIBLE);
	}

	private AdapterView.OnItemSelectedListener bookerSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (pos == 0) {
				bookerMode = 2;
				// Self restores the signed-in user's names; New Passenger below clears them for
				// typing.
				firstNameEdit.setText(rideCache.getUserProfile().getFirstName());
				lastNameEdit.setText(rideCache.getUserProfile().getLastName());
			} else if (pos == 1) {
				bookerMode = 3;
				firstNameEdit.setText("");
				lastNameEdit.setText("");
			} else {
				bookerMode = 1;
				// Example: position 3 selects linkedProfiles.get(1). The choice goes into the
				// shared AppUtils.selectedLinkedProfile, which buildDetails reads for the profile
				// id.
				AppUtils.selectedLinkedProfile = AppUtils.linkedProfiles.get(pos - 2);
				firstNameEdit.setText(AppUtils.selectedLinkedProfile.getFirstName());
				lastNameEdit.setText(AppUtils.selectedLinkedProfile.getLastName());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The form as RideBookingDetails, for both the rate request and the booking.
	 */
	private RideBookingDetails buildDetails() {
		RideBookingDetails details = new RideBookingDetails();
		details.setFirstName(firstNameEdit.getText().toString());
		details.setLastName(lastNameEdit.getText().toString());
		details.setVehicleTypeId(vehicleTypeId);
		details.setPickupDate(pickupCalendar.getTime());
		details.setPickupLocation(pickupLocation);
		details.setDropoffLocation(dropoffLocation);
		details.setStops(stops);
		details.setPaymentMethodType(paymentType);
		details.setCardType(cardType);
		details.setCardNumber(cardNumber);
		details.setCardHolderName(cardHolderName);
		details.setCardExpMonth(expMonth);
		details.setCardExpYear(expYear);
		// The security code is always sent as "0".
		details.setCardSecurityCode("0");
		details.setCardPostalCode(cardPostalCode);
		details.setProviderFields(formAnswers);
		// Blank text gives 0 passengers; other text must parse as an int after trimming, e.g. " 3
		// " gives 3.
		details.setPassengerCount(passengersEdit.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(passengersEdit.getText().toString().trim()));
		details.setGeneralNotes(notesEdit.getText().toString());
		details.setPreferredVehicleNo(preferredVehicleNo);
		details.setBookerType(bookerMode);
		// Only a linked profile booker (mode 1) carries a profile id.
		details.setLinkedProfileId(bookerMode == 1 ? AppUtils.selectedLinkedProfile.getId() : "");
		return details;
	}

	/**
	 * Asks the service for the ride's rate once pickup and drop-off are chosen.
	 */
	private void requestRate() {
		// A place still at type -1 has not been chosen, so no rate is asked for; stops are not
		// checked here.
		if (rideCache.getRateDisplayOption() == 2 || pickupLocation.getAddressType() == -1 || dropoffLocation.getAddressType() == -1) {
			return;
		}
		RateRequest rateRequest = new RateRequest();
		rateRequest.setApiKey("YOUR_API_KEY");
		rateRequest.setSessionToken(sessionToken);
		// The quote is priced from the same details a booking would send, so it reflects the form
		// as it is now.
		rateRequest.setRideDetails(buildDetails());
		apiClient.getRate(getActivity(), rateCallback, rateRequest);
	}

	/**
	 * First failure only, in the order of the form: names, vehicle type, payment, places, a chosen
	 * pickup time earlier than the provider's minimum minutes ahead, required provider fields.
	 */
	private boolean validateBookingForm() {
		// Every validation dialog uses the activity title set in onActivityCreated.
		String title = getActivity().getTitle().toString();
		String message = null;
		if (firstNameEdit.getText().toString().isEmpty()) {
			message = getString(R.string.enter_first_name);
		} else if (lastNameEdit.getText().toString().isEmpty()) {
			message = getString(R.string.enter_last_name);
		} else if (vehicleTypeId == null || vehicleTypeId.equals("") || vehicleTypeText.getText().toString().equals("")) {
			// Also reached when the id is set but findValueByKey left its label empty.
			message = getString(R.string.enter_vehicle_type);
		} else if (paymentType == PaymentHelper.getCreditCardId(getActivity()) && (cardNumber == null || cardNumber.equals(""))) {
			// Card details are needed only when the chosen type is the card method's id; other
			// types pass without them.
			message = getString(R.string.enter_payment_info);
		} else if (pickupLocation.getAddressType() == -1) {
			message = getString(R.string.enter_pickup_location);
		} else if (dropoffLocation.getAddressType() == -1) {
			message = getString(R.string.enter_dropoff_location);
		} else {
			// Stops are checked in order, and the first unplaced one is named by its 1-based
			// number, e.g. index 1 gives "Stop #2".
			for (int i = 0; i < stops.size(); i++) {
				if (stops.get(i).getAddressType() == -1) {
					message = getString(R.string.enter_stop_location) + " for Stop #" + (i + 1);
					break;
				}
			}
		}
		if (message == null && pickupDateChosen) {
			Calendar earliest = new GregorianCalendar();
			// Example: with a 60-minute minimum, a pickup chosen 45 minutes from now falls before
			// the earliest allowed time and fails.
			earliest.add(Calendar.MINUTE, rideSettings.getMinimumMinutesAheadToBookRide());
			if (pickupCalendar.before(earliest)) {
				message = getString(R.string.invalid_date);
			}
		}
		// Required provider fields count only while their row is shown; an answer must have the
		// same tag name and a non-empty value.
		if (message == null && providerLayout.getVisibility() == View.VISIBLE) {
			for (ProviderRideField field : formFields) {
				if (field.isRequired() && !hasAnswer(field.getTagName())) {
					message = "Please fill in the required field: " + field.getCaption();
					break;
				}
			}
		}
		if (message != null) {
			AppUtils.showMessageDialog(getActivity(), title, message, null);
			return false;
		}
		return true;
	}

	private boolean hasAnswer(String tagName) {
		for (RideField answer : formAnswers) {
			// The field's tag name is the receiver here, so an answer with a null tag simply does
			// not match.
			if (tagName.equals(answer.getTagName()) && answer.getValue() != null && !answer.getValue().equals("")) {
				return true;
			}
		}
		return false;
	}

	private View.OnClickListener bookClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On failure the validation has already shown its own dialog, so nothing else happens
			// here.
			if (validateBookingForm()) {
				BookRideRequest request = new BookRideRequest();
				request.setApiKey("YOUR_API_KEY");
				request.setSessionToken(sessionToken);
				request.setBookingDetails(buildDetails());
				apiClient.bookRide(getActivity(), bookCallback, request);
			}
		}
	};

	/**
	 * 999: the confirmation with the reservation number, then the screen closes. Otherwise the
	 * service's message, with the call offer RideDetailsFragment makes for "\#" messages.
	 */
	private RideApiClient.ResultCallback bookCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			if (getActivity() == null) {
				return;
			}
			String title = getActivity().getTitle().toString();
			if (response.getCode() == 999) {
				// The reservation number comes only from an AddressResultResponse; any other reply
				// type shows the confirmation without a number.
				String resNo = response instanceof AddressResultResponse ? ((AddressResultResponse) response).getProviderResNo() : "";
				AppUtils.showMessageDialog(getActivity(), title, getString(R.string.ride_booked) + " " + resNo,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// RESULT_OK tells whoever started BookRideActivity that a ride was
								// booked; the screen closes only after the user dismisses the
								// dialog.
								getActivity().setResult(Activity.RESULT_OK);
								getActivity().finish();
							}
						});
			} else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
				// The Java literal is a backslash followed by #; such messages open the provider's
				// reservations contact instead of a message dialog.
				if (response.getMessage().contains("\\#")) {
					AppUtils.callContact(getActivity(), rideCache.getProviderName(), rideCache.getReservationsPhoneNumber());
				} else {
					AppUtils.showMessageDialog(getActivity(), title, response.getMessage(), null);
				}
			} else {
				AppUtils.showMessageDialog(getActivity(), title, "An error occured", null);
			}
		}
	};

	private RideApiClient.ResultCallback rateCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// Replies that arrive after the fragment is detached are dropped.
			if (getActivity() == null) {
				return;
			}
			// Code 999 shows a rate or total; code -100 with a non-empty reason shows that reason;
			// anything else shows the unavailable text.
			if (response.getCode() == 999 && response instanceof RateQuote) {
				RateQuote rateQuote = (RateQuote) response;
				// Option 0 shows the bare rate; any other option that gets here shows the total,
				// and option 2 never gets here because requestRate skips it.
				if (rideCache.getRateDisplayOption() == 0) {
					rateTitleText.setText(R.string.estimated_rate);
					rateText.setText(priceFormat.format(rateQuote.getRate()));
				} else {
					rateTitleText.setText(R.string.estimated_total);
					rateText.setText(priceFormat.format(rateQuote.getTotal()));
				}
			} else if (response.getCode() == -100 && response instanceof RateQuote
					&& ((RateQuote) response).getReason() != null && !((RateQuote) response).getReason().equals("")) {
				rateText.setText(((RateQuote) response).getReason());
			} else {
				rateText.setText(R.string.rate_not_available);
			}
		}
	};

	private View.OnClickListener pickupDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is built on every tap, opened at the current pickup time, so reopening
			// starts from the last choice.
			dateTimeDialog = new DateTimePickerDialog(getActivity(), pickupCalendar);
			dateTimeDialog.setup(R.layout.date_dialog, dateDialogListener);
			dateTimeDialog.open();
		}
	};

	/**
	 * The dialog gives a 1-based month and a 12-hour clock with AM/PM (1 = PM).
	 */
	private DialogInterface.OnClickListener dateDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Example: 12 PM gives 12 % 12 + 12 = 12, 12 AM gives 0, and 3 PM gives 15.
				int hour = dateTimeDialog.getHour() % 12 + (dateTimeDialog.getAmPm().intValue() == 1 ? 12 : 0);
				// The dialog's month is 1-based, so 1 is subtracted to get the 0-based Calendar
				// month.
				pickupCalendar = new GregorianCalendar(dateTimeDialog.getYear(), dateTimeDialog.getMonth() - 1,
						dateTimeDialog.getDay(), hour, dateTimeDialog.getMinute());
				pickupDateChosen = true;
				pickupDateText.setText(dateFormat.format(pickupCalendar.getTime()));
				requestRate();
			} else {
				// Cancel only closes the dialog; the previous pickup time stays.
				dateTimeDialog.close();
			}
		}
	};

	private View.OnClickListener vehicleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
			// The current id is passed along, and the picker returns its choice under the same key
			// for request 2105.
			intent.putExtra("VEHICLE_ID", vehicleTypeId);
			getActivity().startActivityForResult(intent, 2105);
		}
	};

	private VehicleTypeFragment.VehicleSelectionCallback vehicleListener = new VehicleTypeFragment.VehicleSelectionCallback() {
		@Override
		public void onVehicleSelected(String vehicleId) {
			// A new vehicle changes the price, so a fresh quote is requested.
			vehicleTypeId = vehicleId;
			vehicleTypeText.setText(AppUtils.findValueByKey(vehicleTypes, vehicleTypeId));
			requestRate();
		}
	};

	private View.OnClickListener paymentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
			// All current card and payment values are passed so the payment screen opens with them
			// filled in.
			intent.putExtra("CREDIT_CARD_EXP_MONTH", expMonth);
			intent.putExtra("CREDIT_CARD_EXP_YEAR", expYear);
			intent.putExtra("CREDIT_CARD_HOLDER_NAME", cardHolderName);
			intent.putExtra("CREDIT_CARD_NUMBER", cardNumber);
			intent.putExtra("CREDIT_CARD_TYPE", cardType);
			intent.putExtra("PAYMENT_METHOD_ID", paymentId);
			intent.putExtra("PAYMENT_METHOD_TYPE", paymentType);
			intent.putExtra("CREDIT_CARD_POSTAL_CODE", cardPostalCode);
			getActivity().startActivityForResult(intent, 2104);
		}
	};

	private PaymentInfoFragment2.PaymentSelectListener paymentListener = new PaymentInfoFragment2.PaymentSelectListener() {
		@Override
		public void onPaymentSelected(int paymentMethodType, int paymentMethodId, int creditCardType, boolean defaultCard,
				String creditCardNumber, String holderName, int month, int year, String postalCode) {
			// Every value from the payment screen is copied, replacing earlier card data even when
			// a non-card type is chosen.
			paymentType = paymentMethodType;
			paymentId = paymentMethodId;
			cardType = creditCardType;
			cardNumber = creditCardNumber;
			cardHolderName = holderName;
			expMonth = month;
			expYear = year;
			cardPostalCode = postalCode;
			updatePaymentLabel();
		}
	};

	/**
	 * The payment screen can add or change stored payment methods, so their names are read again
	 * whenever it returns.
	 */
	private MyPaymentMethodsActivity.ResultListener paymentMethodsListener = new MyPaymentMethodsActivity.ResultListener() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent data) {
			// Only results for request 2104, the code the payment screen is started with, reload
			// the list.
			if (requestCode == 2104) {
				paymentList = rideCache.getPaymentMethods();
			}
		}
	};

	/**
	 * A credit card shows its type and last four digits; a provider's own payment method its
	 * name; any other type the name PaymentHelper gives it.
	 */
	private void updatePaymentLabel() {
		if (paymentType == PaymentHelper.getCreditCardId(getActivity())) {
			// Example: "1234567890123456" shows as the card type name plus " ***3456"; a number
			// shorter than four characters adds no digits.
			String digits = cardNumber != null && cardNumber.length() >= 4 ? " ***" + cardNumber.substring(cardNumber.length() - 4) : "";
			paymentText.setText(AppUtils.cardTypeName(cardType) + digits);
			return;
		}
		// Non-card types first show PaymentHelper's name; the loop then overrides it for any other
		// method that needs card details.
		paymentText.setText(PaymentHelper.getPaymentNameById(getActivity(), paymentType));
		if (paymentList != null) {
			for (PaymentMethod method : paymentList) {
				if (method.getId() == paymentType && method.requiresCardDetails()) {
					paymentText.setText(method.getName());
				}
			}
		}
	}

	private View.OnClickListener providerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);
			Bundle b = new Bundle();
			// isOnlyViewRide false opens the editor for changes; earlier answers are sent only
			// when there are some.
			b.putSerializable("title", providerTitleText.getText().toString());
			b.putSerializable("isOnlyViewRide", false);
			b.putSerializable("isFromBookRide", true);
			if (!formAnswers.isEmpty()) {
				b.putSerializable("prfList", formAnswers);
			}
			intent.putExtras(b);
			getActivity().startActivityForResult(intent, 2106);
		}
	};

	private ProviderRideFieldActivity.FieldsListener providerFieldListener = new ProviderRideFieldActivity.FieldsListener() {
		@Override
		public void onFieldsSelected(ArrayList<RideField> fields) {
			// The returned list replaces all earlier answers rather than merging with them.
			formAnswers.clear();
			formAnswers.addAll(fields);
		}
	};

	/**
	 * Pickup (1001), drop-off (1002) and stop (1003, with its 1-based number) from
	 * PickupDropoffLocationActivity, in the order BookRideActivity passes the extras.
	 */
	private MyMapActivity.BookingCallback mapListener = new MyMapActivity.BookingCallback() {
		@Override
		public void onStopSelected(int addressType, String landmark, String street, String buildingNumber,
				String city, String state, String postalCode, String airportName, String airportCode,
				String airlineCode, String airlineName, String flightNumber, int stopNumber, String notes,
				int meetPoint, Coordinate coordinate) {
			// stopNumber is 1-based and selects the same index in stops and stopTexts, so both
			// lists must be in step.
			Location2 stop = stops.get(stopNumber - 1);
			fillLocation(stop, addressType, landmark, street, buildingNumber, city, state, postalCode, airportName,
					airportCode, airlineCode, airlineName, flightNumber, notes, meetPoint, coordinate);
			stopTexts.get(stopNumber - 1).setText(formatLocation(stop));
			requestRate();
		}

		@Override
		public void onPickupSelected(int addressType, String landmark, String street, String buildingNumber,
				String city, String state, String postalCode, String airportName, String airportCode,
				String airlineCode, String airlineName, String flightNumber, String notes, int meetPoint,
				Coordinate coordinate) {
			fillLocation(pickupLocation, addressType, landmark, street, buildingNumber, city, state, postalCode,
					airportName, airportCode, airlineCode, airlineName, flightNumber, notes, meetPoint, coordinate);
			pickupText.setText(formatLocation(pickupLocation));
			requestRate();
		}

		@Override
		public void onDropoffSelected(int addressType, String landmark, String street, String buildingNumber,
				String city, String state, String postalCode, String airportName, String airportCode,
				String airlineCode, String airlineName, String flightNumber, String notes, int meetPoint,
				Coordinate coordinate) {
			fillLocation(dropoffLocation, addressType, landmark, street, buildingNumber, city, state, postalCode,
					airportName, airportCode, airlineCode, airlineName, flightNumber, notes, meetPoint, coordinate);
			dropoffText.setText(formatLocation(dropoffLocation));
			requestRate();
		}
	};

	/**
	 * Type 0 is a street address (airport fields cleared), any other type an airport (street and
	 * building number cleared), as RideDetailsFragment stores them.
	 */
	private void fillLocation(Location2 location, int addressType, String landmark, String street,
			String buildingNumber, String city, String state, String postalCode, String airportName,
			String airportCode, String airlineCode, String airlineName, String flightNumber, String notes,
			int meetPoint, Coordinate coordinate) {
		// Notes and coordinate are written for every address type.
		location.setNotes(notes);
		location.setCoordinate(coordinate);
		if (addressType == 0) {
			location.setAddressType(0);
			location.setLandmarkName(landmark);
			location.setStreet(street);
			location.setBuildingNumber(buildingNumber);
			location.setCity(city);
			location.setState(state);
			location.setPostalCode(postalCode);
			location.setAirportName("");
			location.setAirportCode("");
			location.setAirlineCode("");
			location.setAirlineName("");
			location.setFlightNumber("");
		} else {
			// Any non-zero type is stored as 1, and only this branch writes the meet point.
			location.setAddressType(1);
			location.setAirportName(airportName);
			location.setAirportCode(airportCode);
			location.setAirlineCode(airlineCode);
			location.setAirlineName(airlineName);
			location.setFlightNumber(flightNumber);
			location.setMeetPointId(meetPoint);
			location.setBuildingNumber("");
			location.setStreet("");
		}
	}

	private String formatLocation(Location2 location) {
		// Type 0 uses the street formatter; every other type uses the airport one.
		if (location.getAddressType() == 0) {
			return Location2.formatAddress(location.getBuildingNumber(), location.getStreet(), location.getCity(),
					location.getState(), location.getPostalCode());
		}
		return Airport.formatAirport(location.getAirportName(), location.getAirportCode(), location.getAirlineCode(),
				location.getAirlineName(), location.getFlightNumber());
	}

	/**
	 * Stop rows sit right after the pickup row; row i has id i + 1, its 1-based stop number.
	 */
	private void addStopRow(int index) {
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.VERTICAL);
		row.setBackgroundResource(R.drawable.white_button_press);
		// Padding values are in pixels.
		row.setPadding(5, 6, 0, 6);
		// The row id is the stop number, which stopClickListener reads to know which stop was
		// tapped.
		row.setId(index + 1);
		row.setOnClickListener(stopClickListener);
		TextView title = new TextView(getActivity());
		title.setText(getString(R.string.stop) + " #" + (index + 1));
		title.setTextAppearance(getActivity(), R.style.StopStyle);
		title.setTextColor(Color.parseColor("#333333"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		row.addView(title);
		TextView address = new TextView(getActivity());
		address.setTextColor(getResources().getColor(R.color.purple));
		address.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
		// A stop not yet placed (type -1) shows only its title.
		if (stops.get(index).getAddressType() != -1) {
			address.setText(formatLocation(stops.get(index)));
		}
		row.addView(address);
		// The text view is appended to stopTexts, so rows must be added in index order to keep the
		// lists in step.
		stopTexts.add(address);
		// Inserting at the pickup row's position plus one plus the index keeps the stops in number
		// order directly below the pickup row.
		mainLayout.addView(row, mainLayout.indexOfChild(pickupLayout) + 1 + index);
	}

	private View.OnClickListener addStopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The new stop is appended, so its number is the new size; e.g. the third stop gets 3
			// as both its row id and defaultIndex.
			stops.add(AppUtils.createEmptyAddress());
			addStopRow(stops.size() - 1);
			AppConstants.defaultIndex = stops.size();
			openWithLocationCheck(stops.size());
		}
	};

	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped stop becomes the one that a later delete removes.
			AppConstants.defaultIndex = v.getId();
			openWithLocationCheck(v.getId());
		}
	};

	private View.OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both place rows share this listener and are told apart by identity.
			openWithLocationCheck(v == pickupLayout ? -1001 : -1002);
		}
	};

	/**
	 * Removes the stop numbered AppConstants.defaultIndex and rebuilds the remaining rows.
	 */
	private View.OnClickListener removeStopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All current stop rows are removed before the list shrinks, since their count is
			// still stops.size() at this point.
			mainLayout.removeViews(mainLayout.indexOfChild(pickupLayout) + 1, stops.size());
			stopTexts.clear();
			// Example: with three stops and defaultIndex 2, the second stop is removed and the
			// remaining two are rebuilt as Stop #1 and #2 with ids 1 and 2.
			stops.remove(AppConstants.defaultIndex - 1);
			for (int i = 0; i < stops.size(); i++) {
				addStopRow(i);
			}
			// Removing a stop changes the route, so the rate is asked for again.
			requestRate();
		}
	};

	/**
	 * With location services off, asks first whether to open the location settings; Cancel opens
	 * the editor anyway. target is -1001 for the pickup, -1002 for the drop-off, else a stop number.
	 */
	private void openWithLocationCheck(final int target) {
		// The settings button only opens the system location settings; that path does not open the
		// editor.
		if (AppUtils.isLocationDisabled(getActivity())) {
			AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openLocationEditor(target);
						}
					});
		} else {
			openLocationEditor(target);
		}
	}

	private void openLocationEditor(int target) {
		Location2 location;
		Intent intent = new Intent(getActivity(), PickupDropoffLocationActivity.class);
		// Screen and map type values are passed as they are, with pickup, drop-off and stop each
		// getting their own map type.
		intent.putExtra("TYPE_SCREEN", 4000);
		if (target == -1001) {
			location = pickupLocation;
			intent.putExtra("TYPE_MAP", 1100);
		} else if (target == -1002) {
			location = dropoffLocation;
			intent.putExtra("TYPE_MAP", 1101);
		} else {
			// In this branch target is a 1-based stop number.
			location = stops.get(target - 1);
			intent.putExtra("TYPE_MAP", 1003);
			intent.putExtra("STOP_ID", target);
		}
		// The place's current values are sent so the editor opens with them.
		intent.putExtra("TYPE_ADDRESS_ON_MAP", location.getAddressType());
		intent.putExtra("LANDMARK_NAME_ON_MAP", location.getLandmarkName());
		intent.putExtra("STREET_ON_MAP", location.getStreet());
		intent.putExtra("BUILDING_NUMBER_ON_MAP", location.getBuildingNumber());
		intent.putExtra("CITY_ON_MAP", location.getCity());
		intent.putExtra("STATE_ON_MAP", location.getState());
		intent.putExtra("POSTAL_CODE_ON_MAP", location.getPostalCode());
		intent.putExtra("AIRPORT_NAME_ON_MAP", location.getAirportName());
		intent.putExtra("AIRPORT_CODE_ON_MAP", location.getAirportCode());
		intent.putExtra("AIRLINE_CODE_ON_MAP", location.getAirlineCode());
		intent.putExtra("AIRLINE_NAME_ON_MAP", location.getAirlineName());
		intent.putExtra("FLIGHT_NUMBER_ON_MAP", location.getFlightNumber());
		intent.putExtra("NOTES", location.getNotes());
		intent.putExtra("MEET_POINT", location.getMeetPointId());
		intent.putExtra("COORDINATE", location.getCoordinate());
		// The request code is 1001, 1002 or 1003 depending on the target, matching the pickup,
		// drop-off and stop callbacks of mapListener.
		getActivity().startActivityForResult(intent, target == -1001 ? 1001 : target == -1002 ? 1002 : 1003);
	}

	@Override
	public String toString() {
		return fragmentTag;
	}
}
