/*
 * Loads one reservation from the server and lets the user view, change, cancel, review or get a
 * receipt for it. onCreateView() binds the layout and creates the stop and provider-field lists.
 * onActivityCreated() then requires the host to be a RideDetailsActivity, registers the map,
 * vehicle, payment and provider-field listeners with it, fills default values and sends the
 * details request whose answer replaces those defaults. Picks made on other screens come back
 * through the registered listeners, which update pickupLocation, dropoffLocation, stopLocations,
 * paymentInfo and vehicleTypeId in place; the submit button or the save menu item turns that state
 * into a change request. State is also shared through statics: this class's stop lists,
 * reservation number and submit button, AppUtils' selected linked profile and settings, and
 * AppConstants.defaultIndex, which the stop-row code reads as the current stop number.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.adapter.VehicleTypeAdapter;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.AppSettings;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.CancelRideResult;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.EmptyRideInfo;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.GetRideDetailsRequest;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.model.ProviderRideField;
import com.tornelix.gw.model.RateQuote;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RequestRideReceiptRequest;
import com.tornelix.gw.model.RideBookingDetails;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideDetailsResult;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.VehicleType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows one reservation and lets the user change it. The layout holds two parallel forms: a
 * read-only one in viewScroll and an editable one in editScroll. Most fields come in View/Edit
 * pairs. viewOnly decides which member of each pair gets written and which scroll view is visible.
 * Ride data reaches the screen through rideDetailsCallback after onActivityCreated() sends the request.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends Fragment {
    /**
     * Written to the crash reporter as the "Current Fragment" value in onCreateView(), so crash
     * reports show which screen was open.
     */
    private final String fragmentTag = "RideDetailsFragment";

    /**
     * Static: shared by every instance, and each onActivityCreated() overwrites both from its launching intent.
     */
    static String reservationNumber = "";
    static String userEmail = "";

    /**
     * Stops of the ride in order, where index k is shown as "Stop #" k + 1. It starts as a new
     * empty list in onCreateView(), is replaced by the server's list in rideDetailsCallback and
     * grows by one placeholder per add-stop click. Because it is static, creating a second
     * instance's view replaces it for every instance.
     */
    private static List<Location2> stopLocations = null;
    /**
     * Address TextViews of the stop rows, kept parallel to stopLocations so that
     * setStopLabel(label, k) writes the row of stop k. addStopRowsEdit(), addStopRowsView() and
     * the add-stop click append to it, and removeStopRow() clears it before the rows are rebuilt.
     */
    private static ArrayList<TextView> stopLabels = null;

    /**
     * Bound to R.id.btn in onCreateView() and wired to submitClickListener. Being static, it
     * always refers to the button of the instance whose view was created most recently.
     */
    public static Button submitButton = null;

    public RideDetailsFragment() {
    }

    /**
     * Hour spinners offer 0 to 23 and minute spinners 0, 15, 30 and 45 once populateTimeSpinners()
     * has given them adapters. Before that their selected item is null, and the int casts in
     * updateSummary(), updateSelectedDuration() and buildBookingRequest() would throw.
     */
    private Spinner editHoursSpinner;
    private Spinner editMinutesSpinner;
    private Spinner viewHoursSpinner;
    private Spinner viewMinutesSpinner;

    /**
     * Index of the pickup row inside editContainer, read once in onCreateView() before any stop
     * row exists. Stop rows go right after it, so editContainer index pickupIndex + 1 + i holds
     * stop i; addStopRowsEdit(), removeStopRow() and the add-stop click all rely on this offset.
     */
    public int pickupIndex;

    private View rootView = null;

    /**
     * A new dialog is built on every pickup-date click; dateDialogListener reads the chosen year,
     * month, day, hour, minute and AM/PM from whichever dialog is stored here.
     */
    private DateTimePickerDialog dateTimeDialog = null;
    /**
     * RideCache singleton, set in onActivityCreated(). It supplies vehicle types, payment methods,
     * provider fields, the account settings and the rate display option, so any method that uses
     * it must not run before onActivityCreated().
     */
    private RideCache rideManager = null;
    private RideApiClient apiClient = null;
    /**
     * Read from the private "PREFS_FILE" preferences under "SESSION_TOKEN", with an empty string
     * when absent, and sent with every request this screen makes.
     */
    private String sessionToken = null;
    /**
     * Vehicle types from RideCache. findValueByKey() looks up the display name for vehicleTypeId
     * in this list.
     */
    private ArrayList<VehicleType> vehicleTypes = null;

    private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
    private LinearLayout editContainer = null;
    private LinearLayout viewContainer = null;
    private LinearLayout licenseEditLayout = null;
    private LinearLayout licenseViewLayout = null;
    private LinearLayout paymentEditLayout = null;
    private LinearLayout pickupDateEditLayout = null;
    private LinearLayout pickupDateViewLayout = null;
    private LinearLayout chargesViewLayout = null;
    private LinearLayout chargesEditLayout = null;
    private RelativeLayout controlButtonsLayout = null;
    private Spinner unusedSpinner = null;
    /**
     * Chosen vehicle type id. It starts as the account default, is replaced by the ride's value
     * when details load and by vehicleListener after a pick. validateBookingForm() refuses a null
     * or empty id.
     */
    private String vehicleTypeId = null;
    private VehicleTypeAdapter vehicleTypeAdapter = null;
    /**
     * View id of the last clicked location row. For the pickup, dropoff and add-stop views it is a
     * resource id that openLocationEditor() matches directly; for stop rows it is the stop index
     * given by setId().
     */
    private int selectedStopId = 0;
    /**
     * Pattern "$0.00": a literal dollar sign, at least one integer digit and exactly two decimals,
     * so 12.5 becomes "$12.50" and 0.499 becomes "$0.50".
     */
    private DecimalFormat priceFormat = null;
    /**
     * Pickup and dropoff start as empty addresses from AppUtils.createEmptyAddress() and are
     * replaced by the server's objects when details load. mapListener then changes those objects
     * in place, and both validators refuse an address type of -1.
     */
    public Location2 pickupLocation = null;
    public Location2 dropoffLocation = null;
    /**
     * Holds the pickup time. onActivityCreated() sets it to now, the ride details then overwrite
     * it, and the date dialog replaces it with a new calendar. buildBookingRequest() sends its
     * time.
     */
    protected GregorianCalendar pickupCalendar = null;

    private Button getRateButton = null;
    private Button receiptButton = null;
    private Button locateDriverButton = null;
    private Button cancelRideButton = null;

    /**
     * Starts true and is set from the ride's editable flag when details load. Nearly every writer
     * checks it to choose between the View and Edit member of a pair.
     */
    private boolean viewOnly = true;
    /**
     * Holds whichever of the cancel question or the cancel result dialog was created last.
     */
    protected AlertDialog alertDialog = null;
    /**
     * Payment method being edited. It starts as an empty credit card in onActivityCreated(), is
     * rebuilt from the ride details and is overwritten field by field by paymentListener.
     * buildBookingRequest() copies its card fields into the request.
     */
    protected PaymentMethod2 paymentInfo = null;

    private TextView statusEditText = null;
    private TextView statusViewText = null;
    private EditText firstNameEdit = null;
    private TextView firstNameView = null;
    private EditText lastNameEdit = null;
    private TextView lastNameView = null;
    private TextView bookTimeEdit = null;
    private TextView bookTimeView = null;
    private TextView vehicleTypeEdit = null;
    private TextView vehicleTypeView = null;
    private TextView vehicleNumberView = null;
    private LinearLayout vehicleNumberLayoutView = null;

    private TextView paymentViewText = null;
    private TextView paymentEditText = null;
    private TextView pickupLocationEdit = null;
    private TextView pickupLocationView = null;
    private TextView dropoffLocationEdit = null;
    private TextView dropoffLocationView = null;
    private TextView rateEdit = null;
    private TextView rateView = null;
    private TextView additionalInfoEdit = null;
    private TextView additionalInfoView = null;
    private TextView rateTitleEdit = null;
    private TextView rateTitleView = null;

    private LinearLayout pickupDateLayoutEdit = null;
    private LinearLayout vehicleTypeLayoutEdit = null;
    private LinearLayout paymentLayoutEdit = null;
    private LinearLayout pickupLayoutEdit = null;
    private LinearLayout dropoffLayoutEdit = null;
    private LinearLayout dropoffLayoutView = null;
    private LinearLayout rateViewLayout = null;
    private LinearLayout chargesInfoViewLayout = null;
    private LinearLayout ratesEditLayout = null;
    private LinearLayout chargesInfoEditLayout = null;
    private ImageView addStopButton = null;

    /**
     * Payment types from PaymentHelper, used to name non-card payment methods when details load.
     */
    ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    /**
     * Account settings from RideCache. They decide whether the provider field, authorized wait,
     * passenger count, general notes, vehicle type and review button rows appear and where some of
     * them sit.
     */
    public AccountData rideSettings = null;
    /**
     * Provider field definitions with tag names, captions, required flags and payment type
     * filters. validateBookingForm() checks required ones and refreshProviderVisibility() reads
     * the filters.
     */
    public ArrayList<ProviderRideField> formFields = null;
    /**
     * Answers to the provider fields. It starts empty, is replaced by the ride's own list when
     * details load, and providerFieldListener later swaps its contents. It is sent as the
     * request's provider fields.
     */
    public ArrayList<RideField> formAnswers = null;

    /**
     * Authorized wait minutes from the ride details. applyAccountFields() runs before this is set
     * for the current ride, so it writes the previous value (0 on first load), and
     * rideDetailsCallback then writes the ride's value.
     */
    private int waitTimeMinutes = 0;

    private LinearLayout providerLayoutEdit = null;
    private TextView providerTitleEdit = null;
    private LinearLayout providerLayoutView = null;
    private TextView providerTitleView = null;

    public EditText waitTimeEdit = null;
    public Switch waitSwitchEdit = null;
    public LinearLayout authWaitLayoutEdit = null;
    public LinearLayout etaLayoutEdit = null;
    public TextView etaTextEdit = null;
    public LinearLayout etaLayoutView = null;
    public TextView etaTextView = null;
    public TextView authWaitTitleEdit = null;
    public ImageView waitClearIcon = null;
    public ImageView waitInfoIcon = null;
    public Switch waitSwitchView = null;
    public TextView waitTimeView = null;
    public LinearLayout authWaitLayoutView = null;
    public TextView authWaitTitleView = null;
    public ImageView waitInfoIconView = null;
    public View waitDividerEdit = null;
    private LinearLayout pickupLayoutView = null;
    private LinearLayout vehicleTypeLayoutView = null;
    public View waitDividerView = null;

    /**
     * Payment methods for the account or the selected linked profile. loadRideFields() and
     * applyProfile() sort it by sort order. paymentListener matches the chosen type against it,
     * and applyProfile() takes its first entry as the default.
     */
    ArrayList<PaymentMethod> paymentList = null;

    public LinearLayout passengersLayoutEdit = null;
    public EditText passengerCountEdit = null;
    public ImageView passengersInfoIconEdit = null;
    public TextView passengersTitleEdit = null;
    /**
     * Text shown by both passenger info icons. It is empty unless the account setting has text,
     * and showPassengersInfoIcon() keeps the icons hidden while it is blank.
     */
    public String passengersInfoText = "";
    public View passengersDividerEdit = null;
    public LinearLayout passengersLayoutView = null;
    public TextView passengersDataView = null;
    public ImageView passengersInfoIconView = null;
    public TextView passengersTitleView = null;
    public String unusedText = "";
    public View passengersDividerView = null;
    /**
     * Set once the passenger label carries a "|min,max" part. The range defaults to 0 to 99 until
     * parsePassengerRange() overwrites it, and validateBookingForm() enforces it.
     */
    boolean hasPassengerRange = false;
    int minPassengers = 0;
    int maxPassengers = 99;

    public LinearLayout bookerProfileViewLayout = null;
    public TextView bookerProfileView = null;
    public LinearLayout bookerProfileEditLayout = null;
    public Spinner bookerProfileSpinner = null;
    /**
     * Spinner entries: "Self" at position 0, "New Passenger" at 1, then one name per linked
     * profile. Built only when AppUtils.profileType is 1.
     */
    ArrayList<SpannableString> bookerOptions = null;
    private ArrayAdapter<SpannableString> bookerAdapter = null;
    /**
     * Booker type sent with the change request. bookerSelectListener sets 1 for a linked profile,
     * 2 for Self and 3 for New Passenger. onActivityCreated() sets 2 when profileType is 1,
     * otherwise it stays 0.
     */
    public int bookerMode = 0;
    /**
     * True until bookerSelectListener's first event. That first event does not blank the names for
     * New Passenger, so the names loaded from the ride survive the spinner's initial selection.
     */
    boolean firstLoad = true;

    public LinearLayout notesViewLayout = null;
    public LinearLayout notesEditLayout = null;
    public EditText notesEdit = null;
    public TextView notesView = null;

    private LinearLayout hourlyEditLayout = null;
    private LinearLayout hourlyDetailsEdit = null;
    private Button pointToPointEditButton = null;
    private Button hourlyEditButton = null;
    /**
     * True while hourly pricing is chosen. The mode buttons' listeners flip it, updateSummary()
     * and the rate callback read it, and buildBookingRequest() sends hourly minutes only when it
     * is set.
     */
    private boolean hourlyMode = false;
    private TextView rateDescriptionEdit = null;
    private RelativeLayout minimumTimeLayout = null;
    private TextView minimumTimeText = null;
    private TextView ratePerHourText = null;
    private RelativeLayout ratePerHourLayout = null;
    private LinearLayout hourlyViewLayout = null;
    private LinearLayout hourlyDetailsView = null;
    private Button pointToPointViewButton = null;
    private Button hourlyViewButton = null;
    private Button reviewButton = null;
    /**
     * Each adapter is shared by the matching edit and view spinners, so both sides always list the
     * same values.
     */
    private ArrayAdapter<Integer> hoursAdapter = null;
    private ArrayAdapter<Integer> minutesAdapter = null;

    /**
     * Opens the review screen for the current reservation, passing the reservation number under
     * "RES_NO".
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RideReviewActivity.class);
            intent.putExtra("RES_NO", reservationNumber);
            startActivity(intent);
        }
    };

    /**
     * Any hour or minute change on either side rebuilds the rate description line through
     * updateSummary().
     */
    private AdapterView.OnItemSelectedListener spinnerSelectListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View v,
                                   int pos, long id) {
            updateSummary();
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Switches back to point-to-point pricing. It only acts while hourlyMode is on, so clicking
     * the mode already selected does nothing except re-arm estimateOnModeSwitch. In edit mode the
     * buttons get the active colours and the hourly details are hidden. In view-only mode the same
     * buttons get the disabled colours.
     */
    private View.OnClickListener pointToPointClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (hourlyMode) {
                hourlyMode = false;
                updateSummary();
                if (!viewOnly) {
                    // Edit colours: the chosen button gets the filled dark blue style and the
                    // other becomes transparent with dark blue text.
                    pointToPointEditButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    pointToPointEditButton.setTextColor(getResources().getColor(R.color.white));
                    hourlyEditButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    hourlyEditButton.setTextColor(getResources().getColor(R.color.dark_blue));
                    hourlyDetailsEdit.setVisibility(View.GONE);
                } else {
                    pointToPointEditButton.setBackgroundColor(getResources().getColor(R.color.disabled_dark_blue));
                    pointToPointEditButton.setTextColor(getResources().getColor(R.color.white));
                    hourlyEditButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    hourlyEditButton.setTextColor(getResources().getColor(R.color.disabled_dark_blue));
                    hourlyDetailsView.setVisibility(View.GONE);
                }
                // estimateOnModeSwitch is false only while rideDetailsCallback replays the saved
                // ride type, so restoring a ride sends no rate request.
                if (estimateOnModeSwitch)
                    requestRateEstimate();
            }
            // Reset after every click, whether or not the mode changed, so a cleared flag
            // suppresses the estimate for one click only.
            estimateOnModeSwitch = true;
        }
    };

    /**
     * Cleared by rideDetailsCallback just before it replays the stored ride type through
     * performClick(), and set again by the mode listener that click reaches.
     */
    protected boolean estimateOnModeSwitch = true;

    /**
     * Mirror of the point-to-point listener. It only acts while hourlyMode is off, refreshes the
     * summary before repainting, and fetches an estimate unless estimateOnModeSwitch was cleared for
     * this one click.
     */
    private View.OnClickListener hourlyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!hourlyMode) {
                hourlyMode = true;
                updateSummary();
                if (!viewOnly) {
                    // Same colour scheme as the point-to-point listener, with the roles of the two
                    // buttons swapped.
                    hourlyEditButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    hourlyEditButton.setTextColor(getResources().getColor(R.color.white));
                    pointToPointEditButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    pointToPointEditButton.setTextColor(getResources().getColor(R.color.dark_blue));
                    hourlyDetailsEdit.setVisibility(View.VISIBLE);
                } else {
                    hourlyEditButton.setBackgroundColor(getResources().getColor(R.color.disabled_dark_blue));
                    hourlyEditButton.setTextColor(getResources().getColor(R.color.white));
                    pointToPointEditButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    pointToPointEditButton.setTextColor(getResources().getColor(R.color.disabled_dark_blue));
                    hourlyDetailsView.setVisibility(View.VISIBLE);
                }

                // A rate request is sent only when the mode really changed and the flag was not
                // cleared for this click.
                if (estimateOnModeSwitch)
                    requestRateEstimate();
            }
            estimateOnModeSwitch = true;
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if ((!hasFocus) && !(((TextView) v).getText().toString().isEmpty()))
                updateSummary();
        }
    };

    private AdapterView.OnItemSelectedListener bookerSelectListener = new AdapterView.OnItemSelectedListener() {

        // Spinner positions: 0 is Self (bookerMode 2), 1 is New Passenger (bookerMode 3), and 2
        // onward map to AppUtils.linkedProfiles at pos - 2. Example: pos 4 picks
        // linkedProfiles.get(2) and asks the server for that profile's details; the answer
        // arrives in profileSelectCallback.
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            int max = 0;
            if (AppUtils.linkedProfiles != null)
                max = AppUtils.linkedProfiles.size();
            // Self and New Passenger drop any linked profile by putting fresh empty objects into
            // selectedLinkedProfile and settings.
            if (pos == 0) {
                AppUtils.selectedLinkedProfile = new EmptyRideInfo();
                AppUtils.settings = new AppSettings();
                // Only a switch to Self resets the form; Self selected again keeps the ride as loaded.
                if (bookerMode != 2) {
                // Only a change to Self restores the user's own name and reloads the account
                // defaults through loadRideFields(), replacing what a linked profile put in the
                // form.
                firstNameEdit.setText(rideManager.getUserProfile().getFirstName());
                lastNameEdit.setText(rideManager.getUserProfile().getLastName());
                loadRideFields();
                }
                bookerMode = 2;
            } else if (pos == 1) {
                AppUtils.selectedLinkedProfile = new EmptyRideInfo();
                AppUtils.settings = new AppSettings();
                bookerMode = 3;
                // New Passenger keeps both name fields visible so the user can type the
                // passenger's name.
                firstNameEdit.setVisibility(View.VISIBLE);
                lastNameEdit.setVisibility(View.VISIBLE);
                if (!firstLoad) {
                    firstNameEdit.setText("");
                    lastNameEdit.setText("");
                }
            } else {
                // Linked profile: the reply is handled by profileSelectCallback, which copies the
                // profile's names, fields and payment methods into the form.
                bookerMode = 1;
                AppUtils.selectedLinkedProfile = AppUtils.linkedProfiles.get(pos - 2);
                if (AppUtils.selectedLinkedProfile != null)
                    Log.e("LinkedProfile", AppUtils.selectedLinkedProfile.getFirstName() + " " + AppUtils.selectedLinkedProfile.getId());
                GetLinkedProfileDetailRequest linkRequest = new GetLinkedProfileDetailRequest();
                linkRequest.setApiKey("YOUR_API_KEY");
                linkRequest.setSessionToken(sessionToken);
                linkRequest.setLinkedProfile(AppUtils.selectedLinkedProfile);
                apiClient.getLinkedProfileDetail(getActivity(), profileSelectCallback, linkRequest);
            }
            // Cleared after the first event, so only that first New Passenger event keeps the
            // loaded names; later New Passenger picks blank them.
            firstLoad = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private RideApiClient.ResultCallback profileSelectCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {

            // A reply can arrive after the fragment has left its activity. getActivity() is then
            // null and the reply is dropped before any view is touched.
            if (getActivity() == null)
                return;

            // Only an AppSettings reply is used. It becomes the shared AppUtils.settings before
            // applyProfile() fills the form, and applyProfile() later writes the sorted payment
            // list back into it.
            if (response.getCode() == 999) {

                if (response instanceof AppSettings) {
                    AppSettings result = (AppSettings) response;
                    AppUtils.settings = result;
                    applyProfile(result);
                }
                return;
            }

            // Code -1 is dropped without any message.
            if (response.getCode() == -1) {
                return;
            }

            if (response.getMessage() != "" && response.getMessage() != null) {
                AppUtils.showMessageDialog(getActivity(),
                        "Book Ride",
                        response.getMessage(), null);
            } else
                AppUtils.showToast(getActivity(), response.getMessage());
        }
    };

    /**
     * False until setDropoffText() runs once in edit mode. While it is false, setting the pickup
     * or dropoff text sends no rate request, so the first fill from the ride details costs no
     * estimate; later location picks do trigger one.
     */
    private boolean pendingAddressFlag = false;

    private View.OnClickListener pickupDateClickListener = new View.OnClickListener() {

        // The dialog starts from the current pickupCalendar and reports to dateDialogListener.
        public void onClick(View v) {

            dateTimeDialog = createDateTimeDialog(pickupCalendar);
            dateTimeDialog.open();
        }
    };

    private View.OnClickListener providerClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // The title extra comes from the settings, while the bundle's "title" comes from the
            // label on screen. Answers are passed only when there are some.
            Intent i = new Intent(getActivity(), ProviderRideFieldActivity.class);
            i.putExtra("title", rideSettings.getProviderFieldTitle());
            Bundle b = new Bundle();
            b.putSerializable("isOnlyViewRide", viewOnly);
            b.putSerializable("isFromBookRide", false);
            if (viewOnly) {
                b.putSerializable("title", providerTitleView.getText().toString());
            } else
                b.putSerializable("title", providerTitleEdit.getText().toString());
            if (!formAnswers.isEmpty())
                b.putSerializable("prfList", formAnswers);

            i.putExtras(b);
            // Started through the host activity with request code 2106, so the result goes to the
            // activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(i, 2106);
        }
    };

    private View.OnClickListener clearWaitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clearing leaves the field empty, which validateBookingForm() rejects until a value
            // is typed again.
            waitTimeEdit.setText("");
            waitTimeEdit.setHint("0 to 999");
        }
    };

    private View.OnClickListener waitInfoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The dialog uses the activity title and the account's authorized wait info text.
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), rideSettings.getAuthorizedWaitInfo(), null);
        }
    };

    private View.OnClickListener addStopClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // The new stop number is one past the current count. With 2 stops, locId is 3, the row
            // and its views get id 2 (the new stop's index) and the row is inserted at
            // editContainer index pickupIndex + 3, after the two existing stop rows.
            int numbOfStops = stopLocations.size();
            // The clicked view is the add-stop icon, so openLocationEditor() takes its add-stop
            // branch and opens an empty location screen.
            selectedStopId = v.getId();
            final int locId = numbOfStops + 1;

            // A placeholder is appended before the editor opens, so mapListener.onStopSelected()
            // finds an entry at index locId - 1 when the chosen address comes back.
            stopLocations.add(AppUtils.createEmptyAddress());

            LinearLayout.LayoutParams top1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            top1.setMargins(0, 1, 0, 0);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setLayoutParams(top1);
            // Minimum height and paddings are in pixels, matching the rows built by
            // addStopRowsEdit().
            linearLayout.setMinimumHeight(48);
            linearLayout
                    .setBackgroundResource(R.drawable.white_button_press);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setId(locId - 1);
            linearLayout.setPadding(5, 6, 0, 6);
            linearLayout.setBaselineAligned(true);

            // Clicking the new row later goes through stopClickListener, which reads the row id as
            // the stop index.
            linearLayout.setOnClickListener(stopClickListener);

            LinearLayout.LayoutParams all = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            all.weight = 1.0f;

            LinearLayout subLayoutLayout = new LinearLayout(getActivity());
            subLayoutLayout.setLayoutParams(all);
            subLayoutLayout.setOrientation(LinearLayout.VERTICAL);
            subLayoutLayout.setId(locId - 1);

            LinearLayout.LayoutParams top = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            top.setMargins(0, 4, 16, 0);

            TextView stop = new TextView(getActivity());
            stop.setLayoutParams(top);
            stop.setGravity(Gravity.CENTER_VERTICAL);
            stop.setText("Stop #" + locId);
            stop.setTextAppearance(getActivity(),
                    R.style.StopStyle);
            stop.setTextColor(Color.parseColor("#333333"));
            stop.setTextSize(0, getResources().getDimension(
                    R.dimen.default_text_size));
            stop.setId(locId - 1);

            subLayoutLayout.addView(stop);

            TextView stopLabel = new TextView(getActivity());
            stopLabel.setLayoutParams(top);
            stopLabel.setGravity(Gravity.CENTER_VERTICAL);

            stopLabel.setTextColor(getResources().getColor(
                    R.color.purple));
            stopLabel.setTextSize(0, getResources().getDimension(
                    R.dimen.text_size_location_data));
            stopLabel.setId(locId - 1);

            subLayoutLayout.addView(stopLabel);

            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowParams.gravity = Gravity.CENTER_VERTICAL;
            arrowParams.weight = 0;

            ImageView iv = new ImageView(getActivity());
            iv.setLayoutParams(arrowParams);
            // The arrow's right padding depends on the screen size class: 45 for large, 23 for
            // xlarge and 68 for every other size.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                iv.setPadding(0, 7, 45, 7);
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                iv.setPadding(0, 7, 23, 7);
            } else
                iv.setPadding(0, 7, 68, 7);

            iv.setImageResource(R.drawable.arrow);
            iv.setId(locId - 1);
            iv.setBaselineAlignBottom(true);

            linearLayout.addView(subLayoutLayout);
            linearLayout.addView(iv);

            // Marks the new stop as the current one. removeStopRow() drops stopLocations index
            // defaultIndex - 1.
            AppConstants.defaultIndex = locId;

            // Appended with its row so stopLabels stays parallel to stopLocations.
            stopLabels.add(stopLabel);
            editContainer.addView(linearLayout, locId + pickupIndex);

            // When location services are off, the first dialog button opens the system location
            // settings and the second opens the editor anyway.
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(
                        getActivity(),
                        getString(R.string.confirm_about_location_settings),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getActivity().startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                openLocationEditor(selectedStopId);
                            }
                        });
            } else
                openLocationEditor(selectedStopId);
        }
    };

    private DialogInterface.OnClickListener dateDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The dialog's month is passed as 1 to 12, since buildCalendar() subtracts 1. The
                // hour is on a 12-hour clock with the AM/PM ordinal.
                pickupCalendar = buildCalendar(dateTimeDialog.getYear(),
                        dateTimeDialog.getMonth(), dateTimeDialog.getDay(),
                        dateTimeDialog.getHour(), dateTimeDialog.getMinute(),
                        dateTimeDialog.getAmPm().intValue());
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "MMM dd, yyyy hh:mm a");
                // Formatted as abbreviated month, two-digit day, year, 12-hour time and AM/PM
                // marker, the same pattern the ride details and onActivityCreated() use.
                setPickupDate(sdf.format(pickupCalendar.getTime()));
            }
            // Cancel only closes the dialog; pickupCalendar keeps its earlier value.
            if (which == DialogInterface.BUTTON_NEGATIVE && dateTimeDialog != null) {
                dateTimeDialog.close();
            }
        }
    };

    private MyMapActivity.BookingCallback mapListener = new MyMapActivity.BookingCallback() {
        @Override
        public void onStopSelected(int addressType, String placeName,
                                   String street, String buildingNumber, String city,
                                   String state, String postalCode, String airportName,
                                   String airportCode, String airlineCode, String airlineName,
                                   String flightNumber, int stopNumber, String notes,
                                   int meetPoint, Coordinate coordinate) {
            // stopNumber counts from 1, so k indexes stopLocations and stopLabels. Stop 2 gives k
            // = 1.
            int k = stopNumber - 1;
            // Address type 0 is a street address. The airport fields are blanked so values from an
            // earlier airport choice are not sent with it.
            if (addressType == 0) {
                stopLocations.get(k).setAddressType(0);
                stopLocations.get(k).setLandmarkName(placeName);
                stopLocations.get(k).setBuildingNumber(buildingNumber);
                stopLocations.get(k).setStreet(street);
                stopLocations.get(k).setCity(city);
                stopLocations.get(k).setState(state);
                stopLocations.get(k).setPostalCode(postalCode);
                stopLocations.get(k).setNotes(notes);
                stopLocations.get(k).setCoordinate(coordinate);
                stopLocations.get(k).setAirportName("");
                stopLocations.get(k).setAirportCode("");
                stopLocations.get(k).setAirlineCode("");
                stopLocations.get(k).setAirlineName("");
                stopLocations.get(k).setFlightNumber("");
                setStopLabel(
                        Location2.formatAddress(
                                stopLocations.get(k).getBuildingNumber(),
                                stopLocations.get(k).getStreet(),
                                stopLocations.get(k).getCity(),
                                stopLocations.get(k).getState(),
                                stopLocations.get(k).getPostalCode()), k);
            } else {
                // Airport choice: the airline data is stored and the street and building are
                // blanked. City, state, postal code and landmark keep their earlier values.
                stopLocations.get(k).setAddressType(1);
                stopLocations.get(k).setAirportName(airportName);
                stopLocations.get(k).setAirportCode(airportCode);
                stopLocations.get(k).setAirlineCode(airlineCode);
                stopLocations.get(k).setAirlineName(airlineName);
                stopLocations.get(k).setFlightNumber(flightNumber);
                stopLocations.get(k).setNotes(notes);
                stopLocations.get(k).setMeetPointId(meetPoint);
                stopLocations.get(k).setCoordinate(coordinate);
                stopLocations.get(k).setBuildingNumber("");
                stopLocations.get(k).setStreet("");
                setStopLabel(
                        Airport.formatAirport(
                                stopLocations.get(k).getAirportName(),
                                stopLocations.get(k).getAirportCode(),
                                stopLocations.get(k).getAirlineCode(),
                                stopLocations.get(k).getAirlineName(),
                                stopLocations.get(k).getFlightNumber()), k);
            }
        }

        @Override
        public void onPickupSelected(int addressType, String placeName,
                                     String street, String buildingNumber, String city,
                                     String state, String postalCode, String airportName,
                                     String airportCode, String airlineCode, String airlineName,
                                     String flightNumber, String notes, int meetPoint,
                                     Coordinate coordinate) {
            // Same field handling as for stops. setPickupText() may request a new rate once both
            // ends are filled.
            if (addressType == 0) {
                pickupLocation.setAddressType(0);
                pickupLocation.setLandmarkName(placeName);
                pickupLocation.setBuildingNumber(buildingNumber);
                pickupLocation.setStreet(street);
                pickupLocation.setCity(city);
                pickupLocation.setState(state);
                pickupLocation.setPostalCode(postalCode);
                pickupLocation.setNotes(notes);
                pickupLocation.setAirportName("");
                pickupLocation.setAirportCode("");
                pickupLocation.setAirlineCode("");
                pickupLocation.setAirlineName("");
                pickupLocation.setFlightNumber("");
                pickupLocation.setCoordinate(coordinate);
                setPickupText(Location2.formatAddress(pickupLocation.getBuildingNumber(), pickupLocation.getStreet(),
                        pickupLocation.getCity(), pickupLocation.getState(), pickupLocation.getPostalCode()));

            } else {
                pickupLocation.setAddressType(1);
                pickupLocation.setAirportName(airportName);
                pickupLocation.setAirportCode(airportCode);
                pickupLocation.setAirlineCode(airlineCode);
                pickupLocation.setAirlineName(airlineName);
                pickupLocation.setFlightNumber(flightNumber);
                pickupLocation.setBuildingNumber("");
                pickupLocation.setStreet("");
                pickupLocation.setNotes(notes);
                pickupLocation.setMeetPointId(meetPoint);
                pickupLocation.setCoordinate(coordinate);
                setPickupText(Airport.formatAirport(pickupLocation.getAirportName(),
                        pickupLocation.getAirportCode(), pickupLocation.getAirlineCode(),
                        pickupLocation.getAirlineName(), pickupLocation.getFlightNumber()));
            }
        }

        @Override
        public void onDropoffSelected(int addressType, String placeName,
                                      String street, String buildingNumber, String city,
                                      String state, String postalCode, String airportName,
                                      String airportCode, String airlineCode, String airlineName,
                                      String flightNumber, String notes, int meetPoint,
                                      Coordinate coordinate) {
            // setDropoffText() may request a new rate and arms pendingAddressFlag.
            if (addressType == 0) {
                dropoffLocation.setAddressType(0);
                dropoffLocation.setLandmarkName(placeName);
                dropoffLocation.setBuildingNumber(buildingNumber);
                dropoffLocation.setStreet(street);
                dropoffLocation.setCity(city);
                dropoffLocation.setState(state);
                dropoffLocation.setPostalCode(postalCode);
                dropoffLocation.setNotes(notes);
                dropoffLocation.setAirportName("");
                dropoffLocation.setAirportCode("");
                dropoffLocation.setAirlineCode("");
                dropoffLocation.setAirlineName("");
                dropoffLocation.setFlightNumber("");
                dropoffLocation.setCoordinate(coordinate);
                setDropoffText(Location2.formatAddress(dropoffLocation.getBuildingNumber(), dropoffLocation.getStreet(),
                        dropoffLocation.getCity(), dropoffLocation.getState(), dropoffLocation.getPostalCode()));
            } else {
                dropoffLocation.setAddressType(1);
                dropoffLocation.setAirportName(airportName);
                dropoffLocation.setAirportCode(airportCode);
                dropoffLocation.setAirlineCode(airlineCode);
                dropoffLocation.setAirlineName(airlineName);
                dropoffLocation.setFlightNumber(flightNumber);
                dropoffLocation.setNotes(notes);
                dropoffLocation.setBuildingNumber("");
                dropoffLocation.setStreet("");
                dropoffLocation.setMeetPointId(meetPoint);
                dropoffLocation.setCoordinate(coordinate);
                setDropoffText(Airport.formatAirport(dropoffLocation.getAirportName(),
                        dropoffLocation.getAirportCode(), dropoffLocation.getAirlineCode(),
                        dropoffLocation.getAirlineName(), dropoffLocation.getFlightNumber()));
            }
        }
    };

    private RideApiClient.ResultCallback rideDetailsCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {
            // Only code 999 with a RideDetailsResult fills the form; a 999 of any other type is
            // ignored.
            if (response.getCode() == 999) {

                if (!(response instanceof RideDetailsResult)) {
                    return;
                }

                RideDetailsResult result = (RideDetailsResult) response;
                RideDetails details = result.getRideDetails();

                // Set before anything is written, because every later step chooses the View or
                // Edit member of each pair by it.
                viewOnly = !details.isEditable();
                // The passenger row is placed before applyAccountFields() moves the authorized
                // wait rows. Passenger position 7 therefore anchors to the wait row's layout
                // position, and the wait row may then move away.
                showOptionalSections();
                applyAccountFields();

                // The receipt button is shown on both sides whenever a receipt exists.
                if (details.isReceiptAvailable())
                    receiptButton.setVisibility(View.VISIBLE);
                if (viewOnly) {
                    getActivity().setTitle("View Ride# " + reservationNumber);
                    viewScroll.setVisibility(View.VISIBLE);
                    editScroll.setVisibility(View.GONE);
                    // The booker row shows only for profile type 1, the accounts that get the
                    // booker spinner.
                    if (AppUtils.profileType == 1) {
                        bookerProfileViewLayout.setVisibility(View.VISIBLE);

                        String profileType = "";
                        // Booker type 0 shows a fixed text, 1 the passenger's name, 2 "Self" and 3
                        // "New Passenger" plus the names; any other type leaves the label empty.
                        switch (details.getBookerType()) {
                            case 0:
                                profileType = "(Booked By Passenger)";
                                break;
                            case 1:
                                profileType = details.getFirstName() + " " + details.getLastName();
                                break;
                            case 2:
                                profileType = "Self";
                                break;
                            case 3:
                                profileType = "New Passenger";
                                firstNameView.setText(details.getFirstName());
                                lastNameView.setText(details.getLastName());
                                break;
                            default:
                                break;
                        }
                        bookerProfileView.setText(profileType);
                    }

                    // live ride: driver can be located
                    if (details.isLive()) {
                        controlButtonsLayout.setVisibility(View.VISIBLE);
                        locateDriverButton.setVisibility(View.VISIBLE);
                    } else
                        locateDriverButton.setVisibility(View.GONE);
                    if (details.getEtaToPickup() != null
                            && !details.getEtaToPickup().trim().isEmpty()) {
                        if (viewOnly) {
                            etaLayoutView.setVisibility(View.VISIBLE);
                            etaTextView.setText(details.getEtaToPickup());
                        } else {
                            etaLayoutEdit.setVisibility(View.VISIBLE);
                            etaTextEdit.setText(details.getEtaToPickup());
                        }
                    }

                    // In view mode the rate and cancel buttons are hidden first, then cancel and
                    // receipt are shown again when the ride allows them.
                    getRateButton.setVisibility(View.GONE);
                    cancelRideButton.setVisibility(View.GONE);

                    if (details.isCancellable()) {
                        controlButtonsLayout.setVisibility(View.VISIBLE);
                        cancelRideButton.setVisibility(View.VISIBLE);
                    }
                    if (details.isReceiptAvailable()) {
                        controlButtonsLayout.setVisibility(View.VISIBLE);
                        receiptButton.setVisibility(View.VISIBLE);
                    }
                    try {
                        notesView.setText(details.getGeneralNotes());
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                } else {
                    getActivity().setTitle("Edit Ride #" + reservationNumber);
                    // Makes the framework call onCreateOptionsMenu(), which adds the save item
                    // handled by onOptionsItemSelected().
                    setHasOptionsMenu(true);
                    viewScroll.setVisibility(View.GONE);
                    editScroll.setVisibility(View.VISIBLE);
                    controlButtonsLayout.setVisibility(View.VISIBLE);

                    // Booker rows exist only when AppUtils.profileType is 1, the same condition
                    // under which onActivityCreated() builds bookerAdapter.
                    if (AppUtils.profileType == 1) {
                        bookerProfileEditLayout.setVisibility(View.VISIBLE);
                        switch (details.getBookerType()) {
                            case 0:
                                try {
                                    // Positions follow the adapter: 0 Self, 1 New Passenger, 2 onward
                                    // linked profiles. An IndexOutOfBoundsException is logged and
                                    // the current selection stays.
                                    bookerProfileSpinner.setSelection(1);
                                } catch (IndexOutOfBoundsException ioe) {
                                    AppUtils.logError(ioe);
                                }
                                // Type 0 uses the New Passenger position and fills the names from
                                // the ride.
                                firstNameEdit.setText(details.getFirstName());
                                lastNameEdit.setText(details.getLastName());
                                break;
                            case 1: {
                                String linkedProfileId = details.getLinkedProfileId();
                                boolean setLinkedBooker = false;
                                // Scans every linked profile. A match at list index i selects
                                // spinner position i + 2, so a match at index 0 selects position
                                // 2.
                                for (int i = 0; i < AppUtils.linkedProfiles.size(); i++) {
                                    if (AppUtils.linkedProfiles.get(i).getId().equals(linkedProfileId)) {
                                        try {
                                            bookerProfileSpinner.setSelection(i + 2);
                                            setLinkedBooker = true;
                                        } catch (IndexOutOfBoundsException ioe) {
                                            AppUtils.logError(ioe);
                                            setLinkedBooker = true;
                                        }
                                    }
                                }
                                // With no matching profile the booker falls back to New Passenger
                                // with the ride's names.
                                if (!setLinkedBooker) {
                                    try {
                                        bookerProfileSpinner.setSelection(1);
                                    } catch (IndexOutOfBoundsException ioe) {
                                        AppUtils.logError(ioe);
                                    }
                                    firstNameEdit.setText(details.getFirstName());
                                    lastNameEdit.setText(details.getLastName());
                                }
                                break;
                            }
                            case 2:
                                try {
                                    bookerProfileSpinner.setSelection(0);
                                } catch (IndexOutOfBoundsException ioe) {
                                    AppUtils.logError(ioe);
                                }
                                break;
                            case 3:
                                try {
                                    bookerProfileSpinner.setSelection(1);
                                } catch (IndexOutOfBoundsException ioe) {
                                    AppUtils.logError(ioe);
                                }
                                firstNameEdit.setText(details.getFirstName());
                                lastNameEdit.setText(details.getLastName());
                                break;
                            default:
                                break;
                        }
                    }

                    if (details.isLive()) {
                        locateDriverButton.setVisibility(View.VISIBLE);
                    } else
                        locateDriverButton.setVisibility(View.GONE);
                    if (details.getEtaToPickup() != null
                            && !details.getEtaToPickup().trim().isEmpty()) {
                        if (viewOnly) {
                            etaLayoutView.setVisibility(View.VISIBLE);
                            etaTextView.setText(details.getEtaToPickup());
                        } else {
                            etaLayoutEdit.setVisibility(View.VISIBLE);
                            etaTextEdit.setText(details.getEtaToPickup());
                        }
                    }
                    notesEdit.setText(details.getGeneralNotes());
                }

                // Written to whichever wait control is on the visible side.
                waitTimeMinutes = details.getAuthorizedWaitTime();
                if (!viewOnly)
                    waitTimeEdit.setText(Integer.toString(waitTimeMinutes));
                else
                    waitTimeView.setText(Integer.toString(waitTimeMinutes));

                RideDetailsFragment.this.vehicleTypeId = details
                        .getVehicleTypeId();

                if (viewOnly) {

                    String vehicleName = AppUtils.findValueByKey(
                            vehicleTypes, vehicleTypeId);
                    String vehicleLabel = vehicleName == "" ? vehicleTypeId : vehicleName;

                    vehicleTypeView.setText(vehicleLabel);

                    // The vehicle number row shows only when the ride has a non-empty number.
                    if (details.getVehicleNumber() != null
                            && !details.getVehicleNumber().isEmpty()) {
                        vehicleNumberLayoutView.setVisibility(View.VISIBLE);
                        vehicleNumberView.setText(details.getVehicleNumber());
                    } else
                        vehicleNumberLayoutView.setVisibility(View.GONE);
                } else {
                    String vehicleName = AppUtils.findValueByKey(
                            vehicleTypes, vehicleTypeId);
                    String vehicleLabel = vehicleName == "" ? vehicleTypeId : vehicleName;

                    vehicleTypeEdit.setText(vehicleLabel);
                }

                // A new object replaces the default from onActivityCreated(), so no field of the
                // earlier payment survives.
                RideDetailsFragment.this.paymentInfo = new PaymentMethod2();

                // Credit card: the card fields come from the ride and the label shows the card
                // type name plus a masked number from maskCardNumber().
                if (details.getPaymentMethodType() == PaymentHelper
                        .getCreditCardId(getActivity())) {

                    paymentInfo.setExpYear(details.getCardExpYear());
                    paymentInfo.setExpMonth(details.getCardExpMonth());
                    paymentInfo.setHolderName(details.getCardHolderName());
                    paymentInfo.setCardNumber(details.getCardNumber());
                    paymentInfo.setCardType(details.getCardType());
                    paymentInfo.setDefault(true);
                    paymentInfo.setPaymentMethodId(PaymentHelper
                            .getCreditCardId(getActivity()));
                    paymentInfo.setPaymentMethodType(details.getPaymentMethodType());
                    paymentInfo.setPostalCode(details.getCardPostalCode());

                    if (viewOnly) {

                        paymentViewText.setText(AppUtils
                                .cardTypeName(paymentInfo.getCardType())
                                + maskCardNumber(paymentInfo
                                .getCardNumber()));
                    } else {

                        paymentEditText
                                .setText(AppUtils.cardTypeName(paymentInfo.getCardType())
                                        + maskCardNumber(paymentInfo.getCardNumber()));
                    }
                } else {
                    // Other payment types: card data is cleared and both labels take the name of
                    // the matching entry in paymentMethods. With no match the labels keep their
                    // earlier text.
                    paymentInfo.setCardType(AppUtils
                            .getCardType("AmericanExpress"));
                    paymentInfo.setCardNumber("");
                    paymentInfo.setHolderName("");
                    paymentInfo.setExpMonth(0);
                    paymentInfo.setExpYear(0);
                    paymentInfo.setPaymentMethodType(details.getPaymentMethodType());
                    paymentInfo.setPostalCode("");
                    for (int i = 0; i < paymentMethods.size(); i++) {
                        if (paymentInfo.getPaymentMethodType() == paymentMethods.get(i).getId()) {
                            paymentEditText.setText(paymentMethods.get(i).getName());
                            paymentViewText.setText(paymentMethods.get(i).getName());
                        }
                    }
                }

                // A null pickup date makes setTime() throw; the error is logged and the date label
                // reads "required".
                try {
                    pickupCalendar.setTime(details.getPickupDate());
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                    setPickupDate(sdf.format(pickupCalendar.getTime()));
                } catch (Exception e) {
                    AppUtils.logError(e);
                    setPickupDate("required");
                }

                // These replace the empty placeholders made in onActivityCreated(), including the static
                // stopLocations. Later map and stop edits change these objects in place.
                pickupLocation = details.getPickupLocation();
                dropoffLocation = details.getDropoffLocation();
                stopLocations = details.getStops();
                formAnswers = details.getProviderFields();

                if (pickupLocation.getAddressType() == 0) {
                    setPickupText(Location2.formatAddress(pickupLocation.getBuildingNumber(), pickupLocation
                            .getStreet(), pickupLocation.getCity(), pickupLocation.getState(),
                            pickupLocation.getPostalCode()));
                } else {
                    setPickupText(Airport.formatAirport(pickupLocation.getAirportName(),
                            pickupLocation.getAirportCode(), pickupLocation.getAirlineCode(),
                            pickupLocation.getAirlineName(), pickupLocation.getFlightNumber()));
                }

                if (dropoffLocation.getAddressType() == 0) {
                    setDropoffText(Location2.formatAddress(dropoffLocation.getBuildingNumber(),
                            dropoffLocation.getStreet(), dropoffLocation.getCity(),
                            dropoffLocation.getState(), dropoffLocation.getPostalCode())
                    );
                } else {
                    setDropoffText(Airport.formatAirport(
                            dropoffLocation.getAirportName(),
                            dropoffLocation.getAirportCode(),
                            dropoffLocation.getAirlineCode(),
                            dropoffLocation.getAirlineName(),
                            dropoffLocation.getFlightNumber()));
                }

                // Rows are built before the labels are set, because setStopLabel() indexes
                // stopLabels and would throw on a missing row.
                if (stopLocations != null && stopLocations.size() > 0) {
                    if (viewOnly)
                        addStopRowsView();
                    else
                        addStopRowsEdit();

                    for (int i = 0; i < stopLocations.size(); i++) {
                        if (stopLocations.get(i).getAddressType() == 0) {
                            setStopLabel(
                                    Location2.formatAddress(
                                            stopLocations.get(i).getBuildingNumber(),
                                            stopLocations.get(i).getStreet(),
                                            stopLocations.get(i).getCity(),
                                            stopLocations.get(i).getState(),
                                            stopLocations.get(i).getPostalCode()), i);
                        } else {
                            setStopLabel(
                                    Airport.formatAirport(
                                            stopLocations.get(i).getAirportName(),
                                            stopLocations.get(i).getAirportCode(),
                                            stopLocations.get(i).getAirlineCode(),
                                            stopLocations.get(i).getAirlineName(),
                                            stopLocations.get(i).getFlightNumber()), i);
                        }
                    }
                }

                // Only getRateDisplayOption() 3 has the hourly/point-to-point choice. For other values the
                // hourly layouts stay as the layout file sets them.
                if (rideManager.getRateDisplayOption() == 3) {
                    int minutes = result.getRideDetails().getHourlyMinutes();
                    int hrs = minutes / 60;
                    int mins = minutes % 60;
                    // Adapters must exist before the selections below and before updateSummary(),
                    // which casts the spinners' selected items to int.
                    populateTimeSpinners();
                    estimateOnModeSwitch = false;
                    if (viewOnly) {
                        hourlyViewLayout.setVisibility(View.VISIBLE);
                        if (result.getRideDetails().getRideType() == 0) {
                            // hourlyMode is still false here unless it was set earlier, so this
                            // click fails the listener's guard and only re-arms estimateOnModeSwitch.
                            pointToPointViewButton.performClick();
                        } else {
                            hourlyDetailsView.setVisibility(View.VISIBLE);
                            int stopMinutes = result.getRideDetails().getHourlyMinutes();
                            int showHours = stopMinutes / 60;
                            int showMins = stopMinutes % 60;
                            // One adapter position per hour and one per 15 minutes. 150 stored
                            // minutes give position 2 (2 hours) and 30 / 15 = position 2 (30
                            // minutes); 50 minutes would give position 3, showing 45.
                            viewHoursSpinner.setSelection(showHours);
                            viewMinutesSpinner.setSelection(showMins / 15);
                            // Set before the click so the hourly listener's guard fails. In view
                            // mode the click only re-arms estimateOnModeSwitch, and the details row was
                            // shown directly above.
                            hourlyMode = true;
                            hourlyViewButton.performClick();
                        }

                    } else {
                        hourlyEditLayout.setVisibility(View.VISIBLE);
                        if (result.getRideDetails().getRideType() == 0) {
                            // As in the view branch, the point-to-point click only re-arms
                            // estimateOnModeSwitch while hourlyMode is false.
                            pointToPointEditButton.performClick();
                        } else {
                            hourlyDetailsEdit.setVisibility(View.VISIBLE);
                            int stopMinutes = result.getRideDetails().getHourlyMinutes();
                            int showHours = stopMinutes / 60;
                            int showMins = stopMinutes % 60;
                            // Same positioning as the view branch: hours map to the same position
                            // and minutes to value / 15.
                            editHoursSpinner.setSelection(showHours);
                            editMinutesSpinner.setSelection(showMins / 15);
                            // Cleared before the click so the hourly listener's guard passes. It
                            // then sets hourlyMode, repaints the edit buttons and shows
                            // hourlyDetailsEdit, with no rate request because estimateOnModeSwitch is
                            // false.
                            hourlyMode = false;
                            hourlyEditButton.performClick();
                        }
                    }
                    hourlyEditLayout.setVisibility(View.VISIBLE);
                    // Writes the edit-side description line with the restored mode and duration.
                    updateSummary();
                }

                // status text colour by status code
                int status = details.getStatusCode();
                // Four groups: 11 and 200 share one colour; 10, 12, 13, 15, 16, 40, 60 and 210
                // another; 220 dark blue; any other code a fourth.
                if (status != 11 && status != 200) {
                    if (status != 10 && status != 12 && status != 13 && status != 15 && status != 16
                            && status != 40 && status != 60 && status != 210) {
                        if (status == 220) {
                            statusViewText.setTextColor(getResources().getColor(R.color.dark_blue));
                            statusEditText.setTextColor(getResources().getColor(R.color.dark_blue));
                        } else {
                            statusViewText.setTextColor(Color.parseColor("#228B22"));
                            statusEditText.setTextColor(Color.parseColor("#228B22"));
                        }
                    } else {
                        statusViewText.setTextColor(Color.parseColor("#FFA500"));
                        statusEditText.setTextColor(Color.parseColor("#FFA500"));
                    }
                } else {
                    statusViewText.setTextColor(Color.parseColor("#FF0000"));
                    statusEditText.setTextColor(Color.parseColor("#FF0000"));
                }

                // Names and status text go only to the visible side.
                if (viewOnly) {
                    firstNameView.setText(details.getFirstName());
                    statusViewText.setText(details.getStatus());
                    lastNameView.setText(details.getLastName());
                } else {
                    firstNameEdit.setText(details.getFirstName());
                    statusEditText.setText(details.getStatus());
                    lastNameEdit.setText(details.getLastName());
                }

                // Index 0 is the price text and index 1 the additional info; computeRateTexts()
                // also sets the rate titles.
                String priceData[] = computeRateTexts(details);

                if (viewOnly) {
                    try {
                        // The "not available" text is never written here, so the rate label keeps
                        // its layout text in that case.
                        if (!priceData[0].equals(getString(R.string.estimated_rate_not_available))) {
                            rateView.setText(priceData[0]);
                        }
                    } catch (NullPointerException npe) {
                        AppUtils.logError(npe);
                    }
                    try {
                        // Empty or null info hides the charges row and leaves "Not Available" in
                        // its hidden label.
                        if (priceData[1] != null && !priceData[1].equals("")) {
                            additionalInfoView.setText(priceData[1]);
                        } else {
                            chargesViewLayout.setVisibility(View.GONE);
                            additionalInfoView.setText("Not Available");
                        }
                    } catch (NullPointerException npe) {
                        AppUtils.logError(npe);
                        chargesViewLayout.setVisibility(View.GONE);
                    }

                } else {
                    try {
                        // Same handling for the edit side, which buildBookingRequest() and the
                        // rate callback later overwrite.
                        if (!priceData[0].equals(getString(R.string.estimated_rate_not_available))) {
                            rateEdit.setText(priceData[0]);
                        }
                    } catch (NullPointerException npe) {
                        AppUtils.logError(npe);
                    }
                    try {
                        if (priceData[1] != null && !priceData[1].equals("")) {
                            additionalInfoEdit.setText(priceData[1]);
                        } else {
                            chargesEditLayout.setVisibility(View.GONE);
                            additionalInfoEdit.setText("Not Available");
                        }
                    } catch (NullPointerException npe) {
                        AppUtils.logError(npe);
                        chargesEditLayout.setVisibility(View.GONE);
                        additionalInfoEdit.setText("Not Available");
                    }
                }
                try {
                    // The passenger count is written to both sides; buildBookingRequest() always
                    // reads the edit field.
                    passengersDataView.setText(String.valueOf(details.getPassengerCount()));
                    passengerCountEdit.setText(String.valueOf(details.getPassengerCount()));
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            } else {

                // Errors show the server message, or a generic text when it is blank.
                if (response.getMessage() != null
                        && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(),
                            getActivity().getTitle().toString(), response.getMessage(),
                            null);
                } else {
                    AppUtils.showMessageDialog(getActivity(),
                            getActivity().getTitle().toString(),
                            "An error occured", null);
                }
                // Code -1000 closes the activity after the dialog is shown.
                if (response.getCode() == -1000) {
                    getActivity().finish();
                }
            }
        }
    };

    private ProviderRideFieldActivity.FieldsListener providerFieldListener = new ProviderRideFieldActivity.FieldsListener() {

        @Override
        public void onFieldsSelected(ArrayList<RideField> fields) {

            // The contents are swapped while the list object stays the same, so formAnswers keeps
            // the reference that the ride details supplied.
            formAnswers.clear();
            formAnswers.addAll(fields);
        }
    };

    private View.OnClickListener receiptClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Asks the server to send the receipt for this reservation to the address passed in
            // the launching intent.
            RequestRideReceiptRequest rrrr = new RequestRideReceiptRequest();
            rrrr.setApiKey("YOUR_API_KEY");
            rrrr.setSessionToken(sessionToken);
            rrrr.setReservationNumber(reservationNumber);
            rrrr.setEmail(userEmail);
            apiClient.requestRideReceipt(getActivity(), receiptCallback, rrrr);
        }
    };

    private View.OnClickListener locationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // Attached to the pickup and dropoff rows, so the id is one of their resource ids,
            // which openLocationEditor() matches.
            selectedStopId = arg0.getId();
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(
                        getActivity(),
                        getString(R.string.confirm_about_location_settings),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getActivity().startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                openLocationEditor(selectedStopId);
                            }
                        });
            } else
                openLocationEditor(selectedStopId);
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // Row ids are 0-based stop indexes, and adding 1 gives the stop number that
            // openLocationEditor()'s stop branch turns back into an index. Row id 1 gives
            // defaultIndex 2 and opens stopLocations index 1.
            selectedStopId = arg0.getId();
            AppConstants.defaultIndex = selectedStopId + 1;
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(
                        getActivity(),
                        getString(R.string.confirm_about_location_settings),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getActivity().startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                openLocationEditor(AppConstants.defaultIndex);
                            }
                        });
            } else
                openLocationEditor(AppConstants.defaultIndex);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            confirmCancelRide();
        }
    };

    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Steps in order: all stop rows are removed and the stop at defaultIndex - 1 is
            // dropped from stopLocations, the request is built from what remains, and it is sent
            // only if the form validates. The rows are then rebuilt and relabelled, even when
            // validation fails.
            removeStopRow();
            ChangeRideRequest request = buildBookingRequest();
            if (validateBookingForm())
                apiClient.changeRideAndRefresh(getActivity(), submitCallback, request);

            addStopRowsEdit();
            rebuildStopRows();
        }
    };

    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The request is built first but sent only when pickup, dropoff and every stop have an
            // address type other than -1.
            RateRequest rateRequest = buildRateRequest();
            if (validatePickupAndDropoff())
                apiClient.getRate(getActivity(), rateCallback, rateRequest);
        }
    };

    private RideApiClient.ResultCallback saveCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {
            // 999 and 998 both count as saved; any other code keeps the screen open with a
            // message.
            if (response.getCode() != 999 && response.getCode() != 998) {
                if (response.getMessage() != null
                        && response.getMessage().trim().length() != 0) {
                    // A message containing a backslash followed by "#" starts a call to the
                    // provider's reservations number instead of showing the text.
                    if (response.getMessage().contains("\\#")) {
                        AppUtils.callContact(getActivity(),
                                rideManager.getProviderName(),
                                rideManager.getReservationsPhoneNumber());
                    } else
                        AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
                                .toString(), response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(),
                            getActivity().getTitle().toString(),
                            "An error occured", null);
                }
            } else {
                AppUtils.showMessageDialog(getActivity(),
                        getActivity().getTitle().toString(),
                        getString(R.string.changes_of_ride_are_saved), null);
                // Closes with RESULT_OK so the caller can refresh its list.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    };

    private RideApiClient.ResultCallback submitCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {
            // Same outcomes as saveCallback, but the screen stays open after a successful save.
            if (response.getCode() != 999 && response.getCode() != 998) {
                if (response.getMessage() != null
                        && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
                            .toString(), response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(),
                            getActivity().getTitle().toString(),
                            "An error occured", null);
                }
            } else {
                AppUtils.showMessageDialog(getActivity(),
                        getActivity().getTitle().toString(),
                        getString(R.string.changes_of_ride_are_saved), null);
            }
        }
    };

    public View.OnClickListener locateDriverClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Same location-settings prompt as the location rows; the second button still opens
            // the driver map.
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(
                        getActivity(),
                        getString(R.string.confirm_about_location_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(),
                                        LocateMyDriverOnMapActivity.class);
                                intent.putExtra("RES_NO", reservationNumber);
                                getActivity().startActivity(intent);
                            }
                        });
            } else {
                Intent intent = new Intent(getActivity(),
                        LocateMyDriverOnMapActivity.class);
                intent.putExtra("RES_NO", reservationNumber);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * On 999 the response must be a CancelRideResult, or the cast throws. Otherwise the server
     * message is shown, or a generic error when it is blank.
     */
    private RideApiClient.ResultCallback cancelCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {
            if (response.getCode() == 999) {
                CancelRideResult cancelResponse = (CancelRideResult) response;
                // showCancelConfirmation() closes the activity with RESULT_OK when its button is
                // pressed.
                showCancelConfirmation(cancelResponse.getMessage(),
                        cancelResponse.getCancellationNo());
            } else if (response.getMessage() != null
                    && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
                        response.getMessage(), null);
            } else {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
                        "An error occured", null);
            }
        }
    };

    private RideApiClient.ResultCallback receiptCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {
            // 999 confirms that the receipt was sent by email.
            if (response.getCode() == 999) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
                        .toString(), getString(R.string.send_receipt_to_email), null);
            } else if (response.getMessage() != null
                    && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
                                .toString(), response.getMessage(),
                        null);
            } else {
                AppUtils.showMessageDialog(getActivity(),
                        getActivity().getTitle().toString(),
                        "An error occured", null);
            }
        }
    };

    /**
     * Shows a rate quote, and only in edit mode. getRateDisplayOption() decides what appears: 0 shows the
     * rate, 1 the total, and 3 the total plus, in hourly mode, the hourly price and minimum time.
     * Any other value shows no price but still updates the charges row. On code -100 the response
     * must be a RateQuote so its reason can be read.
     */
    private RideApiClient.ResultCallback rateCallback = new RideApiClient.ResultCallback() {

        public void onResult(ApiResponse response) {

            if (response.getCode() == 999) {

                if (response instanceof RateQuote) {
                    RateQuote rateQuote = (RateQuote) response;
                    int rateDisplayOption = rideManager.getRateDisplayOption();
                    // Scrolls to the bottom so the new price is visible.
                    editScroll.smoothScrollTo(0, editScroll.getBottom());
                    if (!viewOnly) {
                        editScroll.smoothScrollTo(0, editScroll.getBottom());
                        switch (rateDisplayOption) {

                            case 0: {
                                double price = rateQuote.getRate();
                                rateEdit.setText(getString(R.string.estimated_rate)
                                        + ": " + priceFormat.format(price));
                                break;
                            }
                            case 1: {
                                double total = rateQuote.getTotal();
                                rateEdit.setText(getString(R.string.estimated_total)
                                        + ": " + priceFormat.format(total));
                                break;
                            }
                            case 3: {
                                rateTitleEdit.setText(getResources().getString(R.string.estimated_total));
                                double total2 = rateQuote.getTotal();
                                rateEdit.setText(priceFormat.format(total2));
                                if (hourlyMode) {
                                    ratePerHourLayout.setVisibility(View.VISIBLE);
                                    ratePerHourText.setText(priceFormat.format(rateQuote.getRatePerHour()));
                                    minimumTimeLayout.setVisibility(View.VISIBLE);
                                    // Minutes are split into hours and minutes, and a zero part is
                                    // left out. 90 gives "1 hours 30 mins", 60 gives "1 hours" and
                                    // 45 gives " 45 mins" with a leading space.
                                    int minimumMinutes = rateQuote.getMinimumMinutes();
                                    int minHours = minimumMinutes / 60;
                                    int minMins = minimumMinutes % 60;
                                    String minString = (minHours > 0 ? minHours + " hours" : "")
                                            + (minMins > 0 ? " " + minMins + " mins" : "");
                                    minimumTimeText.setText(minString);
                                } else {
                                    ratePerHourLayout.setVisibility(View.GONE);
                                    minimumTimeLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // A null note hides the charges row; any other note, even an empty one,
                        // shows it.
                        String additionInfo = rateQuote.getNote();
                        if (additionInfo == null) {
                            additionalInfoEdit
                                    .setText("No Additional Information");
                            chargesEditLayout.setVisibility(View.GONE);
                        } else {
                            chargesEditLayout.setVisibility(View.VISIBLE);
                            additionalInfoEdit.setText(additionInfo);
                        }
                    }
                }
            } else if (!viewOnly) {
                // These texts go only to the edit side, because nothing is written while viewOnly
                // is true.
                if (response.getCode() == -999) {
                    rateEdit.setText(getString(R.string.estimated_rate)
                            + ": Not Available");
                } else if (response.getCode() == -100) {
                    RateQuote rateQuote = (RateQuote) response;
                    if (rateQuote.getReason() != null && rateQuote.getReason() != "") {
                        rateEdit.setText(getString(R.string.estimated_rate_not_available) + " " + rateQuote.getReason());
                    } else {
                        rateEdit.setText(getString(R.string.estimated_rate_not_available));
                    }
                } else {
                    // Any other failure code shows the server message after the estimated rate
                    // title.
                    rateEdit.setText(getString(R.string.estimated_rate) + ": " + response.getMessage());
                }
            }
        }
    };

    private View.OnClickListener paymentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentInfoActivity.class);
            // The current payment travels as extras, and the result comes back to the host
            // activity under request code 2104.
            intent.putExtra("CREDIT_CARD_EXP_MONTH", paymentInfo.getExpMonth());
            intent.putExtra("CREDIT_CARD_EXP_YEAR", paymentInfo.getExpYear());
            intent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentInfo.getHolderName());
            intent.putExtra("CREDIT_CARD_NUMBER", paymentInfo.getCardNumber());
            intent.putExtra("CREDIT_CARD_TYPE", paymentInfo.getCardType());
            intent.putExtra("PAYMENT_METHOD_ID", paymentInfo.getPaymentMethodId());
            intent.putExtra("PAYMENT_METHOD_TYPE", paymentInfo.getPaymentMethodType());
            intent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentInfo.getPostalCode());

            getActivity().startActivityForResult(intent, 2104);
        }
    };

    private PaymentInfoFragment2.PaymentSelectListener paymentListener = new PaymentInfoFragment2.PaymentSelectListener() {

        @Override
        public void onPaymentSelected(int paymentType, int paymentMethodId,
                                      int cardType, boolean makeDefaultCreditCard, String cardNumber,
                                      String cardHolderName, int expMonth, int expYear, String cardPostalCode) {

            // Every field of the pick is copied into paymentInfo, so the next request sends
            // exactly what the payment screen returned.
            paymentInfo.setPaymentMethodType(paymentType);
            paymentInfo.setPaymentMethodId(paymentMethodId);
            paymentInfo.setDefault(makeDefaultCreditCard);
            paymentInfo.setCardType(cardType);
            paymentInfo.setCardNumber(cardNumber);
            paymentInfo.setHolderName(cardHolderName);
            paymentInfo.setExpMonth(expMonth);
            paymentInfo.setExpYear(expYear);
            paymentInfo.setPostalCode(cardPostalCode);
            for (PaymentMethod method : paymentList) {
                if (method.getId() == paymentInfo.getPaymentMethodType()) {
                    if (method.requiresCardDetails()) {
                        if (method.getName().equalsIgnoreCase("Credit Card")) {
                            paymentEditText.setText(AppUtils.cardTypeName(paymentInfo.getCardType())
                                    + maskCardNumber(paymentInfo.getCardNumber()));
                            paymentViewText.setText(AppUtils.cardTypeName(paymentInfo
                                    .getCardType()) + maskCardNumber(paymentInfo.getCardNumber()));
                        } else {
                            paymentEditText.setText(method.getName());
                            paymentViewText.setText(method.getName());
                        }
                    } else {
                        paymentEditText.setText(PaymentHelper.getPaymentNameById(
                                getActivity(), paymentInfo.getPaymentMethodType()));
                        paymentViewText.setText(PaymentHelper.getPaymentNameById(
                                getActivity(), paymentInfo.getPaymentMethodType()));
                    }
                }
            }
            // Credit card: both labels use the card type and the masked number. Any other type
            // uses the name from PaymentHelper.
            if (paymentInfo.getPaymentMethodType() == PaymentHelper.getCreditCardId(getActivity())) {
                updatePaymentLabel(paymentInfo.getPaymentMethodId());
                paymentEditText
                        .setText(AppUtils.cardTypeName(paymentInfo.getCardType())
                                + maskCardNumber(paymentInfo.getCardNumber()));
                paymentViewText
                        .setText(AppUtils.cardTypeName(paymentInfo.getCardType())
                                + maskCardNumber(paymentInfo.getCardNumber()));
            } else {
                updatePaymentLabel(paymentInfo.getPaymentMethodType());
                paymentEditText.setText(PaymentHelper.getPaymentNameById(
                        getActivity(), paymentInfo.getPaymentMethodType()));
                paymentViewText.setText(PaymentHelper.getPaymentNameById(
                        getActivity(), paymentInfo.getPaymentMethodType()));
            }
        }
    };

    private View.OnClickListener vehicleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
            // The current id lets the vehicle screen mark the selected type; the result uses
            // request code 2105.
            intent.putExtra("VEHICLE_ID", vehicleTypeId);
            getActivity().startActivityForResult(intent, 2105);
        }
    };

    private VehicleTypeFragment.VehicleSelectionCallback vehicleListener = new VehicleTypeFragment.VehicleSelectionCallback() {

        @Override
        public void onVehicleSelected(String vehicleId) {

            // The label is the name that findValueByKey() returns for the new id.
            vehicleTypeId = vehicleId;
            String vehicleName = AppUtils.findValueByKey(vehicleTypes,
                    vehicleTypeId);
            vehicleTypeEdit.setText(vehicleName);
        }
    };

    /**
     * Last duration seen by updateSelectedDuration(), capped at 24 * 60 = 1440 minutes.
     */
    private int lastStopMinutes = 0;

    /**
     * Positions equal values for hours (position 5 is 5 hours), while minute position p means p *
     * 15 minutes.
     */
    private void populateTimeSpinners() {

        ArrayList<Integer> hours = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            hours.add(i);
        }
        hoursAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, hours);
        editHoursSpinner.setAdapter(hoursAdapter);
        viewHoursSpinner.setAdapter(hoursAdapter);

        ArrayList<Integer> mins = new ArrayList<>();
        mins.add(0);
        mins.add(15);
        mins.add(30);
        mins.add(45);
        minutesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mins);
        editMinutesSpinner.setAdapter(minutesAdapter);
        viewMinutesSpinner.setAdapter(minutesAdapter);
    }

    private void updateSummary() {
        // Builds "vehicle  |  duration  |  from to to". A vehicle "Van", 2 hours 15 mins and
        // pickup and dropoff cities A and B give "Van  |  2 hours 15 mins  |  A to B".
        String vehicleText = (vehicleTypeEdit.getText().toString().trim().length() > 0) ? (vehicleTypeEdit.getText().toString().trim() + "  |  ") : "";
        String durationText = "";
        String minutesText = "";
        // getRateDisplayOption() 3 is the only value that adds a duration part; point-to-point shows "PtP".
        if (rideManager.getRateDisplayOption() == 3) {

            if (hourlyMode) {
                updateSelectedDuration();
                // Reads the edit spinners on both sides; only updateSelectedDuration() picks the
                // view spinners in view mode.
                int hours = (int) editHoursSpinner.getSelectedItem();
                int mins = (int) editMinutesSpinner.getSelectedItem();

                durationText = hours > 0 ? hours + " hours " : "";
                minutesText = mins > 0 ? mins + " mins" : "";
                durationText = durationText + minutesText;
                // A zero duration still shows " 0 hours  |  " so the line keeps its layout.
                durationText = durationText.trim().length() > 0 ? (durationText + "  |  ") : " 0 hours  |  ";

            } else {
                durationText = "PtP  |  ";
            }
        }

        String routeText = "";
        // && binds tighter than ||, so the pickup is "blank" when it is null, its city is null, or
        // both its city and airport code are empty. An airport pickup shows its code and any other
        // shows its city.
        if (pickupLocation == null || pickupLocation.getCity() == null || pickupLocation.getCity().isEmpty() && pickupLocation.getAirportCode().isEmpty()) {
            routeText = "blank" + " to ";
        } else
            routeText = (pickupLocation.getAddressType() == 1) ? pickupLocation.getAirportCode() + " to " : pickupLocation.getCity() + " to ";

        if (dropoffLocation == null || dropoffLocation.getCity() == null || dropoffLocation.getCity().isEmpty() && dropoffLocation.getAirportCode().isEmpty()) {
            routeText = routeText + "blank";
        } else
            routeText = (dropoffLocation.getAddressType() == 1) ? routeText + dropoffLocation.getAirportCode() : routeText + dropoffLocation.getCity();

        rateDescriptionEdit.setText(vehicleText + durationText + routeText);
    }

    private void applyAccountFields() {
        // Provider field mode 2 hides both provider rows. Any other mode shows the visible side's
        // row when there are provider field definitions, with the title from the settings.
        if (rideSettings.getProviderFieldMode() != 2) {
            try {
                if (hasProviderFields()) {
                    if (!viewOnly) {
                        if (rideSettings.getProviderFieldTitle() != null && rideSettings.getProviderFieldTitle() != "") {
                            providerTitleEdit.setText(rideSettings.getProviderFieldTitle());
                        }
                        providerLayoutEdit.setVisibility(View.VISIBLE);
                    } else {
                        if (rideSettings.getProviderFieldTitle() != null && rideSettings.getProviderFieldTitle() != "") {
                            providerTitleView.setText(rideSettings.getProviderFieldTitle());
                        }
                        providerLayoutView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        } else {
            providerLayoutView.setVisibility(View.GONE);
            providerLayoutEdit.setVisibility(View.GONE);
        }
        // Authorized wait position 0 keeps the wait rows hidden. Any other position shows them,
        // and positions 2 and 3 move them.
        if (hasExtraFields()) {
            if (!viewOnly) {
                authWaitLayoutEdit.setVisibility(View.VISIBLE);
                waitDividerEdit.setVisibility(View.VISIBLE);
            } else {
                authWaitLayoutView.setVisibility(View.VISIBLE);
                waitDividerView.setVisibility(View.VISIBLE);
            }
            // authorized wait row goes below the provider field row
            if (rideSettings.getAuthorizedWaitPosition() == 2) {
                if (!viewOnly) {
                    editContainer.removeView(authWaitLayoutEdit);
                    editContainer.removeView(waitDividerEdit);
                    // Both views are inserted at the same index, so the divider ends up above the
                    // wait row: the order becomes provider row, divider, wait row.
                    editContainer.addView(authWaitLayoutEdit, editContainer.indexOfChild(providerLayoutEdit) + 1);
                    editContainer.addView(waitDividerEdit, editContainer.indexOfChild(providerLayoutEdit) + 1);
                } else {
                    viewContainer.removeView(authWaitLayoutView);
                    viewContainer.removeView(waitDividerView);
                    viewContainer.addView(authWaitLayoutView, viewContainer.indexOfChild(providerLayoutView) + 1);
                    viewContainer.addView(waitDividerView, viewContainer.indexOfChild(providerLayoutView) + 1);
                }
            }
            // authorized wait row goes below the dropoff row
            if (rideSettings.getAuthorizedWaitPosition() == 3) {
                if (!viewOnly) {
                    editContainer.removeView(authWaitLayoutEdit);
                    editContainer.removeView(waitDividerEdit);
                    editContainer.addView(authWaitLayoutEdit, editContainer.indexOfChild(dropoffLayoutEdit) + 1);
                    editContainer.addView(waitDividerEdit, editContainer.indexOfChild(dropoffLayoutEdit) + 1);
                } else {
                    viewContainer.removeView(authWaitLayoutView);
                    viewContainer.removeView(waitDividerView);
                    viewContainer.addView(authWaitLayoutView, viewContainer.indexOfChild(dropoffLayoutView) + 1);
                    viewContainer.addView(waitDividerView, viewContainer.indexOfChild(dropoffLayoutView) + 1);
                }
            }
            if (rideSettings.getAuthorizedWaitTitle() != null && rideSettings.getAuthorizedWaitTitle() != "") {
                if (!viewOnly) {
                    authWaitTitleEdit.setText(rideSettings.getAuthorizedWaitTitle());
                } else {
                    authWaitTitleView.setText(rideSettings.getAuthorizedWaitTitle());
                }
            }
            if (rideSettings.getAuthorizedWaitInfo() != "" && rideSettings.getAuthorizedWaitInfo() != null) {
                if (!viewOnly) {
                    waitInfoIcon.setVisibility(View.VISIBLE);
                } else {
                    waitInfoIconView.setVisibility(View.VISIBLE);
                }
            }
            // Wait type 1 shows a number field with a clear icon, and type 0 shows a switch.
            if (rideSettings.getAuthorizedWaitType() == 1) {
                if (!viewOnly) {
                    waitTimeEdit.setVisibility(View.VISIBLE);
                    waitTimeEdit.setText(Integer.toString(waitTimeMinutes));
                    waitClearIcon.setVisibility(View.VISIBLE);
                } else {
                    waitTimeView.setVisibility(View.VISIBLE);
                    waitTimeView.setText(Integer.toString(waitTimeMinutes));
                }
            }
            if (rideSettings.getAuthorizedWaitType() == 0) {
                if (!viewOnly) {
                    waitSwitchEdit.setVisibility(View.VISIBLE);
                } else {
                    waitSwitchView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Hide vehicle type 1 removes the vehicle row on both sides, and notes mode 1 shows both
        // notes rows.
        if (rideSettings.getHideVehicleType() == 1) {
            vehicleTypeLayoutEdit.setVisibility(View.GONE);
            vehicleTypeLayoutView.setVisibility(View.GONE);
        }
        if (rideSettings.getGeneralNotesMode() == 1) {
            notesEditLayout.setVisibility(View.VISIBLE);
            notesViewLayout.setVisibility(View.VISIBLE);
        }
    }

    private DateTimePickerDialog createDateTimeDialog(
            GregorianCalendar calendar) {

        DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity(),
                calendar);
        // The dialog reports both buttons to dateDialogListener.
        dialog.setup(R.layout.date_dialog, dateDialogListener);
        return dialog;
    }

    /**
     * Moves the passenger row and its divider just below after, giving the order after, divider,
     * passenger row. If after is not a child of the container, indexOfChild gives -1 and the
     * payment row's index in that container is used instead.
     */
    private void insertPassengersRow(LinearLayout after) {

        if (!viewOnly) {
            editContainer.removeView(passengersLayoutEdit);
            editContainer.removeView(passengersDividerEdit);

            int index = editContainer.indexOfChild(after);
            if (index == -1)
                index = editContainer.indexOfChild(paymentEditLayout);
            editContainer.addView(passengersLayoutEdit, index + 1);
            editContainer.addView(passengersDividerEdit, index + 1);
            // The divider is made visible because the layout may keep it hidden until a passenger
            // position is set.
            passengersDividerEdit.setVisibility(View.VISIBLE);
        } else {
            viewContainer.removeView(passengersLayoutView);
            viewContainer.removeView(passengersDividerView);

            int index = viewContainer.indexOfChild(after);
            if (index == -1)
                index = viewContainer.indexOfChild((View) paymentViewText.getParent());
            viewContainer.addView(passengersLayoutView, index + 1);
            viewContainer.addView(passengersDividerView, index + 1);
            passengersDividerView.setVisibility(View.VISIBLE);
        }
    }

    private void showOptionalSections() {

        try {

            // Passenger position 0 means no passenger row. Any exception, such as a range part
            // that is not a number, is logged so the rest of the details still load.
            int step = rideSettings.getPassengerCountPosition();
            if (step != 0) {

                showSectionForStep(step);
                applyPassengersLabel();
                showPassengersInfoIcon();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    private void showPassengersInfoIcon() {

        // The info icon shows only when the account has non-blank info text.
        passengersInfoText = rideSettings.getPassengerCountInfo();

        if (passengersInfoText == null
                || passengersInfoText.trim().equals(""))
            return;

        if (!viewOnly) {
            passengersInfoIconEdit.setVisibility(View.VISIBLE);
        } else {
            passengersInfoIconView.setVisibility(View.VISIBLE);
        }
    }

    private void applyPassengersLabel() {

        String passengerLabel = rideSettings.getPassengerCountLabel();

        if (passengerLabel == null || passengerLabel.trim().equals(""))
            return;

        // label may carry an allowed range: "title|min,max"
        if (passengerLabel.contains("|")) {

            hasPassengerRange = true;
            // "Riders|1,6" gives the title "Riders", the range 1 to 6 and the hint "1 to 6". An
            // empty title keeps the layout title. A label ending in "|" has no second part, and
            // the exception reaches showOptionalSections().
            String[] itemArray = passengerLabel.trim().split("\\|");
            String rangeLabel = itemArray[1];

            if (!itemArray[0].trim().isEmpty()) {
                if (!viewOnly)
                    passengersTitleEdit.setText(itemArray[0]);
                else
                    passengersTitleView.setText(itemArray[0]);
            }

            parsePassengerRange(rangeLabel);
        } else {
            if (!viewOnly)
                passengersTitleEdit.setText(passengerLabel);
            else
                passengersTitleView.setText(passengerLabel);
        }
    }

    private boolean hasProviderFields() {

        boolean hasFields = false;

        // A null formFields counts as having no fields; the exception is logged.
        try {
            if (formFields.size() > 0)
                hasFields = true;
        } catch (NullPointerException npe) {
            AppUtils.logError(npe);
        }

        return hasFields;
    }

    private boolean hasExtraFields() {

        boolean hasFields = false;

        // A null rideSettings counts as no wait row; the exception is logged.
        try {
            if (rideSettings.getAuthorizedWaitPosition() != 0)
                hasFields = true;
        } catch (NullPointerException npe) {
            AppUtils.logError(npe);
        }

        return hasFields;
    }

    private boolean validateBookingForm() {

        // Checks run in order and the first failure shows a dialog and returns false: names,
        // vehicle id and label, card number for credit cards, pickup, dropoff, each stop, wait
        // text, required provider fields, then the passenger range.
        boolean isValid = false;

        if (firstNameEdit.getText().toString().isEmpty()) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_first_name),
                    null);
        } else if (lastNameEdit.getText().toString().isEmpty()) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_last_name),
                    null);
        } else if (vehicleTypeId == null
                || vehicleTypeId.isEmpty()) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_vehicle_type),
                    null);
        } else if (vehicleTypeEdit.getText().toString().equals("")) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
                    "Select a Vehicle Type", null);
        } else if (((paymentInfo.getCardNumber() == null || paymentInfo
                .getCardNumber().isEmpty()) && (paymentInfo.getPaymentMethodType() == PaymentHelper
                .getCreditCardId(getActivity())))) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_payment_info),
                    null);
        } else if (pickupLocation.getAddressType() == -1) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_pickup_location),
                    null);
        } else if (dropoffLocation.getAddressType() == -1) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_dropoff_location),
                    null);

        } else {

            for (int i = 0; i < stopLocations.size(); i++) {
                if (stopLocations.get(i).getAddressType() == -1) {
                    FragmentActivity activity = getActivity();
                    AppUtils.showMessageDialog(activity,
                            getActivity().getTitle().toString(),
                            getString(R.string.enter_stop_location)
                                    + " for Stop #" + (i + 1),
                            null);
                    return isValid;
                }
            }

            // The wait field's text is checked whichever wait control the account uses.
            if (waitTimeEdit.getText().toString().equals("")) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
                                .toString(),
                        "Enter an Authorized Wait time", null);
                return isValid;
            }

            // Each required definition is matched by tag name against the answers. An empty answer
            // list fails at once, and a matching answer with an empty or null value fails; the
            // null case is caught as an exception.
            for (ProviderRideField pf : formFields) {

                if (pf.isRequired()) {

                    if (formAnswers.isEmpty()) {
                        AppUtils.showMessageDialog(getActivity(),
                                getActivity().getTitle().toString(),
                                "Please fill in the required field: " + pf.getCaption(),
                                null);
                        return isValid;
                    }

                    for (RideField rf : formAnswers) {

                        if (pf.getTagName().equals(rf.getTagName())) {

                            try {

                                if (rf.getValue().equals("")) {
                                    AppUtils.showMessageDialog(getActivity(),
                                            getActivity().getTitle().toString(),
                                            "Please fill in the required field: " + pf.getCaption(),
                                            null);

                                    return isValid;
                                }
                            } catch (NullPointerException npe) {
                                AppUtils.showMessageDialog(getActivity(),
                                        getActivity().getTitle().toString(),
                                        "Please fill in the required field: " + pf.getCaption(),
                                        null);
                                return isValid;
                            }
                        }
                    }
                }
            }

            // Checked only when the account shows a passenger row. With a range of 1 to 6, "0" and
            // an empty field fail and "4" passes.
            if (rideSettings.getPassengerCountPosition() != 0) {

                String passengerCount = passengerCountEdit.getText().toString();
                int passengerNumber = !passengerCount.trim().isEmpty() ? Integer
                        .parseInt(passengerCountEdit.getText().toString()) : 0;

                if (passengerCount.length() == 0
                        || passengerNumber < minPassengers
                        || passengerNumber > maxPassengers) {

                    if (!viewOnly)
                        AppUtils.showMessageDialog(getActivity(),
                                getActivity().getTitle().toString(),
                                passengersTitleEdit.getText().toString() + " must be from "
                                        + minPassengers + " to " + maxPassengers + ".",
                                null);
                    else
                        AppUtils.showMessageDialog(getActivity(),
                                getActivity().getTitle().toString(),
                                passengersTitleView.getText().toString() + " must be from "
                                        + minPassengers + " to " + maxPassengers + ".",
                                null);
                    return isValid;
                }
            }
            return true;
        }
        return isValid;
    }

    private boolean validatePickupAndDropoff() {
        boolean isValid = false;
        // Only the addresses are checked, which is all a rate quote needs.
        if (pickupLocation.getAddressType() == -1) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_pickup_location),
                    null);
        } else if (dropoffLocation.getAddressType() == -1) {
            AppUtils.showMessageDialog(getActivity(),
                    getActivity().getTitle().toString(),
                    getString(R.string.enter_dropoff_location),
                    null);

        } else {
            // Stops are numbered from 1 in the message, so index 0 is "Stop #1".
            for (int stopIndex = 0; stopIndex < stopLocations.size(); ++stopIndex) {
                if (stopLocations.get(stopIndex).getAddressType() == -1) {
                    FragmentActivity activity = getActivity();
                    AppUtils.showMessageDialog(activity,
                            getActivity().getTitle().toString(),
                            getString(R.string.enter_stop_location)
                                    + " for Stop #" + (stopIndex + 1),
                            null);
                    return isValid;
                }
            }

            return true;
        }
        return isValid;
    }

    private void rebuildStopRows() {
        // setStopLabel() needs one row per stop in stopLabels, so this runs after the rows are
        // built.
        for (int i = 0; i < stopLocations.size(); i++) {

            if (stopLocations.get(i).getAddressType() == 0) {

                setStopLabel(
                        Location2.formatAddress(
                                stopLocations.get(i).getBuildingNumber(),
                                stopLocations.get(i).getStreet(),
                                stopLocations.get(i).getCity(),
                                stopLocations.get(i).getState(),
                                stopLocations.get(i).getPostalCode()), i);
            } else {

                setStopLabel(
                        Airport.formatAirport(
                                stopLocations.get(i).getAirportName(),
                                stopLocations.get(i).getAirportCode(),
                                stopLocations.get(i).getAirlineCode(),
                                stopLocations.get(i).getAirlineName(),
                                stopLocations.get(i).getFlightNumber()), i);
            }
        }
    }

    private void removeStopRow() {
        int numbOfChildrens = stopLocations.size();
        // Removes as many children after the pickup row as there are stops, which are the stop
        // rows placed by addStopRowsEdit().
        editContainer
                .removeViews(pickupIndex + 1, numbOfChildrens);
        stopLabels.clear();
        // Drops the stop that defaultIndex points at; defaultIndex 1 removes index 0. The request
        // then carries the shorter list.
        stopLocations
                .remove(AppConstants.defaultIndex - 1);
    }

    private void showSectionForStep(int modifyType) {

        // Both rows are made visible, but only the visible side's row is moved.
        passengersLayoutEdit.setVisibility(View.VISIBLE);
        passengersLayoutView.setVisibility(View.VISIBLE);

        if (!viewOnly) {
            // Position 2 follows the provider row, 3 dropoff, 4 license, 5 pickup date, 6 vehicle
            // type and 7 authorized wait. Any other value keeps the layout position.
            switch (modifyType) {
                case 2:
                    insertPassengersRow(providerLayoutEdit);
                    break;
                case 3:
                    insertPassengersRow(dropoffLayoutEdit);
                    break;
                case 4:
                    insertPassengersRow(licenseEditLayout);
                    break;
                case 5:
                    insertPassengersRow(pickupDateEditLayout);
                    break;
                case 6:
                    insertPassengersRow(vehicleTypeLayoutEdit);
                    break;
                case 7:
                    insertPassengersRow(authWaitLayoutEdit);
                    break;
                default:
                    break;
            }
        } else {
            switch (modifyType) {
                case 2:
                    insertPassengersRow(providerLayoutView);
                    break;
                case 3:
                    insertPassengersRow(dropoffLayoutView);
                    break;
                case 4:
                    insertPassengersRow(licenseViewLayout);
                    break;
                case 5:
                    insertPassengersRow(pickupDateViewLayout);
                    break;
                case 6:
                    insertPassengersRow(vehicleTypeLayoutView);
                    break;
                case 7:
                    insertPassengersRow(authWaitLayoutView);
                    break;
                default:
                    break;
            }
        }
    }

    private void openLocationEditor(int id) {
        // The pickup and dropoff editors get the current address and use request codes 1001 and
        // 1002. New and existing stops both use 1003.
        if (id == R.id.llPickupLocationEdit) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1100);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", pickupLocation.getAddressType());
            intent.putExtra("STREET_ON_MAP", pickupLocation.getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", pickupLocation.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", pickupLocation.getCity());
            intent.putExtra("STATE_ON_MAP", pickupLocation.getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", pickupLocation.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", pickupLocation.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", pickupLocation.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", pickupLocation.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", pickupLocation.getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", pickupLocation.getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4002);
            intent.putExtra("NOTES", pickupLocation.getNotes());
            intent.putExtra("MEET_POINT", pickupLocation.getMeetPointId());
            intent.putExtra("COORDINATE", pickupLocation.getCoordinate());
            getActivity().startActivityForResult(intent, 1001);
        } else if (id == R.id.llDropoffLocationEdit) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1101);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", dropoffLocation.getAddressType());
            intent.putExtra("STREET_ON_MAP", dropoffLocation.getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", dropoffLocation.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", dropoffLocation.getCity());
            intent.putExtra("STATE_ON_MAP", dropoffLocation.getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", dropoffLocation.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", dropoffLocation.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", dropoffLocation.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", dropoffLocation.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", dropoffLocation.getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", dropoffLocation.getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4002);
            intent.putExtra("NOTES", dropoffLocation.getNotes());
            intent.putExtra("MEET_POINT", dropoffLocation.getMeetPointId());
            intent.putExtra("COORDINATE", dropoffLocation.getCoordinate());
            getActivity().startActivityForResult(intent, 1002);
        } else if (id == R.id.ivAddStop) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            // A new stop opens with address type -1 and empty fields.
            intent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
            intent.putExtra("STREET_ON_MAP", "");
            intent.putExtra("BUILDING_NUMBER_ON_MAP", "");
            intent.putExtra("CITY_ON_MAP", "");
            intent.putExtra("STATE_ON_MAP", "");
            intent.putExtra("POSTAL_CODE_ON_MAP", "");
            intent.putExtra("AIRPORT_NAME_ON_MAP", "");
            intent.putExtra("AIRPORT_CODE_ON_MAP", "");
            intent.putExtra("AIRLINE_CODE_ON_MAP", "");
            intent.putExtra("AIRLINE_NAME_ON_MAP", "");
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
            intent.putExtra("TYPE_SCREEN", 4002);
            intent.putExtra("NOTES", "");
            intent.putExtra("MEET_POINT", "");
            intent.putExtra("COORDINATE", "");
            getActivity().startActivityForResult(intent, 1003);
        } else {
            // stop rows are numbered from 1
            int index = id - 1;
            Intent intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", stopLocations.get(index).getAddressType());
            intent.putExtra("STREET_ON_MAP", stopLocations.get(index).getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", stopLocations.get(index).getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", stopLocations.get(index).getCity());
            intent.putExtra("STATE_ON_MAP", stopLocations.get(index).getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", stopLocations.get(index).getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", stopLocations.get(index).getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", stopLocations.get(index).getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", stopLocations.get(index).getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", stopLocations.get(index).getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", stopLocations.get(index).getFlightNumber());
            intent.putExtra("NOTES", stopLocations.get(index).getNotes());
            intent.putExtra("TYPE_SCREEN", 4002);
            intent.putExtra("MEET_POINT", stopLocations.get(index).getMeetPointId());
            intent.putExtra("COORDINATE", stopLocations.get(index).getCoordinate());
            getActivity().startActivityForResult(intent, 1003);
        }
    }

    private void parsePassengerRange(String rangeLabel) {

        // "1,6" gives minimum 1 and maximum 6. A missing comma or a non-numeric part throws.
        minPassengers = Integer.parseInt(rangeLabel.split(",")[0]);
        maxPassengers = Integer.parseInt(rangeLabel.split(",")[1]);
        passengerCountEdit.setHint(minPassengers + " to " + maxPassengers);
    }

    public void refreshProviderVisibility() {
        // Hidden first, then shown when any definition applies to the current payment type.
        // Payment type 0 keeps the row hidden.
        providerLayoutEdit.setVisibility(View.GONE);

        if (formFields.size() > 0) {
            for (ProviderRideField pf : formFields) {
                String whiteList = pf.getPaymentTypeFilter();

                if (paymentInfo.getPaymentMethodType() != 0)
                    if (whiteList != null) {
                        // A field with no filter applies to every payment type. With a filter, the
                        // type's digits only need to appear in the filter string, so a filter "12"
                        // matches types 1, 2 and 12.
                        if (whiteList.contains(String.valueOf(paymentInfo.getPaymentMethodType())))
                            providerLayoutEdit.setVisibility(View.VISIBLE);
                    } else
                        providerLayoutEdit.setVisibility(View.VISIBLE);
            }
        } else
            providerLayoutEdit.setVisibility(View.GONE);
    }

    protected void requestRateEstimate() {

        // Sends a rate request straight away, without the address checks that the Get Rate button
        // makes first.
        RateRequest rateRequest = buildRateRequest();
        apiClient.getRate(getActivity(), rateCallback, rateRequest);
    }

    /**
     * Collects the form into a change request. Names, passenger count and notes always come from
     * the edit-side fields. The wait time comes from whichever wait control is shown.
     * An empty passenger count is read as 0; validateBookingForm then refuses it.
     */
    public ChangeRideRequest buildBookingRequest() {

        ChangeRideRequest request = new ChangeRideRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);
        request.setReservationNumber(reservationNumber);
        RideBookingDetails details = new RideBookingDetails();
        details.setFirstName(firstNameEdit.getText().toString());
        details.setLastName(lastNameEdit.getText().toString());
        details.setVehicleTypeId(vehicleTypeId);
        details.setPickupDate(pickupCalendar.getTime());
        details.setPickupLocation(pickupLocation);
        details.setDropoffLocation(dropoffLocation);
        details.setPaymentMethodType(paymentInfo.getPaymentMethodType());
        details.setCardExpMonth(paymentInfo.getExpMonth());
        details.setCardExpYear(paymentInfo.getExpYear());
        details.setCardHolderName(paymentInfo.getHolderName());
        details.setCardNumber(paymentInfo.getCardNumber());
        details.setCardSecurityCode("0");
        details.setCardType(paymentInfo.getCardType());
        details.setStops(stopLocations);
        details.setProviderFields(formAnswers);
        // An empty count is sent as 0, while non-digit text makes parseInt() throw.
        details.setPassengerCount(passengerCountEdit.getText().toString().trim().isEmpty() ? 0
                : Integer.parseInt(passengerCountEdit.getText().toString().trim()));
        details.setGeneralNotes(notesEdit.getText().toString());
        details.setCardPostalCode(paymentInfo.getPostalCode());

        if (!viewOnly) {
            // Wait values are read only from the control shown on the current side, so a hidden
            // control's value is never sent.
            if (waitTimeEdit.isShown()
                    && !waitTimeEdit.getText().toString().equals(""))
                details.setAuthorizedWaitTime(Integer.valueOf(waitTimeEdit.getText()
                        .toString()).intValue());
            if (waitSwitchEdit.isShown())
                details.setAuthorizedWait(waitSwitchEdit.isChecked());
        } else {
            if (waitTimeView.isShown()
                    && !waitTimeView.getText().toString().equals(""))
                details.setAuthorizedWaitTime(Integer.valueOf(waitTimeView.getText()
                        .toString()).intValue());
            if (waitSwitchView.isShown())
                details.setAuthorizedWait(waitSwitchView.isChecked());
        }

        // bookerMode stays 0 for accounts without the booker spinner.
        details.setBookerType(bookerMode);
        // Sent whenever selectedLinkedProfile is set, including the empty holder the Self and New
        // Passenger choices put there.
        if (AppUtils.selectedLinkedProfile != null)
            details.setLinkedProfileId(AppUtils.selectedLinkedProfile.getId());

        // Hourly data is sent only with rate display option 3. An exception, such as the spinners
        // still lacking adapters, is logged and the request goes out without hourly data.
        try {
            if (rideManager.getRateDisplayOption() == 3) {
                if (hourlyMode) {
                    details.setHourlyFlag(1);
                    details.setRideType(1);
                    // Hours times 60 plus the minute value, so 2 hours and 45 minutes give 165.
                    int newMinutes = 0 + ((int) editHoursSpinner.getSelectedItem()) * 60;
                    details.setHourlyMinutes((int) editMinutesSpinner.getSelectedItem() + newMinutes);
                } else {
                    details.setHourlyMinutes(0);
                    details.setHourlyFlag(0);
                    details.setRideType(0);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        request.setBookingDetails(details);

        return request;
    }

    public void confirmCancelRide() {

        // Both button captions are made bold with style spans before they go on the dialog.
        String refundString = getString(R.string.yes_cancel_ride);
        String cancelString = getString(R.string.no_cancel_ride);
        Spannable refundSS1 = SpannableString.valueOf(""
                + refundString);
        Spannable refundSS2 = SpannableString.valueOf(""
                + cancelString);
        refundSS1.setSpan(new StyleSpan(Typeface.BOLD), 0,
                refundString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        refundSS2.setSpan(new StyleSpan(Typeface.BOLD), 0,
                cancelString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getActivity().getString(
                R.string.ask_cancel_the_ride));

        // The first button sends the cancel request, and its reply goes to cancelCallback. The
        // second only closes the dialog.
        alertDialog.setButton(refundSS1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        CancelRideRequest cancelRequest = new CancelRideRequest();
                        cancelRequest.setApiKey("YOUR_API_KEY");
                        cancelRequest.setSessionToken(sessionToken);
                        cancelRequest.setReservationNumber(reservationNumber);
                        apiClient.cancelRide(getActivity(), cancelCallback,
                                cancelRequest);
                    }
                });

        alertDialog.setButton2(refundSS2,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Shown before styling, because AlertDialog creates its buttons and message view only when
        // it is shown.
        alertDialog.show();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams();
        // Both buttons get weight 1 so they share the width equally.
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 1;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                Color.RED);
        alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextSize(0,
                        getResources().getDimension(R.dimen.text_size_larger));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(
                layoutParams);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) alertDialog
                .getButton(DialogInterface.BUTTON_NEGATIVE).getLayoutParams();
        layoutParams2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams2.weight = 1;
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                Color.BLUE);
        alertDialog
                .getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextSize(0,
                        getResources().getDimension(R.dimen.text_size_larger));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setLayoutParams(layoutParams2);

        TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(0,
                getResources().getDimension(R.dimen.default_text_size));
    }

    public RateRequest buildRateRequest() {
        // The quote uses the current time rather than pickupCalendar, with the chosen vehicle,
        // addresses and stops.
        RateRequest request = new RateRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);

        RideBookingDetails details = new RideBookingDetails();
        details.setVehicleTypeId(vehicleTypeId);
        details.setPickupDate(new Date());
        details.setPickupLocation(pickupLocation);
        details.setDropoffLocation(dropoffLocation);
        details.setStops(stopLocations);
        request.setRideDetails(details);
        return request;
    }

    public void addStopRowsEdit() {
        // Rows get ids 0, 1, 2 and so on, and clicks go through stopClickListener. Three stops
        // leave defaultIndex at 3, while an empty list sets it to 1.
        int lastIndex = 0;
        for (int i = 0; i < stopLocations.size(); i++) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 1, 0, 0);
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(rowParams);
            row.setBackgroundResource(R.drawable.white_button_press);
            row.setMinimumHeight(48);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(true);
            row.setId(i);
            row.setPadding(5, 6, 0, 6);
            row.setOnClickListener(stopClickListener);

            LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textColumnParams.weight = 1.0f;
            LinearLayout textColumn = new LinearLayout(getActivity());
            textColumn.setLayoutParams(textColumnParams);
            textColumn.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(5, 4, 16, 0);
            TextView stop = new TextView(getActivity());
            stop.setLayoutParams(textParams);
            stop.setGravity(Gravity.CENTER_VERTICAL);
            stop.setText("Stop #" + (i + 1));
            stop.setTextAppearance(getActivity(), R.style.StopStyle);
            stop.setTextColor(Color.parseColor("#333333"));
            stop.setTextSize(0, getResources().getDimension(R.dimen.default_text_size));
            textColumn.addView(stop);

            TextView stopLabel = new TextView(getActivity());
            stopLabel.setLayoutParams(textParams);
            stopLabel.setGravity(Gravity.CENTER_VERTICAL);
            stopLabel.setTextColor(getResources().getColor(R.color.purple));
            stopLabel.setTextSize(0, getResources().getDimension(R.dimen.text_size_location_data));
            stopLabel.setId(i);
            textColumn.addView(stopLabel);

            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowParams.gravity = Gravity.CENTER_VERTICAL;
            arrowParams.weight = 0;
            ImageView iv = new ImageView(getActivity());
            iv.setLayoutParams(arrowParams);
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                iv.setPadding(0, 7, 45, 7);
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                iv.setPadding(0, 7, 23, 7);
            } else {
                iv.setPadding(0, 7, 68, 7);
            }
            iv.setImageResource(R.drawable.arrow);
            iv.setBaselineAlignBottom(true);

            row.addView(textColumn);
            row.addView(iv);
            stopLabels.add(stopLabel);
            // Stop i goes at pickupIndex + 1 + i, in the same order as stopLocations.
            editContainer.addView(row, pickupIndex + 1 + i);
            lastIndex = i;
        }
        AppConstants.defaultIndex = lastIndex + 1;
    }

    public void addStopRowsView() {
        // View rows go right after the view pickup row, have no click listener and use a plain
        // background.
        int pickupViewIndex = viewContainer.indexOfChild(pickupLayoutView);
        int lastIndex = 0;
        for (int i = 0; i < stopLocations.size(); i++) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 1, 0, 0);
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(rowParams);
            row.setBackgroundResource(R.drawable.white_background);
            row.setMinimumHeight(48);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(true);
            row.setId(i);
            row.setPadding(0, 6, 0, 6);

            LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textColumnParams.weight = 1.0f;
            LinearLayout textColumn = new LinearLayout(getActivity());
            textColumn.setLayoutParams(textColumnParams);
            textColumn.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(5, 4, 16, 0);
            TextView stop = new TextView(getActivity());
            stop.setLayoutParams(textParams);
            stop.setGravity(Gravity.CENTER_VERTICAL);
            stop.setText("Stop #" + (i + 1));
            stop.setTextAppearance(getActivity(), R.style.StopStyle);
            stop.setTextColor(Color.parseColor("#333333"));
            stop.setTextSize(0, getResources().getDimension(R.dimen.default_text_size));
            textColumn.addView(stop);

            TextView stopLabel = new TextView(getActivity());
            stopLabel.setLayoutParams(textParams);
            stopLabel.setGravity(Gravity.CENTER_VERTICAL);
            stopLabel.setTextColor(getResources().getColor(R.color.purple));
            stopLabel.setTextSize(0, getResources().getDimension(R.dimen.text_size_location_data));
            stopLabel.setId(i);
            textColumn.addView(stopLabel);

            row.addView(textColumn);
            stopLabels.add(stopLabel);
            viewContainer.addView(row, pickupViewIndex + 1 + i);
            lastIndex = i;
        }
        // Same defaultIndex rule as addStopRowsEdit().
        AppConstants.defaultIndex = lastIndex + 1;
    }

    protected void updateSelectedDuration() {
        int hours;
        int mins;
        // Reads the spinners of the visible side.
        if (viewOnly) {
            hours = (int) viewHoursSpinner.getSelectedItem();
            mins = (int) viewMinutesSpinner.getSelectedItem();
        } else {
            hours = (int) editHoursSpinner.getSelectedItem();
            mins = (int) editMinutesSpinner.getSelectedItem();
        }
        int stopMinutes = hours * 60 + mins;

        if (lastStopMinutes != stopMinutes) {
            // limit to one day
            lastStopMinutes = stopMinutes > 24 * 60 ? 24 * 60 : stopMinutes;
            String.valueOf(lastStopMinutes / 60);
            String.valueOf(lastStopMinutes % 60);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.setString("Current Fragment",
                fragmentTag);

        // Payment type names from PaymentHelper, used later to label non-card payments when the
        // ride loads.
        paymentMethods.addAll(PaymentHelper.getPaymentTypes(getActivity()));

        priceFormat = new DecimalFormat("$0.00");

        // Inflated without a parent; the fragment framework attaches the returned view.
        rootView = inflater.inflate(R.layout.change_ride, null);
        AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());

        editScroll = (ScrollView) rootView.findViewById(R.id.svEditRideInfo);
        // All edit-side views are looked up inside editContainer and view-side views inside
        // viewContainer, because the two forms share a layout.
        editContainer = (LinearLayout) editScroll
                .findViewById(R.id.llEditRideInfo);

        statusEditText = (TextView) editContainer
                .findViewById(R.id.tvResStatusEdit);
        bookTimeEdit = (TextView) editContainer
                .findViewById(R.id.tvBookRideTimeEdit);
        pickupDateLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llPickupDateEdit);
        pickupDateLayoutEdit.setOnClickListener(pickupDateClickListener);
        vehicleTypeEdit = (TextView) editContainer
                .findViewById(R.id.tvVehicleTypesEdit);
        vehicleTypeLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llVehicleTypeEdit);
        paymentEditText = (TextView) editContainer
                .findViewById(R.id.tvPaymentMethodEdit);
        paymentLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llPaymentMethodEdit);
        paymentLayoutEdit.setOnClickListener(paymentClickListener);
        pickupLocationEdit = (TextView) editContainer
                .findViewById(R.id.tvPickupLocationEdit);
        pickupLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llPickupLocationEdit);
        pickupLayoutEdit.setOnClickListener(locationClickListener);
        dropoffLocationEdit = (TextView) editContainer
                .findViewById(R.id.tvDropoffLocationEdit);
        dropoffLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llDropoffLocationEdit);
        dropoffLayoutEdit.setOnClickListener(locationClickListener);

        dropoffLayoutView = (LinearLayout) rootView
                .findViewById(R.id.llDropoffLocationView);

        ratesEditLayout = (LinearLayout) rootView
                .findViewById(R.id.llRatesEdit);
        chargesInfoEditLayout = (LinearLayout) rootView
                .findViewById(R.id.llChargesInfoEdit);

        rateViewLayout = (LinearLayout) rootView
                .findViewById(R.id.llRateView);
        chargesInfoViewLayout = (LinearLayout) rootView
                .findViewById(R.id.llChargesInfoView);

        chargesEditLayout = (LinearLayout) rootView
                .findViewById(R.id.llChargesInfoEdit);

        licenseViewLayout = (LinearLayout) rootView
                .findViewById(R.id.llLNView);
        licenseEditLayout = (LinearLayout) rootView
                .findViewById(R.id.llLNEdit);

        pickupDateEditLayout = (LinearLayout) rootView
                .findViewById(R.id.llPickupDateEdit);
        paymentEditLayout = (LinearLayout) rootView
                .findViewById(R.id.llPaymentMethodEdit);
        addStopButton = (ImageView) rootView
                .findViewById(R.id.ivAddStop);
        addStopButton.setOnClickListener(addStopClickListener);

        rateEdit = (TextView) editContainer
                .findViewById(R.id.tvRateEdit);
        additionalInfoEdit = (TextView) editContainer
                .findViewById(R.id.tvAdditionalInformation2Edit);
        rateTitleEdit = (TextView) editContainer
                .findViewById(R.id.tvRateTitleEdit);

        viewScroll = (ScrollView) rootView.findViewById(R.id.svViewRideInfo);
        viewContainer = (LinearLayout) viewScroll
                .findViewById(R.id.llViewRideInfo);

        pickupLayoutView = (LinearLayout) viewContainer
                .findViewById(R.id.llPickupLocationView);
        statusViewText = (TextView) viewContainer
                .findViewById(R.id.tvResStatusView);
        firstNameEdit = (EditText) editContainer
                .findViewById(R.id.etUserFirstNameEdit);
        lastNameEdit = (EditText) editContainer
                .findViewById(R.id.etUserLastNameEdit);
        firstNameView = (TextView) viewContainer
                .findViewById(R.id.tvUserFirstNameView);
        lastNameView = (TextView) viewContainer
                .findViewById(R.id.tvUserLastNameView);
        bookTimeView = (TextView) viewContainer
                .findViewById(R.id.tvBookRideTimeView);
        vehicleTypeView = (TextView) viewContainer
                .findViewById(R.id.tvVehicleTypesView);
        paymentViewText = (TextView) viewContainer
                .findViewById(R.id.tvPaymentMethodView);
        vehicleNumberLayoutView = (LinearLayout) viewContainer
                .findViewById(R.id.llVehicleNoView);
        vehicleNumberView = (TextView) viewContainer
                .findViewById(R.id.tvVehicleNoView);
        pickupLocationView = (TextView) viewContainer
                .findViewById(R.id.tvPickupLocationView);
        dropoffLocationView = (TextView) viewContainer
                .findViewById(R.id.tvDropoffLocationView);
        rateView = (TextView) viewContainer
                .findViewById(R.id.tvRateView);
        additionalInfoView = (TextView) viewContainer
                .findViewById(R.id.tvAdditionalInformation2View);
        rateTitleView = (TextView) viewContainer
                .findViewById(R.id.tvRateTitleView);
        pickupDateViewLayout = (LinearLayout) viewContainer
                .findViewById(R.id.llPickupDateView);

        chargesViewLayout = (LinearLayout) viewContainer
                .findViewById(R.id.llChargesInfoView);

        controlButtonsLayout = (RelativeLayout) rootView
                .findViewById(R.id.rlControlButton);
        receiptButton = (Button) controlButtonsLayout
                .findViewById(R.id.btnReceipt);
        receiptButton.setOnClickListener(receiptClickListener);
        locateDriverButton = (Button) controlButtonsLayout
                .findViewById(R.id.btnLocateMyDriver);
        locateDriverButton.setOnClickListener(locateDriverClickListener);
        cancelRideButton = (Button) controlButtonsLayout
                .findViewById(R.id.btnCancelRide);
        cancelRideButton.setOnClickListener(cancelClickListener);
        getRateButton = (Button) controlButtonsLayout
                .findViewById(R.id.btnGetRate);
        getRateButton.setOnClickListener(rateClickListener);

        // Fresh stop lists before any row exists; the ride details replace stopLocations later.
        stopLocations = new ArrayList<>();
        stopLabels = new ArrayList<>();
        submitButton = (Button) controlButtonsLayout
                .findViewById(R.id.btn);
        submitButton.setOnClickListener(submitClickListener);

        providerLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llProviderField);
        providerLayoutEdit.setOnClickListener(providerClickListener);
        providerTitleEdit = (TextView) editContainer
                .findViewById(R.id.tvProviderFieldTitle);
        providerLayoutView = (LinearLayout) viewContainer
                .findViewById(R.id.llProviderFieldView);
        providerLayoutView.setOnClickListener(providerClickListener);
        providerTitleView = (TextView) viewContainer
                .findViewById(R.id.tvProviderFieldTitleView);

        // Created empty here; onActivityCreated() adds the account's provider fields to it.
        formFields = new ArrayList<>();

        authWaitLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llAuthorizedWaitTime);
        etaLayoutEdit = (LinearLayout) editContainer
                .findViewById(R.id.llEtaToPickupEdit);
        etaTextEdit = (TextView) editContainer
                .findViewById(R.id.tvETAToPickup);
        etaLayoutView = (LinearLayout) viewContainer
                .findViewById(R.id.llEtaToPickupViewView);
        etaTextView = (TextView) viewContainer
                .findViewById(R.id.tvETAToPickupView);
        authWaitTitleEdit = (TextView) editContainer
                .findViewById(R.id.tvAuthorizedWaitTimeTitle);
        waitTimeEdit = (EditText) editContainer
                .findViewById(R.id.etAuthorizedWaitTimeDataInteger);
        waitClearIcon = (ImageView) editContainer
                .findViewById(R.id.ivXIcon);
        waitClearIcon.setOnClickListener(clearWaitClickListener);
        waitInfoIcon = (ImageView) editContainer
                .findViewById(R.id.ivInfoIcon);
        waitInfoIcon.setOnClickListener(waitInfoClickListener);
        waitSwitchEdit = (Switch) editContainer
                .findViewById(R.id.switchAuthorizedWaitTimeData);
        waitDividerEdit = editContainer.findViewById(R.id.vAuthorizedWaitDivider);
        authWaitLayoutView = (LinearLayout) viewContainer
                .findViewById(R.id.llAuthorizedWaitTimeView);
        authWaitTitleView = (TextView) viewContainer
                .findViewById(R.id.tvAuthorizedWaitTimeTitleView);
        waitTimeView = (TextView) viewContainer
                .findViewById(R.id.tvAuthorizedWaitTimeDataIntegerView);
        waitInfoIconView = (ImageView) viewContainer
                .findViewById(R.id.ivInfoIconView);
        waitInfoIconView.setOnClickListener(waitInfoClickListener);
        waitSwitchView = (Switch) viewContainer
                .findViewById(R.id.switchAuthorizedWaitTimeDataView);
        waitDividerView = viewContainer.findViewById(R.id.vAuthorizedWaitDividerView);

        // Read before any stop row is inserted, so it is the pickup row's layout position.
        pickupIndex = editContainer.indexOfChild(pickupLayoutEdit);

        // An empty answer list means the provider screen gets no prefilled answers.
        formAnswers = new ArrayList<>();

        vehicleTypeLayoutView = (LinearLayout) viewContainer
                .findViewById(R.id.llVehicleTypeView);
        paymentList = new ArrayList<>();
        passengersLayoutEdit = (LinearLayout) rootView
                .findViewById(R.id.llNumberOfPassengers);
        passengerCountEdit = (EditText) rootView
                .findViewById(R.id.etNumberOfPassengersData);
        passengersTitleEdit = (TextView) rootView
                .findViewById(R.id.tvNumberOfPassengersTitle);

        passengersDividerEdit = rootView.findViewById(R.id.vNumberOfPaxDivider);
        passengersInfoIconEdit = (ImageView) rootView
                .findViewById(R.id.ivNumberOfPassengersInfo);
        passengersInfoIconEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Both info icons show the same passengersInfoText under their own side's title.
                AppUtils.showMessageDialog(getActivity(), "'" + passengersTitleEdit.getText().toString() + "' Information",
                        passengersInfoText, null);
            }
        });

        passengersLayoutView = (LinearLayout) rootView.findViewById(R.id.llNumberOfPassengersView);
        passengersDataView = (TextView) rootView.findViewById(R.id.tvNumberOfPassengersDataView);
        passengersTitleView = (TextView) rootView.findViewById(R.id.tvNumberOfPassengersTitleView);
        passengersDividerView = rootView.findViewById(R.id.vNumberOfPaxDividerView);
        passengersInfoIconView = (ImageView) rootView.findViewById(R.id.ivNumberOfPassengersInfoView);
        passengersInfoIconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.showMessageDialog(getActivity(), "'" + passengersTitleView.getText().toString() + "' Information",
                        passengersInfoText, null);
            }
        });

        bookerProfileViewLayout = (LinearLayout) viewContainer.findViewById(R.id.llBookerProfileView);
        bookerProfileView = (TextView) viewContainer.findViewById(R.id.tvBookerProfileView);
        bookerProfileEditLayout = (LinearLayout) editContainer.findViewById(R.id.llBookerProfileEdit);
        bookerProfileSpinner = (Spinner) editContainer.findViewById(R.id.spinnerBookerProfileEdit);

        notesEditLayout = (LinearLayout) editContainer.findViewById(R.id.llGeneralNotesFieldEdit);
        notesViewLayout = (LinearLayout) viewContainer.findViewById(R.id.llGeneralNotesFieldView);

        notesEdit = (EditText) editContainer.findViewById(R.id.etGeneralNotesEdit);
        notesView = (TextView) viewContainer.findViewById(R.id.tvGeneralNotesView);

        hourlyEditLayout = (LinearLayout) rootView.findViewById(R.id.llHourlyEdit);
        pointToPointEditButton = (Button) rootView.findViewById(R.id.btnPointToPointEdit);
        hourlyEditButton = (Button) rootView.findViewById(R.id.btnHourlyEdit);
        hourlyDetailsEdit = (LinearLayout) rootView.findViewById(R.id.llHourlyDetailsEdit);
        pointToPointEditButton.setOnClickListener(pointToPointClickListener);
        hourlyEditButton.setOnClickListener(hourlyClickListener);
        rateDescriptionEdit = (TextView) rootView.findViewById(R.id.tvRateRideDescriptionEdit);
        minimumTimeLayout = (RelativeLayout) rootView.findViewById(R.id.rlMinimumTimeEdit);
        minimumTimeText = (TextView) rootView.findViewById(R.id.tvMinimumTimeEdit);
        ratePerHourText = (TextView) rootView.findViewById(R.id.tvRatePerHourPriceEdit);
        ratePerHourLayout = (RelativeLayout) rootView.findViewById(R.id.rlRatePerHourEdit);

        hourlyViewLayout = (LinearLayout) rootView.findViewById(R.id.llHourlyView);
        pointToPointViewButton = (Button) rootView.findViewById(R.id.btnPointToPointView);
        hourlyViewButton = (Button) rootView.findViewById(R.id.btnHourlyView);
        hourlyDetailsView = (LinearLayout) rootView.findViewById(R.id.llHourlyDetailsView);
        pointToPointViewButton.setOnClickListener(pointToPointClickListener);
        hourlyViewButton.setOnClickListener(hourlyClickListener);

        reviewButton = (Button) rootView.findViewById(R.id.btnReviewRide);
        reviewButton.setOnClickListener(reviewClickListener);
        editHoursSpinner = (Spinner) editContainer.findViewById(R.id.spinnerHoursEdit);
        editMinutesSpinner = (Spinner) editContainer.findViewById(R.id.spinnerMinsEdit);
        viewMinutesSpinner = (Spinner) viewContainer.findViewById(R.id.spinnerMinsView);
        viewHoursSpinner = (Spinner) viewContainer.findViewById(R.id.spinnerHoursView);

        // All four spinners share one listener, so a change on either side refreshes the summary.
        editHoursSpinner.setOnItemSelectedListener(spinnerSelectListener);
        editMinutesSpinner.setOnItemSelectedListener(spinnerSelectListener);
        viewHoursSpinner.setOnItemSelectedListener(spinnerSelectListener);
        viewMinutesSpinner.setOnItemSelectedListener(spinnerSelectListener);

        return rootView;
    }

    public GregorianCalendar buildCalendar(int year, int month, int day,
                                           int hour, int min, int ordinal) {

        GregorianCalendar calendar = new GregorianCalendar();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and only the set
        // fields matter.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        // ordinal 1 is PM
        if (ordinal == 1) {
            // 12-hour to 24-hour: 3 PM gives 15, 12 PM stays 12 and 12 AM gives 0.
            calendar.set(Calendar.HOUR_OF_DAY, (hour != 12) ? hour + 12 : hour);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, (hour == 12) ? 0 : hour);
        }

        calendar.set(Calendar.MINUTE, min);

        return calendar;
    }

    protected void loadRideFields() {

        // Restores the account defaults after a linked profile changed them: default vehicle,
        // provider fields, sorted payment list and payment label.
        vehicleTypeId = rideManager.getDefaultVehicleTypeId();

        formFields.clear();
        formFields.addAll(rideManager.getProviderRideFields());

        vehicleTypes = new ArrayList<>();
        vehicleTypes = rideManager.getVehicleTypes();
        String vehicleName = AppUtils.findValueByKey(vehicleTypes,
                vehicleTypeId);
        vehicleTypeEdit.setText(vehicleName.equals("") ? getString(R.string.vehicle_types) : vehicleName);

        paymentList.clear();
        paymentList.addAll(rideManager.getPaymentMethods());
        // Sorted by ascending sort order, compared as floats.
        Collections.sort(paymentList, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                PaymentMethod first = (PaymentMethod) o1;
                PaymentMethod second = (PaymentMethod) o2;

                return Float.compare(first.getSortOrder(), second.getSortOrder());
            }
        });

        // The payment label is named from PaymentHelper for the current type; a failure is logged
        // and the label keeps its text.
        try {
            paymentEditText.setText(PaymentHelper.getPaymentNameById(
                    getActivity(), paymentInfo.getPaymentMethodType()));
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        refreshProviderVisibility();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item is handled in onOptionsItemSelected().
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void applyProfile(AppSettings profileSettings) {

        // Fills the form from a linked profile's settings: names, provider fields, payment methods
        // and, when firstLoad is still set, the first payment method as the new default.
        firstNameEdit.setText(profileSettings.getLinkedProfile().getFirstName());
        lastNameEdit.setText(profileSettings.getLinkedProfile().getLastName());

        formFields.clear();
        formFields.addAll(profileSettings.getProviderFields());

        String vehicleName = AppUtils.findValueByKey(
                vehicleTypes, vehicleTypeId);
        // When the current id has no name, the label shows the first vehicle type's name, so the
        // list must not be empty.
        vehicleTypeEdit.setText(vehicleName.equals("") ? vehicleTypes.get(0).getName() : vehicleName);

        paymentList.clear();
        paymentList.addAll(profileSettings.getPaymentMethods());
        Collections.sort(paymentList, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                PaymentMethod first = (PaymentMethod) o1;
                PaymentMethod second = (PaymentMethod) o2;

                return Float.compare(first.getSortOrder(), second.getSortOrder());
            }
        });

        // The sorted list is also written back to the shared settings.
        AppUtils.settings.setPaymentMethods(paymentList);

        if (firstLoad) {
            paymentEditText.setText(paymentList.get(0).getName());
            paymentInfo = AppUtils.createEmptyCard();
            // Starts from an empty card with the first method's id as its type, and shares it
            // through AppUtils.currentCard.
            paymentInfo.setPaymentMethodType(paymentList.get(0).getId());
            AppUtils.currentCard = paymentInfo;
        }
        refreshProviderVisibility();
    }

    public void setStopLabel(String label, int stopId) {

        TextView stopLabel = new TextView(getActivity());
        // stopId is an index into stopLabels; an id past the end throws.
        stopLabel = stopLabels.get(stopId);
        stopLabel.setText(label);
    }

    public void showCancelConfirmation(String statusMessage, String confNum) {

        final String title = getString(R.string.dialog_ok);
        Spannable refundSS = SpannableString.valueOf("" + title);
        refundSS.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        // With a confirmation number the message includes it; otherwise it only says the request
        // was submitted.
        if (confNum != "" && confNum != null) {
            alertDialog.setMessage("Ride successfully canceled."
                    + "\n" + "Cancel Confirmation#: "
                    + confNum);
        } else {
            alertDialog.setMessage("Your cancellation request has been submitted.");
        }

        alertDialog.setButton(refundSS,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Pressing the button closes the activity with RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                });
        alertDialog.show();

        alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextSize(0,
                        getResources().getDimension(R.dimen.text_size_larger));

        TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(0,
                getResources().getDimension(R.dimen.default_text_size));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;

        switch (item.getItemId()) {

            case R.id.menu_save: {
                // Unlike the submit button, saving leaves the stop rows alone, and on success
                // saveCallback closes the screen.
                ChangeRideRequest request2 = buildBookingRequest();

                if (validateBookingForm()) {
                    apiClient.changeRide(getActivity(), saveCallback,
                            request2);
                }
                returnVal = true;
                break;
            }

            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    public String[] computeRateTexts(RideDetails optionalDetails) {

        int rateDisplayOption = rideManager.getRateDisplayOption();
        // Index 1 is the ride's additional info as is.
        String result[] = {"", optionalDetails.getAdditionalInfo()};

        // Four cases: final with rate shows "final cost" and the total; not final with rate
        // depends on the display option; no rate shows one of two "not available" texts.
        if (optionalDetails.isRateAvailable() && optionalDetails.isFinal()) {
            rateTitleEdit.setText(getString(R.string.final_cost));
            rateTitleView.setText(getString(R.string.final_cost));
            result[0] = String.valueOf(priceFormat.format(optionalDetails
                    .getTotal()));
        }

        if (optionalDetails.isRateAvailable() && !optionalDetails.isFinal()) {

            // Option 0 shows the rate under the layout title, and 1 shows the total under
            // "estimated total". Other options leave index 0 empty, so nothing is written.
            switch (rateDisplayOption) {
                case 0:
                    result[0] = String.valueOf(priceFormat.format(optionalDetails.getRate()));
                    break;

                case 1:
                    rateTitleEdit.setText(getString(R.string.estimated_total));
                    rateTitleView.setText(getString(R.string.estimated_total));
                    result[0] = String.valueOf(priceFormat.format(optionalDetails.getTotal()));
                    break;
                default:
                    break;
            }
        }

        if (!optionalDetails.isRateAvailable() && optionalDetails.isFinal()) {

            result[0] = getString(R.string.final_cost_not_available);
        }

        if (!optionalDetails.isRateAvailable() && !optionalDetails.isFinal()) {
            result[0] = getString(R.string.estimated_rate_not_available);
        }

        return result;
    }

    protected void updatePaymentLabel(int paymentId) {

        // Card labels use the card type name plus a masked number; other types show the name that
        // cardTypeName() returns for the id.
        if (viewOnly) {

            if (paymentId == PaymentHelper.getCreditCardId(getActivity())) {

                paymentViewText.setText(AppUtils.cardTypeName(paymentId)
                        + maskCardNumber(paymentInfo.getCardNumber()));
            } else {
                paymentViewText.setText(AppUtils.cardTypeName(paymentId));
            }
        } else {

            if (paymentId == PaymentHelper.getCreditCardId(getActivity())) {

                paymentEditText.setText(AppUtils.cardTypeName(paymentInfo.getCardType())
                        + maskCardNumber(paymentInfo.getCardNumber()));
            } else {

                paymentViewText.setText(AppUtils.cardTypeName(paymentId));
            }
        }
    }

    /**
     * Before details arrive viewOnly is still true, so the default date from onActivityCreated() lands in the view
     * label.
     */
    protected void setPickupDate(String date) {
        if (viewOnly)
            bookTimeView.setText(date);
        else {
            bookTimeEdit.setText(date);
        }
    }

    protected void setPickupText(String text) {
        // In edit mode a rate request follows when the dropoff label has text and
        // pendingAddressFlag is set.
        if (viewOnly)
            pickupLocationView.setText(text);
        else {
            pickupLocationEdit.setText(text);
            // The "blank" resource text is removed before the empty check, so a label showing only
            // that text counts as empty.
            if (!dropoffLocationEdit.getText().toString().replace(getString(R.string.blank), "").isEmpty() && pendingAddressFlag)
                requestRateEstimate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be a RideDetailsActivity; these casts register the listeners that receive
        // results from the location, vehicle, payment and provider-field screens.
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.change_ride);

        ((RideDetailsActivity) getActivity()).setAddressListener(mapListener);
        ((RideDetailsActivity) getActivity())
                .setVehicleListener(vehicleListener);
        ((RideDetailsActivity) getActivity()).setPaymentListener(paymentListener);
        ((RideDetailsActivity) getActivity()).setFieldsListener(providerFieldListener);

        apiClient = RideApiClient.getInstance();
        rideManager = RideCache.getInstance(getActivity());
        // Set up before the details request below, which needs the client and token.
        sessionToken = getActivity().getSharedPreferences(
                "PREFS_FILE", Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");

        // Defaults to now so the date label has a value until the ride's date arrives.
        pickupCalendar = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        setPickupDate(sdf.format(pickupCalendar.getTime()));

        vehicleTypes = rideManager.getVehicleTypes();
        vehicleTypeId = rideManager.getDefaultVehicleTypeId();
        String vehicleName = AppUtils.findValueByKey(vehicleTypes,
                vehicleTypeId);

        if (vehicleName == "") {
            vehicleName = vehicleTypeId;
        }
        vehicleTypeEdit.setText(vehicleName == null || vehicleName.equals("")
                ? getString(R.string.vehicle_types) : vehicleName);
        vehicleTypeLayoutEdit.setOnClickListener(vehicleClickListener);

        vehicleTypeAdapter = new VehicleTypeAdapter(getActivity(),
                vehicleTypeId);

        // Default payment: an empty credit card, replaced when the details load.
        paymentInfo = new PaymentMethod2();
        paymentInfo.setPaymentMethodType(PaymentHelper.getCreditCardId(getActivity()));
        paymentInfo.setPaymentMethodId(0);
        paymentInfo.setDefault(false);
        paymentInfo.setCardType(AppUtils
                .getCardType("AmericanExpress"));
        paymentInfo.setCardNumber("");
        paymentInfo.setHolderName("");
        paymentInfo.setExpMonth(0);
        paymentInfo.setExpYear(0);
        paymentInfo.setPostalCode("");

        // Empty placeholders keep the listeners and validators working before the ride arrives.
        pickupLocation = AppUtils.createEmptyAddress();

        dropoffLocation = AppUtils.createEmptyAddress();

        // The launching intent must carry extras; "RES_NO" and "USER_EMAIL" fill the shared
        // statics.
        RideDetailsFragment.reservationNumber = getActivity().getIntent().getExtras()
                .getString("RES_NO");
        userEmail = getActivity().getIntent().getExtras().getString("USER_EMAIL");

        GetRideDetailsRequest getReq = new GetRideDetailsRequest();
        getReq.setApiKey("YOUR_API_KEY");
        getReq.setSessionToken(sessionToken);
        getReq.setReservationNumber(RideDetailsFragment.reservationNumber);
        apiClient.getRideDetails(getActivity(), rideDetailsCallback, getReq);

        // Rate display option 2 hides the Get Rate button and the rate and charges rows on both
        // sides.
        if (rideManager.getRateDisplayOption() == 2) {
            getRateButton.setVisibility(View.GONE);
            rateViewLayout.setVisibility(View.GONE);
            chargesInfoViewLayout.setVisibility(View.GONE);
            ratesEditLayout.setVisibility(View.GONE);
            chargesInfoEditLayout.setVisibility(View.GONE);
        }

        // The cache's list replaces the empty list from onCreateView(); it is sorted only when
        // loadRideFields() or applyProfile() runs.
        paymentList = rideManager.getPaymentMethods();
        rideSettings = rideManager.getAccount();
        formFields.addAll(rideManager.getProviderRideFields());

        try {
            // The review button shows only with review mode 1 and a non-empty link. Its title
            // falls back to "Review", and any exception is logged.
            if (rideSettings.getReviewSettings().getMode() == 1
                    && rideSettings.getReviewSettings().getLink() != null
                    && !rideSettings.getReviewSettings().getLink().isEmpty()) {
                reviewButton.setVisibility(View.VISIBLE);
                if (rideSettings.getReviewSettings().getButtonTitle() != null
                        && !rideSettings.getReviewSettings().getButtonTitle().isEmpty())
                    reviewButton.setText(rideSettings.getReviewSettings().getButtonTitle());
                else
                    reviewButton.setText("Review");
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        // linked profile data
        if (AppUtils.profileType == 1) {
            // Profile type 1 starts as Self, matching spinner position 0.
            bookerMode = 2;
            bookerOptions = new ArrayList<>();

            int SelfBookingColor = Color.parseColor("#236B8E");
            int NewPassengerColor = Color.parseColor("#8B3A3A");

            // two entries for not linked profiles
            SpannableString ss1 = new SpannableString("Self");
            ss1.setSpan(new ForegroundColorSpan(SelfBookingColor), 0, "Self".length(), 0);

            SpannableString ss2 = new SpannableString("New Passenger");
            ss2.setSpan(new ForegroundColorSpan(NewPassengerColor), 0, "New Passenger".length(), 0);

            bookerOptions.add(ss1);

            bookerOptions.add(ss2);

            // one entry per linked profile
            final int recentDefaultIndex;
            if (AppUtils.linkedProfiles != null && AppUtils.linkedProfiles.size() > 0) {
                int RecentLocationBookersColor = getResources().getColor(R.color.black);
                int lastIndex = 0;

                // Linked profiles are added in linkedProfiles order, so adapter position i + 2 is
                // linkedProfiles index i.
                for (int i = 0; i < AppUtils.linkedProfiles.size(); i++) {
                    String item = AppUtils.linkedProfiles.get(i).getFirstName() + " " + AppUtils.linkedProfiles.get(i).getLastName();

                    SpannableString ss3 = new SpannableString(item);
                    ss3.setSpan(new ForegroundColorSpan(RecentLocationBookersColor), 0, item.length(), 0);
                    bookerOptions.add(ss3);
                    lastIndex = i;
                }
                // With 3 profiles recentDefaultIndex is 2, so getView() recolours positions 3 and
                // 4; with none it is 0 and recolours positions 1 and 2.
                recentDefaultIndex = lastIndex;
            } else {
                recentDefaultIndex = 0;
            }

            bookerAdapter = new ArrayAdapter<SpannableString>(getActivity(), android.R.layout.simple_list_item_1, bookerOptions) {
                @Override
                public View getView(int position, View paramView, ViewGroup paramViewGroup) {
                    View v = super.getView(position, paramView, paramViewGroup);

                    TextView tx = (TextView) v.findViewById(android.R.id.text1);

                    // These use the same colours as the Self and New Passenger spans; position 0
                    // is drawn black.
                    if (position == recentDefaultIndex + 1) {
                        tx.setTextColor(Color.parseColor("#236B8E"));
                    }
                    if (position == recentDefaultIndex + 2) {
                        tx.setTextColor(Color.parseColor("#8B3A3A"));
                    }
                    if (position == 0) {
                        tx.setTextColor(Color.BLACK);
                    }

                    return v;
                }
            };

            // Setting the adapter and listener lets the first selection event reach
            // bookerSelectListener, which clears firstLoad.
            bookerProfileSpinner.setAdapter(bookerAdapter);
            bookerProfileSpinner.setOnItemSelectedListener(bookerSelectListener);
        }
    }

    protected void setDropoffText(String text) {
        if (viewOnly)
            dropoffLocationView.setText(text);
        else {
            dropoffLocationEdit.setText(text);
            // Same rate rule as setPickupText(), but the flag is set afterwards, so the first
            // dropoff fill never requests a rate.
            if (!pickupLocationEdit.getText().toString().replace(getString(R.string.blank), "").isEmpty() && pendingAddressFlag)
                requestRateEstimate();
            pendingAddressFlag = true;
        }
    }

    public String maskCardNumber(String cardNumber) {

        try {
            // Keeps the last four characters, so "123456789012" gives " ***9012". A shorter value
            // throws inside substring() and a null throws too; both are logged and the input is
            // returned unchanged.
            String disclaimer = " ***";
            String cardEnding = cardNumber.substring(cardNumber.length() - 4);
            cardNumber = disclaimer + cardEnding;
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        return cardNumber;
    }

    @Override
    public String toString() {
        // Fixed name used wherever the fragment is printed.
        return "RideDetailsFragment";
    }
}
