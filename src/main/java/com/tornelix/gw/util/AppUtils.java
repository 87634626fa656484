/*
 * Static helpers shared by the app's screens. They cover text formatting for addresses, names and
 * labels; prebuilt dialogs and toasts; keyboard control; loading airline and airport lists from
 * raw XML; blocking HTTP calls to the Google Geocoding and Places Autocomplete services; and
 * payment-card checks. geocodeLocation fetches through fetchGeocodeJson and turns the first result
 * into an Address, while validateCardNumber checks length, then prefix, then passesLuhnCheck,
 * using the same 0-5 card numbering as getCardType and cardTypeName. Most failures are caught and
 * passed to logError, which reports to Crashlytics only while debugLogging is true, so errors
 * usually show up as empty or null results. Mutable static fields carry state between calls:
 * showToast reuses its last toast for a repeated message, and fetchPlacePredictions reads
 * lastKnownLocation and the key from AppConstants.
 */
package com.tornelix.gw.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tornelix.companycar.R;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.AppSettings;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.EmptyRideInfo;
import com.tornelix.gw.model.Favorite;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.entity.Airport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppUtils {
	/**
	 * Message of the toast built most recently; showToast compares the next message against it to
	 * decide whether the cached toast can simply be shown again.
	 */
	private static String lastToastMessage;
	/**
	 * Last toast built by showToast; re-shown unchanged when the same non-null message repeats,
	 * replaced for any other message.
	 */
	public static Toast toast;
	public static List<Airport> airports = new ArrayList<Airport>();
	public static List<Airport> allAirports = new ArrayList<Airport>();
	/**
	 * When non-null, fetchPlacePredictions adds it as the location parameter of the autocomplete
	 * request; it starts out null.
	 */
	static Location lastKnownLocation = null;
	public static int userVerificationOption = 0;
	public static boolean loggedInAsGuest = false;
	public static boolean termsAccepted = false;
	public static boolean networkChecked = false;

	public static String bookerId = "";
	public static ArrayList<EmptyRideInfo> linkedProfiles = new ArrayList<EmptyRideInfo>();
	public static int profileType = 0;
	public static PaymentMethod2 currentCard = new PaymentMethod2();
	public static String packageName;
	public static EmptyRideInfo selectedLinkedProfile;
	public static AppSettings settings;
	public static ArrayList<PaymentMethod2> cards;
	
	/**
	 * Configuration of PlacesAPI.
	 */
	private static String placesApiKey = "YOUR_PLACES_API_KEY";
	/**
	 * Path appended to AppConstants.GOOGLE_API_BASE by fetchPlacePredictions; the placesApiKey
	 * field above is overwritten by AppConstants.apiKey whenever that is set.
	 */
	private static final String PLACES_AUTOCOMPLETE_URL = "/maps/api/place/autocomplete/json";
	
	/**
	 * Gates logError: while false, exceptions handed to logError are dropped without being
	 * reported.
	 */
	public static boolean debugLogging = false;
	
	/**
	 * Shows and returns an untitled dialog with the two listeners attached to its switch and
	 * keep-as-address buttons; these plain view buttons do not close the dialog themselves, so a
	 * listener that should close it needs the returned reference.
	 */
	public static Dialog createAirportNearbyDialog(Context context, String message, android.view.View.OnClickListener switchFrom, android.view.View.OnClickListener keepAsAddress)
	{
		Dialog airportDialog = new Dialog(context);
		airportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		airportDialog.setContentView(R.layout.dialog_airport_nearby);
		 WindowManager.LayoutParams wmlp = airportDialog.getWindow().getAttributes();

		 // The dialog is pinned to the bottom edge and centred horizontally; x and y of 0 leave no
		 // offset from that anchor.
		 wmlp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		 wmlp.x = 0;   //x position
		 wmlp.y = 0;   //y position
		 Button btnSwitch = (Button)airportDialog.findViewById(R.id.dialog_btn_switchToAirport);
		 Button btnKeepAsAddress = (Button)airportDialog.findViewById(R.id.dialog_btn_keepAsAddress);
		 btnSwitch.setOnClickListener(switchFrom);
		 btnKeepAsAddress.setOnClickListener(keepAsAddress);
		 
		 
		 
		 TextView txtMessage = (TextView)airportDialog.findViewById(R.id.dialog_airport_msg);
		 txtMessage.setText(message);
		 airportDialog.show();
		 return airportDialog;
	}
	
	
	/**
	 * Scans the whole list and keeps the name of the last entry whose id matches, so with
	 * duplicate ids the later entry wins; returns "" when nothing matches or the list is empty.
	 */
	public static String findNameById(ArrayList<Favorite> list, int id) {
		String name="";
		for (Favorite f : list) {
			name = f.getId() == id ? f.getName() : name;
		}
		return name;
	}

	/**
	 * Returns the id of the last entry whose name equals val, or 0 when none does; the loop never
	 * stops early.
	 */
	public static int findIdByName(ArrayList<Favorite> list, String val) {
		int id=0;
		for (Favorite f : list) {
			id = f.getName().equals(val) ? f.getId() : id;
		}
		return id;
	}

	/**
	 * Returns the name of the first vehicle type whose id equals key, or "" when none matches.
	 */
	public static String findValueByKey(ArrayList<VehicleType> list, String key) {
		for (VehicleType v: list) {
			if (v.getId().equals(key)) {
				//we found our vehicle value, exit out now.
				return v.getName();
			}
		}
		return "";
	}

	/**
	 * Reverse of findValueByKey: takes a name and returns the id of the first match, or "" when
	 * absent.
	 */
	public static String findKeyByValue(ArrayList<VehicleType> list, String value) {
		for (VehicleType v: list) {
			if (v.getName().equals(value)) {
				//we found our vehicle key, exit out now.
				return v.getId();
			}
		}
		return "";
	}

	/**
	 * Creates a clean, "empty" address object.
	 */
	public static Location2 createEmptyAddress() {
		// Every string field is set to "" rather than left null, and the address type to -1, so
		// callers can compare and join fields without null checks.
		Location2 address = new Location2();
		address.setCountryCode("");
		address.setAddressType(-1);
		address.setState("");
		address.setLandmarkName("");
		address.setAddressLine("");
		address.setCity("");
		address.setStreet("");
		address.setAirlineName("");
		address.setPostalCode("");
		address.setFlightNumber("");
		address.setTerminal("");
		address.setGate("");
		address.setDescription("");
		address.setPlaceId("");
		address.setTimeZone("");
		address.setLatitude("");
		address.setLongitude("");
		address.setAirportCode("");
		address.setAirlineCode("");
		address.setBuildingNumber("");
		return address;
	}

	/**
	 * Joins the non-empty parts as "lineOne, city state, zip, country lineTwo", dropping each
	 * separator when all earlier parts are empty; nulls count as empty. Example: ("1 Main St",
	 * "Springfield", "IL", "62701", "US", "Suite 5") gives "1 Main St, Springfield IL, 62701, US
	 * Suite 5", while ("", "", "IL", "62701", null, "Suite 5") gives "IL, 62701 Suite 5".
	 */
	public static String formatAddress(String lineOne, String city,
			String state, String zip, String country, String lineTwo) {

		String formatted = "";
		// Nulls are replaced first so that none of the equals calls below can throw.
		lineOne = lineOne == null ? "" : lineOne;
		city = city == null ? "" : city;
		state = state == null ? "" : state;
		zip = zip == null ? "" : zip;
		country = country == null ? "" : country;
		lineTwo = lineTwo == null ? "" : lineTwo;
		formatted = formatted.concat(!lineOne.equals("") ? lineOne : "");
		formatted = formatted.concat(!city.equals("") ? (!lineOne.equals("") ? ", " : "") + city : "");
		formatted = formatted.concat(!state.equals("") ? ((lineOne.equals("") && city.equals("")) ? "" : " " ) + state: "");
		formatted = formatted.concat(!zip.equals("") ? ((lineOne.equals("") && city.equals("") && state.equals("")) ? "" : ", " )+ zip: "");
		formatted = formatted.concat(!country.equals("") ? ((lineOne.equals("") && city.equals("") && state.equals("") && zip.equals("")) ? "" : ", " )+ country: "");
		formatted = (lineTwo != "") ? formatted + ((lineOne.equals("") && city.equals("") && state.equals("") && zip.equals("") && country.equals("")) ? "" : " ") + lineTwo : formatted;
		
		return formatted;
	}

	/**
	 * Builds "payMethod, (label)", where either part may be null or empty. Example: ("Home",
	 * "Visa") gives "Visa, (Home)", label "Home" with a null payMethod gives "(Home)", and two
	 * empty parts give "". A payMethod made only of spaces is kept but gets no comma after it,
	 * because of the trim check.
	 */
	public static String formatLabel(String label, String payMethod) {
		String txt = "";
		txt = (payMethod == null || payMethod.equals("")) ? txt : txt + payMethod;
		txt = (label == null || label.equals("")) ? txt : ((txt.trim().length() > 0) ? txt + ", "  :  txt) + "(" + label + ")";
		
		return txt;
	}

	/**
	 * Puts the first name outside and the middle and last names in brackets. Example: ("John",
	 * "Q", "Doe") gives "John (Q, Doe)", ("John", null, "Doe") gives "John (Doe)", and ("John",
	 * null, null) gives "John". A null first name leaves a leading space, as in " (Q, Doe)".
	 */
	public static String formatFullName(String firstName, String middleName, String lastName) {
		String name = "";
		name = firstName != null ? name + firstName : name;
		name = (name + ((middleName == null && lastName == null ? "" : " ("))) + ((middleName!= null) ? middleName : "");
		name = lastName != null ? name + ((middleName == null) ? "" : ", ") +lastName : name;
		name = name + ((middleName == null && lastName == null ? "" : ")"));
		return name;
	}

	/**
	 * Appends the value in brackets after the label. Example: ("Terminal", "B") gives "Terminal
	 * (B)", a null label gives "(B)", and a null value leaves just the label.
	 */
	public static String formatNameWithDetail(String label, String value) {
		String name = "";
		name = label != null ? name + label : name;
		name = (value != null) ? name + ((label == null) ? "" : " ") + ("(" + value + ")") : name;
		return name;
	}

	/**
	 * Collects the location permissions that are still missing.
	 * @return true when nothing is missing
	 */
	public static boolean checkLocationPermission(final Context context, ArrayList<String> permissionsNeeded) {
		// Cleared first so the list reflects only this call. Only fine location is checked, and it
		// is added when denied.
		permissionsNeeded.clear();
		int hasFineLocationPermission = ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (hasFineLocationPermission == PackageManager.PERMISSION_DENIED)
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

		// True exactly when nothing was added above.
		return (permissionsNeeded.size() <= 0);
	}

	public static String getDeviceUuid(Context context) {
		// The first call copies Settings.Secure.ANDROID_ID into PREFS_FILE under UUID, and later
		// calls return that stored copy; commit writes synchronously, so the value is on disk
		// before the method returns.
		final SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		String deviceUUID = prefs.getString("UUID", null);
		if (deviceUUID == null) {
			deviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			prefs.edit().putString("UUID", deviceUUID).commit();
		}
		return deviceUUID;
	}
	
	/**
	 * The session token stored at sign-in under PREFS_FILE/SESSION_TOKEN, or "" when there is
	 * none.
	 */
	public static String getSessionToken(Context context) {
		return context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");
	}

	/**
	 * True when the provider lets the map centre be looked up as an address after a pan
	 * (AddressGeocodeOption 1); otherwise the map returns to its last position.
	 */
	public static boolean isLocationPickingEnabled(Context context) {
		return RideCache.getInstance(context).getAccount().getAddressGeocodeOption() == 1;
	}
	
	public static void setActionBarColor(Context context, ActionBar actionBar)
	{
		// Any failure, including a null actionBar, is caught and passed to logError, and the bar
		// keeps its previous background.
		try {
			ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.actionbar_background_color));
			actionBar.setBackgroundDrawable(colorDrawable);
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}
	}

	/**
	 * Shows a customized toast message with a given message.
	 * 
	 * @param ctxt Our activity context
	 * @param msg Message to display
	 */
	public static void showToast(Context ctxt, String msg) {
		// A repeat of the last message re-shows the cached toast instead of inflating a new view.
		// A null message never matches here, so it always builds a fresh toast.
		if (msg != null && msg.equals(lastToastMessage))
		{
			toast.show();
		}
		else
		{
			// Recorded before the toast is built, so the next call with the same text takes the
			// branch above.
			lastToastMessage = msg;
			LayoutInflater inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// the layout's root view is the message text view
			TextView text = (TextView) inflater.inflate(R.layout.custom_toast_notif, null);

			// set a message
			text.setText(msg);

			// makeText supplies the duration and gravity target; setView then replaces its default
			// view with the inflated custom one.
			toast = Toast.makeText(ctxt, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setView(text);
			toast.show();
		}
	}

	/**
	 * Shows an OK/Cancel dialog with the given message.
	 * @param ctxt Activity context
	 * @param msg Message to be displayed
	 * @param evntList OK button onclick listener
	 * @param evntListNo Cancel button onclick listener
	 */
	public static void showConfirmDialog(Context ctxt, String msg, DialogInterface.OnClickListener evntList, DialogInterface.OnClickListener evntListNo) {
		String yesLabel = ctxt.getString(R.string.dialog_ok);
		String noLabel = ctxt.getString(R.string.dialog_cancel);
		Spannable spanned_yesLabel = SpannableString.valueOf("" + yesLabel);
		Spannable spanned_noLabel = SpannableString.valueOf("" + noLabel);
		// Each span covers the whole label, so both button captions appear bold.
		spanned_yesLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, yesLabel.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanned_noLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, noLabel.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
		builder.setMessage(msg)
		.setPositiveButton(spanned_yesLabel, evntList)
		.setNegativeButton(spanned_noLabel, evntListNo);
		AlertDialog alert = builder.create();
		alert.show();
		// An AlertDialog creates its buttons and message view only once it is shown, so getButton
		// and findViewById must come after show(); called earlier, they return null.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.text_size_larger));
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.text_size_larger));
		// android.R.id.message is the framework's message TextView inside the AlertDialog; it is
		// centred and resized here.
		TextView alertMsg = (TextView)alert.findViewById(android.R.id.message);
		alertMsg.setGravity(Gravity.CENTER);
		alertMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.default_text_size));
	}

	/**
	 * Shows add favorite dialog with given parameters.
	 * @param ctxt Activity context
	 * @param msg Message to be displayed
	 * @param evntList Yes button onclick listener
	 * @param evntListNo No button onclick listener
	 */
	public static void showAddFavoriteDialog(Context ctxt, String msg, DialogInterface.OnClickListener evntList, DialogInterface.OnClickListener evntListNo) {
		String yesLabel = ctxt.getString(R.string.dialog_ok);
		// The negative button carries the add-favourite label, so evntListNo is the listener that
		// runs when that option is picked.
		String noLabel = ctxt.getString(R.string.add_fav_locations);
		Spannable spanned_yesLabel = SpannableString.valueOf("" + yesLabel);
		Spannable spanned_noLabel = SpannableString.valueOf("" + noLabel);
		spanned_yesLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, yesLabel.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanned_noLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, noLabel.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
		builder.setMessage(msg)
		.setPositiveButton(spanned_yesLabel, evntList)
		.setNegativeButton(spanned_noLabel, evntListNo);
		AlertDialog alert = builder.create();
		alert.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.text_size_larger));
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.text_size_larger));
	}

	/**
	 * Shows a generic message dialog with given eventlistener.
	 * @param ctxt Our activity context
	 * @param title Title of our dialog
	 * @param msg Message body of our dialog
	 * @param evntList Event listener which reacts to user selecting the button.
	 */
	public static void showMessageDialog(Context ctxt, String title, String msg, DialogInterface.OnClickListener evntList) {
		String yesLabel = ctxt.getString(R.string.dialog_ok);
		Spannable spanned_yesLabel = SpannableString.valueOf("" + yesLabel);
		spanned_yesLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, yesLabel.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Built empty and configured directly, not through the builder, so the title view and
		// single button are set on the dialog itself.
		AlertDialog alert = new AlertDialog.Builder(ctxt).create();

		// A custom TextView replaces the standard title so it can be centred, bold and black.
		TextView ctitle = new TextView(ctxt);
		ctitle.setText(title);
		ctitle.setPadding(10, 10, 10, 10);
		ctitle.setGravity(Gravity.CENTER);
		ctitle.setTextColor(Color.BLACK);
		ctitle.setTypeface(null, Typeface.BOLD);
		ctitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));

		alert.setCustomTitle(ctitle);
		alert.setMessage(msg);
		// Back presses and outside taps do not dismiss it; only the button closes it.
		alert.setCancelable(false);
		// This two-argument setButton fills the positive slot, which is why BUTTON_POSITIVE is
		// fetched below; with a null listener the button still closes the dialog.
		alert.setButton(spanned_yesLabel, evntList);
		alert.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.text_size_larger));
		TextView alertMsg = (TextView)alert.findViewById(android.R.id.message);
		alertMsg.setGravity(Gravity.CENTER);
		alertMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctxt.getResources().getDimension(R.dimen.default_text_size));
	}

	/**
	 * Makes every view of the given tree except text fields hide the keyboard when touched.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static void setupHideKeyboardOnTouch(View view, final Activity activity) {
		// Text fields are skipped, so tapping one keeps the keyboard up for typing.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboardQuietly(activity);
					// Returning false leaves the touch unconsumed, so the view's own click and
					// scroll handling still runs.
					return false;
				}
			});
		}
		// Recursion covers the whole subtree as it is now; views added later are not covered
		// unless this is called again.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setupHideKeyboardOnTouch(((ViewGroup) view).getChildAt(i), activity);
			}
		}
	}

	public static ArrayList<Airline> loadAirlines(Context ctxt) {
		// Parses the raw airlines XML and turns each dict element into an Airline from its first
		// two string children, read as code and then name; a string element without text yields
		// "". Each dict must hold at least two string elements. SAX, configuration and I/O
		// failures are logged and leave the list empty.
		ArrayList<Airline> list = new ArrayList<Airline>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(ctxt.getResources().openRawResource(R.raw.airlines));
			Element element = doc.getDocumentElement();
			// getElementsByTagName searches all descendants, so dict elements at any depth are
			// read.
			NodeList nl = element.getElementsByTagName("dict");
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element)nl.item(i);

				Node _code = el.getElementsByTagName("string").item(0);
				String code = "";
				if (_code.getFirstChild() != null) {
					code = _code.getFirstChild().getNodeValue();
				}
				Node _name = el.getElementsByTagName("string").item(1);
				String name = "";
				if (_name.getFirstChild() != null) {
					name = _name.getFirstChild().getNodeValue();	
				}

				list.add(new Airline(code, name));
			}
		} catch (SAXException e) {
			logError(e);
		} catch (ParserConfigurationException e) {
			logError(e);
		} catch (IOException e) {
			logError(e);
		}

		return list;
	}

	public static ArrayList<Airport> loadAirports(Context ctxt) {
		// Follows the same layout as loadAirlines with more fields. In each dict, string children
		// 0 to 6 are code, name, country, city, state, time zone and ICAO code, and real children
		// 0 and 1 are latitude and longitude. All seven strings and both reals must be present,
		// since their nodes are used without null checks.
		ArrayList<Airport> list = new ArrayList<Airport>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(ctxt.getResources().openRawResource(R.raw.airports));
			Element element = doc.getDocumentElement();
			NodeList nl = element.getElementsByTagName("dict");
			for (int i = 0; i < nl.getLength(); i++) {
				// A fresh Coordinate for each entry; a real element without text leaves that axis
				// unset.
				Coordinate coord = new Coordinate();
				Element el = (Element)nl.item(i);
				Node _code = el.getElementsByTagName("string").item(0);
				String code = "";
				if (_code.getFirstChild() != null) {
					code = _code.getFirstChild().getNodeValue();
				}
				Node _lat = el.getElementsByTagName("real").item(0);
				if (_lat.getFirstChild() != null) {
					// Double.parseDouble throws NumberFormatException on malformed text, which
					// none of the catches below handle.
					coord.setLatitude(Double.parseDouble(_lat.getFirstChild().getNodeValue()));
				}
				Node _lon = el.getElementsByTagName("real").item(1);
				if (_lon.getFirstChild() != null) {
					coord.setLongitude(Double.parseDouble(_lon.getFirstChild().getNodeValue()));
				}
				Node _name = el.getElementsByTagName("string").item(1);
				String name = "";
				if (_name.getFirstChild() != null) {
					name = _name.getFirstChild().getNodeValue();
				}
				Node _country = el.getElementsByTagName("string").item(2);
				String country = "";
				if (_country.getFirstChild() != null) {
					country = _country.getFirstChild().getNodeValue();
				}
				Node _city = el.getElementsByTagName("string").item(3);
				String city = "";
				if (_city.getFirstChild() != null) {
					city = _city.getFirstChild().getNodeValue();
				}

				Node _state = el.getElementsByTagName("string").item(4);
				String state = "";
				if (_state.getFirstChild() != null) {
					state = _state.getFirstChild().getNodeValue();
				}

				Node _timezone = el.getElementsByTagName("string").item(5);
				String timezone = "";
				if (_timezone.getFirstChild() != null) {
					timezone = _timezone.getFirstChild().getNodeValue();
				}

				Node _icao = el.getElementsByTagName("string").item(6);
				String icao = "";
				if (_icao.getFirstChild() != null) {
					icao = _icao.getFirstChild().getNodeValue();
				}

				list.add(new Airport(code, name, country, city, state, timezone, icao, coord));
			}
		} catch (SAXException e) {
			logError(e);
		} catch (ParserConfigurationException e) {
			logError(e);
		} catch (IOException e) {
			logError(e);
		}

		return list;
	}

	/**
	 * Handles Geocoding with the given mode and data.
	 * @param lat Latitude coordinates
	 * @param lng Longitude coordinates
	 * @param address String address to encode, matching JSON pattern.
	 * @param lookupMode LookupMode of 0 uses coordinates
     *                                      LookupMode 1 uses String address
	 * @return A list holding the found address, empty when the lookup failed
	 */
	public static List<Address> geocodeLocation(double lat, double lng, String address, int lookupMode) {
		// Mode 0 sends the coordinates as "lat,lng", so 41.88 and -87.63 become "41.88,-87.63";
		// any other mode sends address as given, and lat and lng are then not part of the query.
		JSONObject _loc = fetchGeocodeJson((lookupMode==0) ? (""+lat+","+lng) : address,lookupMode);
		Coordinate coord = new Coordinate();
		List<Address> addressList = new ArrayList<Address>();
		// A single Address built from the first result only; it is added to the list only when the
		// status is OK, so any other status returns an empty list.
		Address addresss = new Address(Locale.US);
		try {
			String _postalCode = "";
			String _subThroughfare="";
			String _area="";
			String _suburb="";
			String _state = "";
			String _country = "";
			// A failed fetch yields an empty JSONObject, so getString throws here and the catch
			// below returns the empty list.
			String _status = _loc.getString("status");
			if (_status.equalsIgnoreCase("OK")) {
				JSONArray _results = _loc.getJSONArray("results");
				JSONArray _array_components = 
						_results.getJSONObject(0).getJSONArray("address_components");
				// Each component is classified by the first entry of its types array only; when
				// several components map to the same field, the later one in the array wins.
				for (int i = 0; i < _array_components.length(); i++) {
					if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("street_number")==0) {
						_subThroughfare = ((JSONObject)_array_components.get(i)).getString("short_name");
					}
					if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("route")==0) {
						_area = ((JSONObject)_array_components.get(i)).getString("long_name");
					}
					// Neighbourhood, locality and first-level sublocality all feed the Address
					// locality, so whichever of them comes last in the array is kept.
					if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("neighborhood")==0) {
						_suburb = ((JSONObject)_array_components.get(i)).getString("long_name");
					}   else if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("locality")==0) {
						_suburb = ((JSONObject)_array_components.get(i)).getString("long_name");
					}  else if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("sublocality_level_1")==0) {
						_suburb = ((JSONObject)_array_components.get(i)).getString("long_name");
					}
					if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("administrative_area_level_1")==0) {
						_state = ((JSONObject)_array_components.get(i)).getString("short_name");
					}
					if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("country")==0) {
						_country = ((JSONObject)_array_components.get(i)).getString("short_name");
					}
					if (((JSONArray)((JSONObject)_array_components.get(i)).get("types")).getString(0).compareTo("postal_code")==0) {
						_postalCode = ((JSONObject)_array_components.get(i)).getString("short_name");
					}
				}
				// Coordinate lookups keep the caller's values. Address lookups take the point from
				// geometry.location of the first result, and a missing geometry is logged and
				// leaves the coordinate unset.
				if (lookupMode == 0) {
					try {
						coord.setLatitude(lat);
						coord.setLongitude(lng);
					} catch (Exception e) {
						logError(e);
					}
				} else {
					try {
						JSONObject _geometry = _results.getJSONObject(0).getJSONObject("geometry");
						JSONObject _loc_coord = _geometry.getJSONObject("location");
						coord.setLongitude(_loc_coord.getDouble("lng"));
						coord.setLatitude(_loc_coord.getDouble("lat"));
					}   catch (JSONException e) {
						logError(e);
					}
				}
				addresss.setAdminArea(_state);
				addresss.setCountryCode(_country);
				addresss.setLocality(_suburb);
				addresss.setPostalCode(_postalCode);
				addresss.setSubThoroughfare(_subThroughfare);
				addresss.setThoroughfare(_area);
				addresss.setLatitude(coord.getLatitude());
				addresss.setLongitude(coord.getLongitude());
				addressList.add(addresss);
			}
		} catch (JSONException e) {
			logError(e);
		}
		return addressList;
	}

	/**
	 * Performs a blocking HTTP GET against the Geocoding endpoint under
	 * AppConstants.GOOGLE_API_BASE and parses the body. On any network or parse failure it returns
	 * an empty JSONObject rather than null, which geocodeLocation depends on. Android refuses
	 * network calls on the main thread, so callers must run this in the background.
	 */
	protected static JSONObject fetchGeocodeJson(String params, int lookupMode) {
		String encodedParams = params;
		try {
			// Encoding turns "41.88,-87.63" into "41.88%2C-87.63"; if UTF-8 were unsupported, the
			// raw text would be sent.
			encodedParams = URLEncoder.encode(params, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logError(e);
		}
		// Mode 0 looks up coordinates, any other mode an address
		String url = (lookupMode==0) ? AppConstants.GOOGLE_API_BASE + "/maps/api/geocode/json?latlng="+encodedParams : AppConstants.GOOGLE_API_BASE + "/maps/api/geocode/json?address="+encodedParams;
		URL jsonLocation = null;
		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			jsonLocation = new URL(url);
			conn = (HttpURLConnection) jsonLocation.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			int read;
			// Reads one char at a time through a UTF-8 reader, so multi-byte characters arrive
			// already decoded.
			while ((read = in.read()) != -1) {
				jsonResults.append( (char) read);
			}
			in.close();
		} catch (Exception e) {
			logError(e);
		} finally {
			// The connection is released whether or not the read succeeded.
			if (conn != null) {
				conn.disconnect();
			}
		}

		JSONObject jsonObj = new JSONObject();

		try {
			// After a failed request the buffer is empty, so parsing throws and the empty object
			// created above is returned.
			jsonObj = new JSONObject(jsonResults.toString());
		} catch (JSONException e) {
			logError(e);
		}
		return jsonObj;
	}

	public static void callContact(final Activity activity, final String company, String phone) {
		// Asks for confirmation and then dials with ACTION_CALL; an empty phone falls back to the
		// reservations number held by RideCache.
		RideCache rideCache = RideCache.getInstance(activity);
		phone = phone.isEmpty() ? rideCache.getReservationsPhoneNumber() : phone;	
		// Final copy of the resolved number so the anonymous listener can read it.
		final String number = phone;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					try {
						// ACTION_CALL places the call directly and needs the CALL_PHONE
						// permission; without it a SecurityException is raised, logged and
						// explained to the user in a message dialog.
						activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
					} catch (SecurityException e) {
						AppUtils.logError(e);
						showMessageDialog(activity, "Permissions Error", "Please go to Settings to review and accept the required permissions in order to call " + company + ".", null);
					}
					break;

				// "No" only lets the dialog close.
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Contact Us")
		.setMessage("Do you want to call "+company+" at " + phone + "?")
		.setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", dialogClickListener)
		.show();
	}


	public static boolean checkPlayServices(Activity activity) {

		// Returns true only when Play services report SUCCESS. For errors the user can resolve, it
		// also shows the platform's resolution dialog; for any other error it just returns false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 
						9000).show();
			} 
			return false;
		}
		return true;
	}

	public static void hideKeyboard( Activity activity ) {
		// A null activity is ignored; the focused view's window token tells the input method which
		// window's keyboard to hide.
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			//Find the currently focused view, so we can grab the correct window token from it.
			View view = activity.getCurrentFocus();
			//Only hide when a view currently has focus
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public static void toggleKeyboard( Activity activity ) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput shows the keyboard when hidden, with SHOW_FORCED, and otherwise
			// hides it only if it was shown implicitly.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	public static void hideKeyboardQuietly( Activity activity ) {
		// Has no null checks, unlike hideKeyboard: a null activity or no focused view throws, and
		// the empty catch turns that into a silent no-op. setupHideKeyboardOnTouch calls this on
		// every touch.
		try {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			//Find the currently focused view, so we can grab the correct window token from it.
			View view = activity.getCurrentFocus();
			imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
		} catch (Exception e) {

		}
	}

	public static ProgressDialog showProgressDialog(Context context)
	{
		// Shown at once and not cancelable by the user, so the caller must keep the returned
		// dialog and dismiss it when the work ends.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(context.getString(R.string.please_wait));
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static boolean isNotEmpty(CharSequence str) {
		return !isEmpty(str);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// A network that is still connecting counts as available; no active network returns false.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * @return true when neither the GPS nor the network location provider is enabled
	 */
	public static boolean isLocationDisabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static String getAppVersion(Context ctxt) {
		// The fallback "1.2" is returned only when the package manager cannot find this app's own
		// package.
		String version = "1.2";
		PackageManager manager = ctxt.getPackageManager();
		try {
			version = manager.getPackageInfo(
					ctxt.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default version
		}
		return version;
	}

	public static String cardTypeName(int cardType) {
		// Inverse of getCardType's numbering: 0 and any number outside 1 to 5 give "".
		String type = "";
		switch (cardType) {
		//0 - Unknown
		//1 - American Express
		//2 - MasterCard
		//3 - Visa
		//4 - Diners Club
		//5 - Discover
		case 0:
			type = "";
			break;
		case 1:
			type = "AmericanExpress";
			break;
		case 2:
			type = "MasterCard";
			break;
		case 3:
			type = "Visa";
			break;
		case 4:
			type = "Diners";
			break;
		case 5:
			type = "Discover";
			break;
		}
		return type;
	}

	public static PaymentMethod2 createEmptyCard() {
		// Zeros and empty strings instead of nulls, with card type 0, the value getCardType uses
		// for an unknown type.
		PaymentMethod2 card = new PaymentMethod2();
		card.setExpiryMonth(0);
		card.setExpiryYear(0);
		card.setCardNumber("");
		card.setHolderName("");
		card.setCardType(0);
		card.setPostalCode("");
		card.setDefault(false);
		card.setPaymentMethodId(0);
		card.setAccountId(0);
		card.setSecurityCode("");
		return card;
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null or empty text is rejected before matching; matches() requires the whole text to fit
		// Patterns.EMAIL_ADDRESS, so surrounding spaces fail.
		if (android.text.TextUtils.isEmpty(target)) {
			return false;
		} else {
			Pattern email = Patterns.EMAIL_ADDRESS;
			return email.matcher(target).matches();
		}
	}

	public static boolean isBlank(String string) {
		// Only the space character is removed, so "   " counts as blank but a tab does not; a null
		// string throws.
		String regex = " ";
		String newString = string.replace(regex, "");
		return newString.length() == 0;
	}

	/**
	 * Maps the code from PaymentHelper onto the same 0-5 numbering; anything unrecognised stays 0.
	 */
	public static int getCardType(String cardType) {
		//0 - Unknown
		//1 - American Express
		//2 - MasterCard
		//3 - Visa
		//4 - Diners Club
		//5 - Discover
		int type = 0;
		// The cases copy codes 1 to 5 unchanged into type.
		switch (PaymentHelper.CardCodes.getCode(cardType)) {
		case 1: {
			//American Express
			type = 1;
			break;
		}
		case 2: {
			//MasterCard
			type = 2;
			break;
		}
		case 3: {
			//Visa
			type = 3;
			break;
		}
		case 4: {
			//Diners Club
			type = 4;
			break;
		}
		case 5: {
			//Discover
			type = 5;
			break;
		}
		}
		return type;
	}
	
	public static HashMap<Boolean, String> validateCardNumber(String cardNumber, int type)
	{
		// For types 1 to 5 the map ends with exactly one entry: true with an empty message when
		// the number passes, or false with the message of the first rule it breaks. Any other
		// type, including 0, returns an empty map. Example: Visa "4111111111111111" has 16 digits,
		// starts with 4 and passes Luhn, giving {true=""}.
		HashMap<Boolean, String> responseMap = new HashMap<Boolean, String>();
		String responseMsg = "";

		switch (type) {
		//0 - Unknown
		//1 - American Express
		//2 - MasterCard
		//3 - Visa
		//4 - Diners Club
		//5 - Discover
		case 1: {
			//American Express
			if (cardNumber.length() != 15) {
				responseMsg = "American Express numbers must be 15 digits long.";
				responseMap.put(false, responseMsg);
			} else if (!((cardNumber.substring(0, 2).equals("34")) || (cardNumber.substring(0, 2).equals("37")))) {
				responseMsg = "American Express numbers must begin with 34 or 37.";
				responseMap.put(false, responseMsg);
			}
			else if (!passesLuhnCheck(cardNumber)) {
				responseMsg = "The American Express number is not valid.";
				responseMap.put(false, responseMsg);
			} else {
				responseMap.put(true, responseMsg);    
			}
			break;
		}
		case 2: {
			//MasterCard
			if (cardNumber.length() != 16) {
				responseMsg = "MasterCard numbers must be 16 digits long.";
				responseMap.put(false, responseMsg);
			} else if (!((cardNumber.substring(0, 1).equals("5")))) {
				responseMsg = "MasterCard numbers must begin with 5.";
				responseMap.put(false, responseMsg);
			} else if (!passesLuhnCheck(cardNumber)) {
				responseMsg = "The MasterCard number is not valid.";
				responseMap.put(false, responseMsg);
			} else {
				responseMap.put(true, responseMsg);    
			}
			break;
		}
		case 3: {
			//Visa
			if (cardNumber.length() != 16 && cardNumber.length() != 13) {
				responseMsg = "Visa numbers must be 13 or 16 digits long.";
				responseMap.put(false, responseMsg);
			} else if (!((cardNumber.substring(0, 1).equals("4")))) {
				responseMsg = "Visa numbers must begin with 4.";
				responseMap.put(false, responseMsg);
			} else if (!passesLuhnCheck(cardNumber)) {
				responseMsg = "The Visa number is not valid.";
				responseMap.put(false, responseMsg);
			} else {
				responseMap.put(true, responseMsg);    
			}
			break;
		}
		case 4: {
			//Diners Club
			if (cardNumber.length() != 14) {
				responseMsg = "Diners Club numbers must be 14 digits long.";
				responseMap.put(false, responseMsg);
			} else if (!((cardNumber.substring(0, 2).equals("30")) || (cardNumber.substring(0, 2).equals("36")) || (cardNumber.substring(0, 2).equals("38")))) {
				responseMsg = "Dienrs Club numbers must begin with 30, 36, or 38.";
				responseMap.put(false, responseMsg);
			} else if (!passesLuhnCheck(cardNumber)) {
				responseMsg = "The Diners Club number is not valid.";
				responseMap.put(false, responseMsg);
			} else {
				responseMap.put(true, responseMsg);    
			}
			break;
		}
		case 5: {
			//Discover
			if (cardNumber.length() != 16) {
				responseMsg = "Discover numbers must be 16 digits long.";
				responseMap.put(false, responseMsg);
			} else if (!((cardNumber.substring(0, 4).equals("6011")))) {
				responseMsg = "Discover numbers must begin with 6011.";
				responseMap.put(false, responseMsg);
			} else if (!passesLuhnCheck(cardNumber)) {
				responseMsg = "The Discover number is not valid.";
				responseMap.put(false, responseMsg);
			} else {
				responseMap.put(true, responseMsg);    
			}
			break;
		}
		}
		return responseMap;
	}

	public static boolean isEmpty(CharSequence str) {
		// Null and zero-length text both count as empty; whitespace does not.
		return str == null || str.length() == 0;
	}
	
	public static void logError(Exception ex)
	{
		// Reports only while debugLogging is true; any exception thrown by the reporter is
		// swallowed, so logging never throws into a caller's catch block.
		try {
			if (debugLogging)
			{
				Crashlytics.logException(ex);
			}
		} catch (Exception e) {
		}
	}
	
	public static ArrayList<JSONObject> fetchPlacePredictions(String input)
	{
		// Blocking HTTP GET to the Places Autocomplete endpoint; returns the prediction objects in
		// server order. It returns null when the URL is malformed or the request fails, and also
		// when the body is not JSON or has no predictions array. A body with an empty predictions
		// array gives an empty list.
		ArrayList<JSONObject> resultList = null;
		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		JSONArray predsJsonArray = new JSONArray();
		if (AppConstants.apiKey != "" && AppConstants.apiKey != null)
		{
			// The static field itself is overwritten, so a configured AppConstants.apiKey applies
			// to this and every later call.
			placesApiKey = AppConstants.apiKey;
		}
		try {
			StringBuilder sb = new StringBuilder(AppConstants.GOOGLE_API_BASE + PLACES_AUTOCOMPLETE_URL);
			sb.append("?sensor=false&radius=5000&key=" + placesApiKey );
			// The location is added only when lastKnownLocation is set; radius is sent on every
			// request.
			if (lastKnownLocation != null)
			{
				sb.append("&location="+lastKnownLocation.getLatitude() +","+lastKnownLocation.getLongitude());
			}
			// The input is URL-encoded as UTF-8 so spaces and symbols survive the query string; a
			// null input throws NullPointerException, which neither catch handles.
			sb.append("&input=" + URLEncoder.encode(input, "utf8"));
			
			URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());
			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			// Reads in 1024-char chunks and appends only the count actually read.
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			logError(e);
			return null;
		} catch (IOException e) {
			logError(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			predsJsonArray = jsonObj.getJSONArray("predictions");
			// Extract the predictions from the results
			resultList = new ArrayList<JSONObject>(predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++) {
				JSONObject result = predsJsonArray.getJSONObject(i);
				resultList.add(result);
			}
		} catch (JSONException e) {
			logError(e);
		}
		return resultList;
	}
	
	/**
	 * Examines the first four characters only and needs at least four, or charAt throws. Returns
	 * false for four equal characters such as "1111", a run rising by one such as "1234", or a run
	 * falling by one such as "4321"; "1357" returns true. Comparisons use char codes, so "abcd"
	 * also counts as sequential.
	 */
	public static boolean isNotSequentialOrRepeated(String code) {
		boolean pattern = true;
		
		// all same number (i.e. 1111)
		// Ascending or continuous
		// descending
		if ((code.charAt(0) == code.charAt(1) && code.charAt(0) == code.charAt(2) && code.charAt(0) == code.charAt(3))
				|| (code.charAt(0) + 1 == code.charAt(1)
				&& code.charAt(1) + 1 == code.charAt(2))
				&& code.charAt(2) + 1 == code.charAt(3)
				|| (code.charAt(3) + 1 == code.charAt(2)
				&& code.charAt(2) + 1 == code.charAt(1)
				&& code.charAt(1) + 1 == code.charAt(0)))
			pattern = false;
		
		return pattern;
	}
	
	public static boolean passesLuhnCheck(String cardNumber) {
		int s1 = 0, s2 = 0;
		// Reversed so that index 0 is the check digit. Even indexes are summed as they are; odd
		// indexes are doubled and reduced by 9 when the double exceeds 9. Example: "59" reverses
		// to "95", 9 goes to s1, 5 doubles to 10 and drops to 1, and the total of 10 passes.
		String reverse = new StringBuffer(cardNumber).reverse().toString();
		for (int i = 0; i < reverse.length(); i++) {
			// Every character must be a digit, or parseInt throws NumberFormatException.
			int digit = Integer.parseInt(reverse.substring(i, i + 1));
			if (i % 2 == 0) {//this is for odd digits, they are 1-indexed in the algorithm
				s1 += digit;
			} else {//add 2 * digit for 0-4, add 2 * digit - 9 for 5-9
				s2 += 2 * digit;
				if (digit >= 5) {
					s2 -= 9;
				}
			}
		}
		return (s1 + s2) % 10 == 0;
	}

}
