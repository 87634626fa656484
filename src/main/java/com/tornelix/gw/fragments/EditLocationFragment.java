/*
 * Lets the user add, edit, clear or delete one saved location, either as a street address or as an
 * airport, while a map activity runs inside a TabHost. Three address modes (current position,
 * tracking the map centre, manual entry) deliver text and components to mapSearchListener. That
 * listener either accepts a complete Location2 or geocodes the text with GeocodeTask, and place
 * suggestions go through PlaceDetailsTask first. A save from the menu checks the labels and
 * duplicate names, may ask whether a nearby airport is meant, and sets saveRequested. Whichever
 * address or airport callback runs next then calls addLocation or updateLocation, and saveCallback
 * closes the activity on success. The callbacks share currentLocation, locationMode, locationType,
 * saveRequested and searchPending, and several of them replace currentLocation outright.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.adapter.PlaceSuggestionAdapter;
import com.tornelix.gw.components.DialogButtonListener;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.DeleteUserLocationRequest;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.UpdateUserLocationRequest;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditLocationFragment extends Fragment {
	private final String fragmentTag = "EditLocation";
	private View rootView = null;
	private RideApiClient locationApi = null;
	/**
	 * Read from shared preferences in onActivityCreated and sent with every add, update and delete
	 * request, both inside the request object and as a call argument.
	 */
	private String sessionToken = "";
	private TabHost tabHost = null;
	/**
	 * Runs MyMapActivity as the content of the single map tab; onResume, onPause, onStop and
	 * onDestroy forward the fragment's lifecycle to it, so the embedded map follows the fragment.
	 */
	private LocalActivityManager localActivityManager = null;
	private MyMapActivity mapActivity = null;
	private Button contactsButton = null;
	private Button deleteButton = null;
	/**
	 * The location being edited and finally sent. The text watcher, the mode switches and the map
	 * callbacks replace the whole object rather than edit it, so read it after those have run
	 * instead of holding on to an old reference.
	 */
	private Location2 currentLocation = null;
	private EditText labelInput = null;
	private EditText airportLabelInput = null;
	private EditText addressNotesInput = null;
	private EditText airportNotesInput = null;
	private AutoCompleteTextView addressInput = null;
	/**
	 * 3000 is current position, 3001 is tracking the map centre and 3002 is manual entry, as
	 * showCurrentTab dispatches them; the click listeners set it only after the matching show
	 * method returns.
	 */
	private int locationMode = 3000;
	private Button currentPosButton = null;
	private Button trackCenterButton = null;
	private Button manualPosButton = null;
	private ImageButton addressTabButton = null;
	private ImageButton airportTabButton = null;
	/**
	 * 0 selects the address tab and 1 the airport tab; setLocationType, the validation branches
	 * and the save paths all test these two values.
	 */
	private int locationType = 0;
	private int inactiveColor = 0;
	private LinearLayout addressLayout = null;
	private LinearLayout airportLayout = null;
	private TextView airportCodeText = null;
	private LinearLayout mapControlsLayout = null;
	/**
	 * Set at the end of submitLocation and cleared when geocoding or airport resolution completes
	 * or fails; while it is true, editorActionListener consumes every editor action from the
	 * address field.
	 */
	private boolean searchPending = false;
	/**
	 * True only while a map callback writes into the address field, so the focus listener runs
	 * showManualTab even when the mode is already manual.
	 */
	private boolean settingText = false;
	/**
	 * Passed unchanged to every moveCameraTo and moveToAirport call.
	 */
	private int markerColor = 5001;
	/**
	 * Taken from the intent extra "is_new_location", defaulting to true; it picks addLocation or
	 * updateLocation, and on delete a new location just closes the screen.
	 */
	private boolean isNewLocation = true;
	/**
	 * True for the Home and Work labels, which are cleared instead of deleted; it picks the
	 * confirmation message.
	 */
	private boolean isDefaultLabel = false;
	/**
	 * The first text change after creation only clears this flag and keeps currentLocation; each
	 * later change resets currentLocation to an empty address. showManualTab toggles the keyboard
	 * only once the flag is cleared.
	 */
	private boolean addressUntouched = true;
	/**
	 * The label the location had when the screen opened. updateLocation sends it as the original
	 * label, the duplicate checks let the user keep it, and Home and Work get special handling.
	 */
	private String locationLabel = "";
	private AlertDialog confirmDialog = null;
	private boolean panelVisible = true;
	private LinearLayout addressPanel = null;
	/**
	 * Marks a save in progress. The address and airport callbacks check it once resolution
	 * finishes and then submit. It is cleared after submission, on a failed geocode and again in
	 * saveCallback.
	 */
	private boolean saveRequested = false;
	private CenterMarkerView primaryMarker = null;
	private CenterMarkerView secondaryMarker = null;
	private Coordinate coordinate = null;
	/**
	 * True once a place suggestion or the intent extras gave a complete address; in manual mode
	 * submitLocation then resolves currentLocation instead of a fresh Location2. highlightMode
	 * clears it for modes 3000 and 3001.
	 */
	private boolean addressResolved = false;
	private Dialog nearAirportDialog = null;
	/**
	 * Set when the user answers No to the near-airport question, so the save it resumes does not
	 * ask again. Cleared by each new save from the menu.
	 */
	private boolean nearAirportDeclined = false;
	/**
	 * Written only as a side effect of a true isNearAirport result. The near-airport dialog text
	 * and nearAirportYesListener read it, so they must follow such a call.
	 */
	private static Airport nearbyAirport = null;
	private LinearLayout tabContainer = null;
	/**
	 * Set by the airport tab button so that the next showAirportTab also opens the airport picker;
	 * showAirportTab clears it straight away, so later calls do not reopen the picker.
	 */
	boolean airportSelected = false;
	/**
	 * Replaced with an empty list in onActivityCreated; suggestionClickListener reads it by the
	 * clicked row's position, so its entries must line up with the adapter's rows.
	 */
	public static ArrayList<JSONObject> predictions = null;

	public EditLocationFragment() {
		super();
	}

	/**
	 * Caches the colour of the inactive tab button; onActivityCreated calls it before
	 * setLocationType, which paints with inactiveColor.
	 */
	private void initSilverColor() {
		inactiveColor = getResources().getColor(R.color.silver);
	}

	/**
	 * Builds a Location for the point and one for each airport in AppUtils.allAirports and
	 * compares straight-line distances. A point 3000 m from an airport gives true, one 3300 m away
	 * gives false. Any exception, such as a null pointCoordinate, gives false, and nearbyAirport
	 * then keeps whatever value it had before.
	 */
	public static boolean isNearAirport(Coordinate pointCoordinate) {
		boolean nearAirport = false;
		try {
			Location coordinateLocation = new Location("");
			coordinateLocation.setLatitude(pointCoordinate.getLatitude());
			coordinateLocation.setLongitude(pointCoordinate.getLongitude());
			for (Airport airport : AppUtils.allAirports) {
				Location airportLocation = new Location("");
				airportLocation.setLatitude(airport.getCoordinate().getLatitude());
				airportLocation.setLongitude(airport.getCoordinate().getLongitude());
				// 3218.68 meters is two miles
				if (coordinateLocation.distanceTo(airportLocation) < 3218.68) {
					nearbyAirport = airport;
					nearAirport = true;
					// The loop stops at the first airport in list order that is in range, even if
					// a later airport is closer.
					break;
				}
			}
		} catch (Exception e) {
		}
		return nearAirport;
	}

	/**
	 * Draws a target of circles in the middle of the map area.
	 */
	private class CenterMarkerView extends View {
		/**
		 * The primary argument plays no part in drawing; the two instances differ only in where
		 * onActivityCreated adds them and when the listeners show them.
		 */
		public CenterMarkerView(Context context, boolean primary) {
			super(context);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			// Draws three red rings of radius 50, 30 and 1 px with a 7 px stroke, centred on
			// tabContainer's size rather than this view's. For a 1080 by 1600 container the centre
			// is (540, 800).
			Paint pointerPaint = new Paint();
			pointerPaint.setColor(Color.RED);
			pointerPaint.setStrokeWidth(7);
			pointerPaint.setStyle(Paint.Style.STROKE);
			int tabContainerHeight = tabContainer.getHeight();
			int tabContainerWidth = tabContainer.getWidth();
			canvas.drawCircle(tabContainerWidth / 2,
					(int) (tabContainerHeight * 0.5), 50, pointerPaint);
			canvas.drawCircle(tabContainerWidth / 2,
					(int) (tabContainerHeight * 0.5), 30, pointerPaint);
			canvas.drawCircle(tabContainerWidth / 2,
					(int) (tabContainerHeight * 0.5), 1, pointerPaint);
			super.onDraw(canvas);
		}
	}

	/**
	 * Resolves one chosen suggestion: the background step downloads the place details and the
	 * main-thread step copies them into currentLocation and passes them to mapSearchListener.
	 */
	private class PlaceDetailsTask extends
			AsyncTask<JSONObject, Void, JSONObject> {
		JSONObject details = null;
		String locationName = "";
		/**
		 * A fresh Coordinate for each task, so one task's result never shares a coordinate object
		 * with another's.
		 */
		Coordinate coordinate = new Coordinate();

		@Override
		protected JSONObject doInBackground(JSONObject... jsonData) {
			try {
				details = fetchJson(jsonData[0].getString("url"));
				locationName = jsonData[0].getString("locationName");
			} catch (Exception e) {
			}
			return details;
		}

		@Override
		protected void onPostExecute(JSONObject locationDetails) {
			if (locationDetails != null) {
				String formattedAddress = "";
				String name = "";
				String postalCode = "";
				String streetNumber = "";
				String street = "";
				String city = "";
				String state = "";
				String country = "";
				String lat = "", lng = "";
				JSONArray addressComponentsJson = null;
				try {
					// The suggestion's description text is preferred to the service's
					// formatted_address, so the field shows what the user picked.
					if (locationName != null && !locationName.equals(""))
						formattedAddress = locationName;
					else
						formattedAddress = locationDetails
								.getString("formatted_address");
					// A missing key ends this block early: if address_components is absent, name
					// stays empty, but a missing name still keeps the components read before it.
					addressComponentsJson = locationDetails
							.getJSONArray("address_components");
					name = locationDetails.getString("name");
				} catch (JSONException e1) {
				}
				try {
					JSONObject geometry = locationDetails
							.getJSONObject("geometry");
					JSONObject location = geometry.getJSONObject("location");
					// optString gives an empty string for a missing key; both values are parsed to
					// doubles below.
					lat = location.optString("lat");
					lng = location.optString("lng");
				} catch (JSONException e1) {
				}
				coordinate.setLatitude(Double.parseDouble(lat));
				coordinate.setLongitude(Double.parseDouble(lng));
				// For each component only its first type counts, and it is read again before every
				// check. Neighborhood, locality and sublocality_level_1 all write city, so the
				// last of them in array order wins: [neighborhood "X", locality "Y"] gives city
				// "Y".
				if (addressComponentsJson != null) {
					for (int i = 0; i < addressComponentsJson.length(); i++) {
						String addressComponentType = "";
						try {
							addressComponentType = ((JSONArray) ((JSONObject) addressComponentsJson
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
						}
						if (addressComponentType.compareTo("street_number") == 0)
							try {
								// Street number, state, country and postal code take short_name,
								// while the route and the city take long_name.
								streetNumber = ((JSONObject) addressComponentsJson
										.get(i)).getString("short_name");
							} catch (JSONException e) {
							}
						try {
							addressComponentType = ((JSONArray) ((JSONObject) addressComponentsJson
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
						}
						if (addressComponentType.compareTo("route") == 0)
							try {
								street = ((JSONObject) addressComponentsJson
										.get(i)).getString("long_name");
							} catch (JSONException e) {
							}
						try {
							addressComponentType = ((JSONArray) ((JSONObject) addressComponentsJson
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
						}
						if (addressComponentType.compareTo("neighborhood") == 0)
							try {
								city = ((JSONObject) addressComponentsJson
										.get(i)).getString("long_name");
							} catch (JSONException e) {
							}
						else if (addressComponentType.compareTo("locality") == 0)
							try {
								city = ((JSONObject) addressComponentsJson
										.get(i)).getString("long_name");
							} catch (JSONException e) {
							}
						else if (addressComponentType
								.compareTo("sublocality_level_1") == 0)
							try {
								city = ((JSONObject) addressComponentsJson
										.get(i)).getString("long_name");
							} catch (JSONException e) {
							}
						try {
							addressComponentType = ((JSONArray) ((JSONObject) addressComponentsJson
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
						}
						if (addressComponentType
								.compareTo("administrative_area_level_1") == 0)
							try {
								state = ((JSONObject) addressComponentsJson
										.get(i)).getString("short_name");
							} catch (JSONException e) {
							}
						try {
							addressComponentType = ((JSONArray) ((JSONObject) addressComponentsJson
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
						}
						if (addressComponentType.compareTo("country") == 0)
							try {
								country = ((JSONObject) addressComponentsJson
										.get(i)).getString("short_name");
							} catch (JSONException e) {
							}
						try {
							addressComponentType = ((JSONArray) ((JSONObject) addressComponentsJson
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
						}
						if (addressComponentType.compareTo("postal_code") == 0)
							try {
								postalCode = ((JSONObject) addressComponentsJson
										.get(i)).getString("short_name");
							} catch (JSONException e) {
							}
					}
				}
				// Every address field is overwritten, so values from an earlier resolution cannot
				// mix with this place.
				currentLocation.setLandmarkName(name);
				currentLocation.setBuildingNumber(streetNumber);
				currentLocation.setCity(city);
				currentLocation.setStreet(street);
				currentLocation.setPostalCode(postalCode);
				currentLocation.setState(state);
				currentLocation.setCountryCode(country);
				currentLocation.setCoordinate(coordinate);
				currentLocation.setAddressType(0);
				// Setting this lets a later manual-mode save resolve currentLocation instead of
				// starting again from the typed text.
				addressResolved = true;
				// From here mapSearchListener either accepts the components, moving the camera and
				// finishing any pending save, or geocodes the text when they are incomplete.
				mapSearchListener.onAddressSelected(formattedAddress,
						currentLocation);
			} else {
				// When no details arrived, only this dialog is shown and currentLocation keeps its
				// old values.
				AppUtils.showMessageDialog(
						getActivity(),
						"Could not find location",
						"No location information could be found for the entered address, please try another address.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			}
		}
	}

	/**
	 * Raw AsyncTask: doInBackground casts its arguments to a String array and geocodes the first
	 * one, and onPostExecute passes the parsed JSON to handleGeocodeResult on the main thread.
	 */
	class GeocodeTask extends AsyncTask {
		String address = "";

		/**
		 * URL-encodes the address, so "1 Main St" becomes "1+Main+St", sends a GET to the geocode
		 * endpoint and parses the body as a JSONObject.
		 */
		protected JSONObject geocodeAddress(String... addressKey) {
			address = addressKey[0];
			try {
				address = URLEncoder.encode(address, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			String url = AppConstants.GOOGLE_API_BASE + "/maps/api/geocode/json?address="
					+ address + "&sensor=true";
			HttpGet httpGet = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();
			try {
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// The reply is UTF-8, so characters are decoded rather than read byte by byte.
				InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
				int b;
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char) b);
				}
				stream.close();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				// Runs in finally, so the client's connections are released whether or not the
				// request succeeded.
				client.getConnectionManager().shutdown();
			}
			// If the request failed the body is empty, parsing throws, and this empty object is
			// returned. It has no "status", so getString in handleGeocodeResult throws
			// JSONException, which ends the save and shows no dialog.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());
			} catch (JSONException e) {
			}
			return jsonObject;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Only status OK continues, taking the components of the first result; any other status
		 * shows the invalid-address dialog and ends the save. A JSONException anywhere ends the
		 * save without a dialog.
		 */
		protected void handleGeocodeResult(JSONObject jsonObject) {
			String streetNumber = "";
			try {
				String address = "";
				String city = "";
				String state = "";
				String country = "";
				String postal = "";
				if (jsonObject.getString("status")
						.equalsIgnoreCase("OK")) {
					JSONArray addressArray = jsonObject
							.getJSONArray("results").getJSONObject(0)
							.getJSONArray("address_components");
					// The same first-type mapping as in PlaceDetailsTask: the last of
					// neighborhood, locality and sublocality_level_1 in array order sets the city.
					for (int i = 0; i < addressArray.length(); i++) {
						String types = "";
						try {
							types = ((JSONArray) ((JSONObject) addressArray
									.get(i)).get("types")).getString(0);
						} catch (JSONException e) {
							types = ((JSONArray) ((JSONObject) addressArray
									.get(++i)).get("types")).getString(0);
						}
						if (types.compareTo("street_number") == 0)
							streetNumber = ((JSONObject) addressArray.get(i))
									.getString("short_name");
						if (((JSONArray) ((JSONObject) addressArray.get(i))
								.get("types")).getString(0).compareTo("route") == 0)
							address = ((JSONObject) addressArray.get(i))
									.getString("long_name");
						types = ((JSONArray) ((JSONObject) addressArray.get(i))
								.get("types")).getString(0);
						if (types.compareTo("neighborhood") == 0)
							city = ((JSONObject) addressArray.get(i))
									.getString("long_name");
						else if (types.compareTo("locality") == 0)
							city = ((JSONObject) addressArray.get(i))
									.getString("long_name");
						else if (types.compareTo("sublocality_level_1") == 0)
							city = ((JSONObject) addressArray.get(i))
									.getString("long_name");
						if (((JSONArray) ((JSONObject) addressArray.get(i))
								.get("types")).getString(0).compareTo(
								"administrative_area_level_1") == 0)
							state = ((JSONObject) addressArray.get(i))
									.getString("short_name");
						if (((JSONArray) ((JSONObject) addressArray.get(i))
								.get("types")).getString(0).compareTo("country") == 0)
							country = ((JSONObject) addressArray.get(i))
									.getString("short_name");
						if (((JSONArray) ((JSONObject) addressArray.get(i))
								.get("types")).getString(0).compareTo(
								"postal_code") == 0)
							postal = ((JSONObject) addressArray.get(i))
									.getString("short_name");
						// Runs inside the component loop, so the coordinate of the first result is
						// written and the camera moved once per component, always to the same
						// point. The third argument is true only in mode 3001.
						try {
							double lng = ((JSONArray) jsonObject
									.get("results")).getJSONObject(0)
									.getJSONObject("geometry").getJSONObject(
											"location").getDouble("lng");
							double lat = ((JSONArray) jsonObject
									.get("results")).getJSONObject(0)
									.getJSONObject("geometry").getJSONObject(
											"location").getDouble("lat");
							// This is the fragment's coordinate field, which mapSearchListener
							// also writes, so the two share the value.
							if (coordinate == null)
								coordinate = new Coordinate();
							coordinate.setLatitude(lat);
							coordinate.setLongitude(lng);
							if (locationMode == 3001)
								mapActivity.moveCameraTo(new LatLng(coordinate
										.getLatitude(), coordinate.getLongitude()), markerColor, true);
							else
								mapActivity.moveCameraTo(new LatLng(coordinate
										.getLatitude(), coordinate.getLongitude()), markerColor, false);
						} catch (Exception e) {
						}
					}
					// The label set here is the original one; addLocation and updateLocation later
					// replace it with the text of the active tab's label field.
					currentLocation.setLabel(locationLabel);
					currentLocation.setBuildingNumber(streetNumber);
					currentLocation.setCity(city);
					currentLocation.setCoordinate(coordinate);
					currentLocation.setState(state);
					currentLocation.setStreet(address);
					currentLocation.setPostalCode(postal);
					currentLocation.setAddressType(0);
					currentLocation.setCoordinate(coordinate);
					currentLocation.setCountryCode(country);
					AppUtils.hideKeyboard(getActivity());
					searchPending = false;
					// Continues a save started from the menu. An address near an airport first
					// raises the question dialog and ends this attempt; otherwise the input is
					// validated and sent. Each branch that goes ahead clears saveRequested.
					if (saveRequested) {
						if (locationType == 0 && !nearAirportDeclined
								&& isNearAirport(currentLocation.getCoordinate())) {
							nearAirportDialog = AppUtils
									.createAirportNearbyDialog(
											getActivity(),
											"Address is near an Airport.\n"
													+ "Is this a Pick-Up at "
													+ nearbyAirport.getCode()
													+ "\n("
													+ nearbyAirport.getName() + ")?",
											nearAirportYesListener,
											nearAirportNoListener);
							saveRequested = false;
						} else if ((locationType == 0 && validateInput())
								|| (locationType == 1 && validateAirportLabel())) {
							// addressType was set to 0 above, so on this path the airport, airline
							// and flight fields are emptied.
							if (currentLocation.getAddressType() == 0) {
								currentLocation.setAirportName("");
								currentLocation.setAirportCode("");
								currentLocation.setAirlineCode("");
								currentLocation.setFlightNumber("");
							} else {
								currentLocation.setStreet("");
								currentLocation.setBuildingNumber("");
							}
							if (isNewLocation)
								addLocation();
							else
								updateLocation();
							saveRequested = false;
						}
					}
				} else {
					// The save ends here, so a later address callback does not finish it.
					searchPending = false;
					saveRequested = false;
					AppUtils.showMessageDialog(
							getActivity(),
							getActivity().getTitle().toString(),
							"This address is invalid."
									+ " Please enter a valid address.",
							null);
				}
			} catch (JSONException e) {
				searchPending = false;
				saveRequested = false;
			}
		}

		/**
		 * The cast expects the single String array that mapSearchListener passes to
		 * executeOnExecutor.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			return geocodeAddress((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object object) {
			handleGeocodeResult((JSONObject) object);
		}
	}

	/**
	 * Downloads a place details response and returns its "result" object.
	 */
	private JSONObject fetchJson(String url) throws IOException {
		InputStream input = null;
		HttpURLConnection connection = null;
		JSONObject jsonObject = null;
		// Reads the whole body line by line, parses it, and returns the "result" object re-parsed
		// from its own JSON text; any failure inside the try leaves the return value null.
		try {
			URL thisUrl = new URL(url);
			connection = (HttpURLConnection) thisUrl.openConnection();
			connection.connect();
			input = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			String responseString = sb.toString();
			JSONObject jsonResponse = new JSONObject(responseString);
			jsonObject = new JSONObject(jsonResponse.getString("result"));
			jsonObject.names().toString();
			br.close();
		} catch (Exception e) {
		} finally {
			input.close();
			connection.disconnect();
		}
		return jsonObject;
	}

	/**
	 * Checks the airport label first and then the airport code; the first failure shows its dialog
	 * and returns false. The label is compared without trimming, unlike the menu check, which
	 * trims and so has already rejected a label of spaces.
	 */
	public boolean validateAirportLabel() {
		boolean validFormat = false;
		if (airportLabelInput.getText().toString().equals(""))
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.enter_label_location), null);
		else if (currentLocation.getAirportCode().equals(""))
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.enter_airport_code), null);
		else {
			validFormat = true;
		}
		return validFormat;
	}

	/**
	 * Called once the menu checks pass. It marks the save and sends the address through
	 * mapSearchListener, or for an airport re-runs showAirportTab; the callbacks that follow
	 * finish the save.
	 */
	public void submitLocation() {
		saveRequested = true;
		if (locationType == 0) {
			// In manual mode with no resolved address, a fresh Location2 is passed in place of
			// currentLocation, so the typed text is resolved from scratch.
			if (locationMode == 3002 && !addressResolved)
				mapSearchListener.onAddressSelected(addressInput.getText()
						.toString(), new Location2());
			else {
				showManualTab();
				mapSearchListener.onAddressSelected(addressInput.getText()
						.toString(), currentLocation);
				// The notes are set after the call because mapSearchListener may have replaced
				// currentLocation; this way they land on the object that is current afterwards.
				currentLocation.setNotes(addressNotesInput.getText().toString());
			}
		} else {
			showAirportTab();
			currentLocation.setNotes(airportNotesInput.getText().toString());
		}
		searchPending = true;
	}

	/**
	 * Sends an empty original label, which is the only difference from updateLocation. The label
	 * and notes from the active tab's fields override anything the resolution step wrote, and the
	 * reply goes to saveCallback.
	 */
	public void addLocation() {
		UpdateUserLocationRequest request = new UpdateUserLocationRequest();
		request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
		request.setSessionToken(sessionToken);
		request.setOriginalLabel("");
		if (locationType == 0) {
			currentLocation.setLabel(labelInput.getText().toString());
			currentLocation.setNotes(addressNotesInput.getText().toString());
		} else {
			currentLocation.setLabel(airportLabelInput.getText().toString());
			currentLocation.setNotes(airportNotesInput.getText().toString());
		}
		request.setLocation(currentLocation);
		locationApi.updateUserLocation(
				getActivity(),
				saveCallback,
				request,
				"2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F",
				sessionToken);
	}

	/**
	 * Same as addLocation except that locationLabel goes out as the original label; deleteLocation
	 * also uses it to clear Home and Work.
	 */
	public void updateLocation() {
		UpdateUserLocationRequest request = new UpdateUserLocationRequest();
		request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
		request.setSessionToken(sessionToken);
		request.setOriginalLabel(locationLabel);
		if (locationType == 0) {
			currentLocation.setLabel(labelInput.getText().toString());
			currentLocation.setNotes(addressNotesInput.getText().toString());
		} else {
			currentLocation.setLabel(airportLabelInput.getText().toString());
			currentLocation.setNotes(airportNotesInput.getText().toString());
		}
		request.setLocation(currentLocation);
		locationApi.updateUserLocation(
				getActivity(),
				saveCallback,
				request,
				"2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F",
				sessionToken);
	}

	/**
	 * Home and Work are cleared rather than deleted: an empty Location2 with only the label is
	 * sent through updateLocation. Their label fields are disabled and were filled with
	 * locationLabel, so the label survives. Other labels go through deleteUserLocation, and both
	 * paths report to saveCallback.
	 */
	public void deleteLocation() {
		if (locationLabel.equals("Home")) {
			currentLocation = new Location2();
			currentLocation.setLabel("Home");
			updateLocation();
		} else if (locationLabel.equals("Work")) {
			currentLocation = new Location2();
			currentLocation.setLabel("Work");
			updateLocation();
		} else {
			DeleteUserLocationRequest request = new DeleteUserLocationRequest();
			request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
			request.setSessionToken(sessionToken);
			request.setLabel(locationLabel);
			locationApi.deleteUserLocation(
					getActivity(),
					saveCallback,
					request,
					"2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F",
					sessionToken);
		}
	}

	/**
	 * Builds an OK and Cancel dialog with bold button text, and OK runs deleteLocation. The
	 * buttons and the message view are styled only after show(), because an AlertDialog creates
	 * those views when it is shown.
	 */
	@SuppressLint("InlinedApi")
	public void showDeleteConfirmation() {
		String okText = getString(R.string.dialog_ok);
		String cancelText = getString(R.string.dialog_cancel);
		Spannable okSpan = SpannableString.valueOf("" + okText);
		Spannable cancelSpan = SpannableString.valueOf("" + cancelText);
		okSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, okText.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		cancelSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, cancelText.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Builder builder = new Builder(getActivity());
		builder.setPositiveButton(okSpan, new DialogButtonListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteLocation();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(cancelSpan, new DialogButtonListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Home and Work get the "clear" wording, other labels the "delete" wording, in line with
		// what deleteLocation does for each.
		builder.setMessage(isDefaultLabel ? getString(R.string.confirm_clear_location)
				: getString(R.string.confirm_delete_location));
		confirmDialog = builder.create();
		confirmDialog.show();
		confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
				Color.BLACK);
		confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.text_size_larger));
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
				Color.BLACK);
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.text_size_larger));
		TextView messageView = (TextView) confirmDialog.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.default_text_size));
	}

	/**
	 * Switches the screen to the address tab and re-enters the current address mode; a mode other
	 * than 3000, 3001 or 3002 shows the layouts but starts no mode.
	 */
	public void showCurrentTab() {
		setLocationType(0);
		mapControlsLayout.setVisibility(View.VISIBLE);
		addressLayout.setVisibility(View.VISIBLE);
		airportLayout.setVisibility(View.GONE);
		switch (locationMode) {
		case 3000:
			showCurrentPosTab();
			break;
		case 3001:
			showTrackCenterTab();
			break;
		case 3002:
			showManualTab();
			break;
		}
	}

	/**
	 * When the airport tab button set airportSelected, the picker opens through airportLayout's
	 * click listener. Without a network a dialog is shown instead of moving the map to the stored
	 * airport.
	 */
	public void showAirportTab() {
		if (airportSelected)
			airportLayout.performClick();
		airportSelected = false;
		mapActivity.setAutoCenter(false);
		setLocationType(1);
		mapControlsLayout.setVisibility(View.GONE);
		addressLayout.setVisibility(View.GONE);
		airportLayout.setVisibility(View.VISIBLE);
		if (AppUtils.isNetworkAvailable(getActivity()))
			mapActivity.moveToAirport(currentLocation.getAirportCode(), currentLocation
					.getAirportName(), markerColor, currentLocation.getCoordinate());
		else
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.no_connection), null);
	}

	/**
	 * Keeps the map still, highlights manual mode and focuses the address field. The keyboard is
	 * toggled only once the user has typed, and a missing network only adds a warning.
	 */
	public void showManualTab() {
		mapActivity.setAutoCenter(false);
		if (!addressUntouched)
			AppUtils.toggleKeyboard(getActivity());
		highlightMode(3002);
		if (!addressInput.isFocused())
			addressInput.requestFocus();
		if (!AppUtils.isNetworkAvailable(getActivity()))
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.no_connection), null);
	}

	/**
	 * Starts from a fresh Location2 and asks mapActivity.findCurrentAddress to report through
	 * mapCenterListener, provided a network is present.
	 */
	public void showCurrentPosTab() {
		rootView.requestFocus();
		currentLocation = new Location2();
		mapActivity.setAutoCenter(false);
		AppUtils.hideKeyboard(getActivity());
		highlightMode(3000);
		if (AppUtils.isNetworkAvailable(getActivity()))
			mapActivity.findCurrentAddress(mapCenterListener);
		else
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.no_connection), null);
	}

	/**
	 * Turns on auto-centring so that map moves report through mapMoveListener; it asks for an
	 * immediate refresh only while the address panel is visible.
	 */
	public void showTrackCenterTab() {
		rootView.requestFocus();
		currentLocation = new Location2();
		mapActivity.setAutoCenter(true);
		AppUtils.hideKeyboard(getActivity());
		highlightMode(3001);
		if (AppUtils.isNetworkAvailable(getActivity())) {
			if (panelVisible)
				mapActivity.refreshCenterLocation();
		} else
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.no_connection), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout and sets up the map tab, whose content is MyMapActivity started
		// through localActivityManager; dispatchCreate has to run before tabHost.setup receives
		// the manager.
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);
		rootView = inflater.inflate(R.layout.favorite_location, null);
		AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
		tabContainer = (LinearLayout) rootView.findViewById(R.id.llTabHost);
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// The true argument puts the manager in single-activity mode.
		localActivityManager = new LocalActivityManager(getActivity(), true);
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(localActivityManager);
		tabHost.addTab(tabHost
				.newTabSpec("map")
				.setIndicator("Map", null)
				.setContent(
						new Intent().setClass(getActivity(), MyMapActivity.class)));
		addressPanel = (LinearLayout) rootView
				.findViewById(R.id.llAddressPanel);
		airportLayout = (LinearLayout) rootView
				.findViewById(R.id.llFavoriteAirport);
		contactsButton = (Button) rootView.findViewById(R.id.btnContacts);
		contactsButton.setOnClickListener(buttonClickListener);
		deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(buttonClickListener);
		labelInput = (EditText) rootView.findViewById(R.id.etLabelLocation);
		airportLabelInput = (EditText) rootView
				.findViewById(R.id.etAirportLabelLocation);
		addressNotesInput = (EditText) rootView
				.findViewById(R.id.etAddressNotes);
		airportNotesInput = (EditText) rootView
				.findViewById(R.id.etAirportNotes);
		addressInput = (AutoCompleteTextView) rootView
				.findViewById(R.id.etAddress1);
		addressInput.setAdapter(new PlaceSuggestionAdapter(getActivity(),
				R.layout.list_item));
		addressInput.setOnEditorActionListener(editorActionListener);
		addressInput.setOnFocusChangeListener(addressFocusListener);
		addressInput.setOnItemClickListener(suggestionClickListener);
		currentPosButton = (Button) rootView
				.findViewById(R.id.btnCurrentPos);
		currentPosButton.setOnClickListener(currentPosClickListener);
		trackCenterButton = (Button) rootView
				.findViewById(R.id.btnTrackCenterPos);
		trackCenterButton.setOnClickListener(trackCenterClickListener);
		manualPosButton = (Button) rootView.findViewById(R.id.btnManualPos);
		manualPosButton.setOnClickListener(manualPosClickListener);
		addressTabButton = (ImageButton) rootView
				.findViewById(R.id.btnAddress);
		addressTabButton.setOnClickListener(addressTabClickListener);
		airportTabButton = (ImageButton) rootView
				.findViewById(R.id.btnAirport);
		airportTabButton.setOnClickListener(airportTabClickListener);
		addressLayout = (LinearLayout) rootView.findViewById(R.id.llAddress);
		airportCodeText = (TextView) rootView.findViewById(R.id.tvAirport);
		airportLayout.setOnClickListener(airportSelectListener);
		mapControlsLayout = (LinearLayout) rootView
				.findViewById(R.id.llControlChooseLocation);
		// The fragment uses the shared MyMapActivity instance and registers its move and address
		// callbacks on it; those callbacks drive most address updates.
		mapActivity = MyMapActivity.getInstance();
		mapActivity.setMapCallback(mapMoveListener);
		mapActivity.setAddressListener(mapSearchListener);
		// The first change flips addressUntouched; each later change swaps currentLocation for an
		// empty address, so components from an earlier resolution never pair with edited text.
		addressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (!addressUntouched)
					currentLocation = AppUtils.createEmptyAddress();
				addressUntouched = false;
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		return rootView;
	}

	/**
	 * Looks up the place_id and description of the clicked row in predictions, builds the
	 * place-details URL with the app key, and hands both to PlaceDetailsTask. An empty row shows a
	 * dialog instead.
	 */
	private OnItemClickListener suggestionClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,
				long id) {
			String selectedLocation = "";
			String reference = "";
			String locationName = "";
			selectedLocation = (String) parent.getItemAtPosition(position);
			if (selectedLocation != null && !selectedLocation.equals("")) {
				try {
					reference = predictions.get(position).getString("place_id");
					locationName = predictions.get(position).getString(
							"description");
				} catch (JSONException e) {
				}
				StringBuilder urlString = new StringBuilder();
				urlString
						.append(AppConstants.GOOGLE_API_BASE + "/maps/api/place/details/json?");
				urlString.append("placeid=" + reference);
				urlString.append("&key=" + AppConstants.apiKey);
				JSONObject params = new JSONObject();
				try {
					params.put("url", urlString.toString());
					params.put("locationName", locationName);
				} catch (JSONException e) {
				}
				try {
					selectedLocation = URLEncoder.encode(selectedLocation,
							"utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				// The serial executor runs the detail lookups one after another, so results arrive
				// in the order of the clicks.
				new PlaceDetailsTask().executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, params);
			} else
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						"No location is entered", null);
		}
	};

	/**
	 * Codes 999 and -1 both close the screen with RESULT_OK and "update_data" true; any other code
	 * shows the server's message, or a generic one when the message is blank.
	 */
	private RideApiClient.ResultCallback saveCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
			saveRequested = false;
			if (result.getCode() == 999) {
				Intent intent = new Intent();
				intent.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK,
						intent);
				getActivity().finish();
			} else if (result.getCode() == -1) {
				Intent intent = new Intent();
				intent.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK,
						intent);
				getActivity().finish();
			} else if (result.getMessage() != null
					&& result.getMessage().trim().length() != 0) {
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						result.getMessage(), null);
			} else {
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						"An error occured", null);
			}
		}
	};

	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stops the map's location listener before either button acts.
			mapActivity.stopLocationListener();
			switch (v.getId()) {
			case R.id.btnContacts:
				if (AppUtils.isNetworkAvailable(getActivity())) {
					AppUtils.hideKeyboard(getActivity());
					Intent contactsIntent = new Intent(Intent.ACTION_PICK,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
					// Opens the contact picker for postal addresses; the result goes back to the
					// activity with request code 1000.
					getActivity().startActivityForResult(contactsIntent,
							1000);
				} else
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.no_connection), null);
				break;
			case R.id.btnDelete:
				if (AppUtils.isNetworkAvailable(getActivity())) {
					// A location that was never saved has nothing to delete, so the screen just
					// closes.
					if (!isNewLocation)
						showDeleteConfirmation();
					else
						getActivity().finish();
				} else
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.no_connection), null);
				break;
			}
		}
	};

	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning true consumes the action: this happens for search and plain enter, and for
			// every action while a resolution is pending.
			return searchPending || actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_NULL;
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_location_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Checks the label, then the address text. When there is no landmark name it also requires a
	 * building number, a street, a city and then a state, and a non-empty landmark name skips all
	 * of those. For example, building "12", street "Main", city "Springfield" and state "" fail at
	 * the city or state check. Success also sets saveRequested.
	 */
	public boolean validateInput() {
		boolean validFormat = false;
		String addr = addressInput.getText().toString();
		if (labelInput.getText().toString().trim().equals(""))
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.enter_label_location), null);
		else if (AppUtils.isBlank(addr))
			AppUtils.showMessageDialog(getActivity(), "Edit Location",
					getString(R.string.enter_address), null);
		else if ("".equals(currentLocation.getLandmarkName())) {
			if (currentLocation.getBuildingNumber().equals(""))
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						getString(R.string.enter_building_number), null);
			else {
				if (currentLocation.getStreet().equals(""))
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.enter_street_name), null);
				else {
					if (currentLocation.getCity().equals(""))
						AppUtils.showMessageDialog(getActivity(), "Edit Location",
								getString(R.string.enter_city), null);
					else if (currentLocation.getBuildingNumber().equals("")
							&& currentLocation.getStreet().equals("")
							&& currentLocation.getCity().equals("")
							&& currentLocation.getStreet().equals("")
							&& currentLocation.getPostalCode().equals(""))
						AppUtils
								.showMessageDialog(
										getActivity(),
										"Edit Location",
										getString(R.string.enter_valid_address)
												+ " or "
												+ getString(R.string.enter_valid_city_state_zip),
										null);
					else if (currentLocation.getCity().equals("")
							|| currentLocation.getState().equals(""))
						AppUtils
								.showMessageDialog(
										getActivity(),
										"Edit Location",
										getString(R.string.enter_valid_address)
												+ " or "
												+ getString(R.string.enter_valid_city_state_zip),
										null);
					else
						validFormat = true;
				}
			}
		} else
			validFormat = true;
		if (validFormat)
			saveRequested = true;
		return validFormat;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_save:
			// Each save from the menu may ask about a nearby airport again.
			nearAirportDeclined = false;
			try {
				AppUtils.hideKeyboard(getActivity());
			} catch (Exception e) {
			}
			if (locationType == 0
					&& AppUtils
							.isBlank(addressInput.getText().toString()))
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						getString(R.string.enter_address), null);
			else if (locationType == 0
					&& labelInput.getText().toString().trim()
							.equals(""))
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						getString(R.string.enter_label_location), null);
			else if (locationType == 1
					&& airportLabelInput.getText().toString().trim()
							.equals(""))
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						getString(R.string.enter_label_location), null);
			else if (locationType == 1
					&& airportCodeText.getText().toString().trim()
							.equals(""))
				AppUtils.showMessageDialog(getActivity(), "Edit Location",
						getString(R.string.enter_airport_code), null);
			else {
				// An address near an airport shows the question and returns at once; its Yes and
				// No listeners decide how the save goes on.
				if (locationType == 0
						&& isNearAirport(currentLocation.getCoordinate())) {
					nearAirportDialog = AppUtils
							.createAirportNearbyDialog(getActivity(),
									"Address is near an Airport.\n"
											+ "Is this a Pick-Up at "
											+ nearbyAirport.getCode() + "\n("
											+ nearbyAirport.getName() + ")?",
									nearAirportYesListener, nearAirportNoListener);
					return handled;
				} else {
					// The duplicate check ignores case and lets the location keep its own original
					// name. With names ["Home","Gym"] and locationLabel "Gym", typing "gym" passes
					// while "home" is rejected.
					String[] existingLocNames = getActivity().getIntent()
							.getStringArrayExtra("locationNames");
					String newLocName = "";
					if (locationType == 0)
						newLocName = labelInput.getText().toString();
					else
						newLocName = airportLabelInput.getText().toString();
					boolean duplicate = false;
					// The loop does not stop at a match, so each matching name shows its own
					// dialog.
					for (int i = 0; i < existingLocNames.length; i++) {
						if (newLocName.equalsIgnoreCase(existingLocNames[i])
								&& !newLocName
										.equalsIgnoreCase(locationLabel)) {
							AppUtils
									.showMessageDialog(
											getActivity(),
											"Edit Location",
											getString(R.string.location_name_already_in_use),
											null);
							duplicate = true;
						}
					}
					if (!duplicate)
						submitLocation();
				}
			}
			break;
		// Hides or shows the address panel and tells the map whether to pad for it. In track mode,
		// hiding also hides the primary marker and stops auto-centring, and showing restarts
		// tracking.
		case R.id.menu_show_panel:
			if (panelVisible) {
				addressPanel.setVisibility(View.GONE);
				panelVisible = false;
				mapActivity.setPaddingEnabled(panelVisible);
				if (locationMode == 3001) {
					primaryMarker.setVisibility(View.GONE);
					mapActivity.setAutoCenter(false);
				}
			} else {
				addressPanel.setVisibility(View.VISIBLE);
				panelVisible = true;
				mapActivity.setPaddingEnabled(panelVisible);
				if (locationMode == 3001) {
					primaryMarker.setVisibility(View.VISIBLE);
					showTrackCenterTab();
				}
			}
			break;
		default:
			break;
		}
		// The save and panel items return false themselves, so the superclass still sees every
		// item.
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * A location counts as complete when the trimmed city, state and postal code are non-empty and
	 * a coordinate is set; building number and street are not required. Any exception, such as a
	 * null field or a null location, gives false.
	 */
	protected boolean isLocationComplete(Location2 location) {
		boolean complete = false;
		try {
			if (!location.getCity().trim().equals("")
					&& !location.getState().trim().equals("")
					&& !location.getPostalCode().trim().equals("")
					&& location.getCoordinate() != null)
				complete = true;
		} catch (Exception e) {
		}

		return complete;
	}

	/**
	 * Handles an airport chosen in the picker: it stores the name, code and coordinate in
	 * currentLocation, shows the "code (name)" text and moves the map there.
	 */
	private MyMapActivity.RideListener mapSelectListener = new MyMapActivity.RideListener() {

		@Override
		public void onAirportSelected(String airportName,
				String airportCode, Coordinate coordinate) {
			currentLocation.setAirportName(airportName);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setCoordinate(coordinate);
			airportCodeText.setText(AppUtils.formatLabel(airportCode,
					airportName));
			mapActivity.moveToAirport(airportCode, airportName, markerColor,
					coordinate);
		}

		@Override
		public void onAirlineSelected(String airlineCode, String airlineName) {
		}
	};

	private OnClickListener airportSelectListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent airportIntent = new Intent(getActivity(),
					AirportsAirlinesActivity.class);
			// The picker reads these extras and the current airport code; its result comes back to
			// the activity with request code 2102.
			airportIntent.putExtra("TYPE_AIRPORTS_OR_AIRLINES",
					2100);
			airportIntent.putExtra("TYPE_MAP",
					1102);
			airportIntent.putExtra("AIRPORT_CODE_ON_MAP",
					currentLocation.getAirportCode());
			getActivity().startActivityForResult(airportIntent,
					2102);
		}
	};

	private OnClickListener airportTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Acts only when the airport tab is not already selected. Setting airportSelected
			// makes showAirportTab open the picker, and locationType is set afterwards, after
			// setLocationType(1) has already coloured the buttons.
			if (locationType != 1) {
				primaryMarker.setVisibility(View.GONE);
				secondaryMarker.setVisibility(View.GONE);
				mapActivity.stopLocationListener();
				airportSelected = true;
				showAirportTab();
				locationType = 1;
			}
		}
	};

	private OnClickListener addressTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Acts only when leaving the airport tab; in track mode it restores a marker according
			// to panelVisible before re-entering the address tab.
			if (locationType != 0) {
				if (locationMode == 3001) {
					if (panelVisible) {
						secondaryMarker.setVisibility(View.GONE);
						primaryMarker.setVisibility(View.VISIBLE);
					} else {
						secondaryMarker.setVisibility(View.GONE);
						secondaryMarker.setVisibility(View.VISIBLE);
					}
				}
				mapActivity.stopLocationListener();
				showCurrentTab();
				locationType = 0;
			}
		}
	};

	private OnClickListener trackCenterClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Acts only when not already tracking; locationMode changes after showTrackCenterTab
			// returns.
			if (locationMode != 3001) {
				if (panelVisible) {
					secondaryMarker.setVisibility(View.GONE);
					primaryMarker.setVisibility(View.VISIBLE);
				} else {
					secondaryMarker.setVisibility(View.GONE);
					secondaryMarker.setVisibility(View.VISIBLE);
				}
				showTrackCenterTab();
				locationMode = 3001;
			}
		}
	};
	private OnClickListener currentPosClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Hides both markers before fetching the current position.
			if (locationMode != 3000) {
				primaryMarker.setVisibility(View.GONE);
				secondaryMarker.setVisibility(View.GONE);
				showCurrentPosTab();
				locationMode = 3000;
			}
		}
	};
	private OnClickListener manualPosClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Hides both markers, since manual entry shows no centre target.
			if (locationMode != 3002) {
				primaryMarker.setVisibility(View.GONE);
				secondaryMarker.setVisibility(View.GONE);
				showManualTab();
				locationMode = 3002;
			}
		}
	};

	private OnFocusChangeListener addressFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// A focus change in either direction switches to manual mode unless it is already
			// manual and no map callback is writing. If showManualTab throws, the mode is left
			// unchanged.
			if (locationMode != 3002
					|| settingText) {
				try {
					showManualTab();
				} catch (Exception e) {
					return;
				}
				locationMode = 3002;
			}
		}
	};

	private MyMapActivity.CenterCallback mapMoveListener = new MyMapActivity.CenterCallback() {
		@Override
		public void onCenterAddress(String formattedAddress,
				Location2 addressComponents) {
			// A null result from the map leaves a fresh, empty Location2.
			currentLocation = new Location2();
			if (addressComponents != null)
				currentLocation = addressComponents;
			// Writing the address below replaces currentLocation with an empty address, so the
			// map's components are kept here and handed on.
			Location2 centreLocation = currentLocation;
			// The flag stays set for the whole write and hand-off, so the focus listener treats
			// this as text from the map.
			settingText = true;
			addressInput.setText(formattedAddress);
			mapSearchListener.onAddressSelected(formattedAddress,
					centreLocation);
			settingText = false;
		}
	};

	/**
	 * Receives the current-position address and passes it on unchanged; settingText marks the
	 * write just as in mapMoveListener.
	 */
	private MyMapActivity.AddressCallback mapCenterListener = new MyMapActivity.AddressCallback() {
		@Override
		public void onAddressResolved(Location2 addressComponents,
				String formattedAddress, Coordinate coordinate) {
			settingText = true;
			addressInput.setText(formattedAddress);
			mapSearchListener.onAddressSelected(formattedAddress,
					addressComponents);
			settingText = false;
		}
	};

	/**
	 * The common entry for every address source. A complete location is adopted, the camera moves
	 * and a pending save is sent at once. Anything incomplete is geocoded from the text, and
	 * GeocodeTask finishes the save.
	 */
	private MyMapActivity.AddressSelectionListener mapSearchListener = new MyMapActivity.AddressSelectionListener() {
		@Override
		public void onAddressSelected(String address, Location2 addressComps) {
			if (address != "") {
				addressInput.setText(address);
				// Non-empty notes are copied onto both the old currentLocation and the incoming
				// components, so they survive whichever object is kept.
				String notes = addressNotesInput.getText().toString();
				if (notes != "") {
					currentLocation.setNotes(notes);
					addressComps.setNotes(notes);
				}
				coordinate = addressComps.getCoordinate();
				if (addressComps != null && isLocationComplete(addressComps)) {
					currentLocation = addressComps;
					if (locationMode == 3001)
						mapActivity.moveCameraTo(new LatLng(coordinate.getLatitude(),
								coordinate.getLongitude()), markerColor, true);
					else
						mapActivity.moveCameraTo(new LatLng(coordinate.getLatitude(),
								coordinate.getLongitude()), markerColor, false);
					// On this path the save goes out as soon as the address is complete; the
					// validation and near-airport steps in GeocodeTask's result handling are not
					// run.
					if (saveRequested) {
						if (isNewLocation)
							addLocation();
						else
							updateLocation();
						saveRequested = false;
					}
				} else {
					new GeocodeTask().executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR, new String[] { address });
				}
			} else {
				AppUtils
						.showMessageDialog(
								getActivity(),
								getActivity().getTitle().toString(),
								"This address is invalid."
										+ " Please enter a valid address.",
								null);
			}
		}

		// Called when an airport location is resolved: it marks currentLocation as an airport,
		// clears searchPending and, if a save is pending, validates and submits it. addressType is
		// 1 here, so street and building number are emptied.
		@Override
		public void onAddressSelectedWithLocation(String airportCode,
				String airportName, Coordinate coordinate) {
			currentLocation.setLabel(locationLabel);
			currentLocation.setAddressType(1);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setAirportName(airportName);
			currentLocation.setCoordinate(coordinate);
			AppUtils.hideKeyboard(getActivity());
			searchPending = false;
			if (saveRequested) {
				if ((locationType == 0 && validateInput())
						|| (locationType == 1 && validateAirportLabel())) {
					if (currentLocation.getAddressType() == 0) {
						currentLocation.setAirportName("");
						currentLocation.setAirportCode("");
						currentLocation.setAirlineCode("");
						currentLocation.setFlightNumber("");
					} else {
						currentLocation.setStreet("");
						currentLocation.setBuildingNumber("");
					}
					if (isNewLocation)
						addLocation();
					else
						updateLocation();
					saveRequested = false;
				}
			}
		}
	};
	/**
	 * Switches to the airport tab, which also opens the picker, and fills in the airport found by
	 * isNearAirport; the save is not sent here.
	 */
	private OnClickListener nearAirportYesListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (nearAirportDialog != null && nearAirportDialog.isShowing())
				nearAirportDialog.dismiss();
			airportTabButton.performClick();
			airportCodeText.setText(nearbyAirport.getCode() + " ("
					+ nearbyAirport.getName() + ")");
			currentLocation.setAirportCode(nearbyAirport.getCode());
			currentLocation.setAirportName(nearbyAirport.getName());
			currentLocation.setCoordinate(nearbyAirport.getCoordinate());
		}
	};
	/**
	 * Repeats the duplicate check with the address label and resubmits. nearAirportDeclined keeps
	 * GeocodeTask's result handling from asking the same question again.
	 */
	private OnClickListener nearAirportNoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (nearAirportDialog != null && nearAirportDialog.isShowing())
				nearAirportDialog.dismiss();
			String[] existingLocNames = getActivity().getIntent().getStringArrayExtra(
					"locationNames");
			String newLocName = labelInput.getText().toString();
			boolean duplicate = false;
			for (int i = 0; i < existingLocNames.length; i++) {
				if (newLocName.equalsIgnoreCase(existingLocNames[i])
						&& !newLocName.equalsIgnoreCase(locationLabel)) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.location_name_already_in_use),
							null);
					duplicate = true;
				}
			}
			if (!duplicate) {
				nearAirportDeclined = true;
				submitLocation();
			}
		}
	};

	/**
	 * Copies a non-empty label into the other tab's field and colours the two tab buttons. Typing
	 * "Gym" on the address tab and switching sets the airport label to "Gym". Values other than 0
	 * and 1 change nothing.
	 */
	public void setLocationType(int locationType) {
		switch (locationType) {
		case 0:
			if (!airportLabelInput.getText().toString().equals(""))
				labelInput.setText(airportLabelInput.getText().toString());
			addressTabButton.setBackgroundColor(getResources().getColor(
					R.color.red));
			airportTabButton.setBackgroundColor(inactiveColor);
			break;
		case 1:
			if (!labelInput.getText().toString().equals(""))
				airportLabelInput.setText(labelInput.getText().toString());
			airportTabButton.setBackgroundColor(getResources().getColor(
					R.color.red));
			addressTabButton.setBackgroundColor(inactiveColor);
			break;
		}
	}

	/**
	 * Gives the active mode button a white background with grey text and the others the tab
	 * drawable with white text. Modes 3000 and 3001 clear addressResolved, but manual mode keeps
	 * it.
	 */
	public void highlightMode(int mode) {
		switch (mode) {
		case 3000:
			currentPosButton.setBackgroundColor(getResources().getColor(
					R.color.white));
			currentPosButton.setTextColor(Color.parseColor("#787878"));
			trackCenterButton
					.setBackgroundResource(R.drawable.tabs_location_type_background);
			trackCenterButton.setTextColor(Color.parseColor("#ffffff"));
			manualPosButton
					.setBackgroundResource(R.drawable.tabs_location_type_background);
			manualPosButton.setTextColor(Color.parseColor("#ffffff"));
			addressResolved = false;
			break;
		case 3001:
			currentPosButton
					.setBackgroundResource(R.drawable.tabs_location_type_background);
			currentPosButton.setTextColor(Color.parseColor("#ffffff"));
			trackCenterButton.setBackgroundColor(getResources().getColor(
					R.color.white));
			trackCenterButton.setTextColor(Color.parseColor("#787878"));
			manualPosButton
					.setBackgroundResource(R.drawable.tabs_location_type_background);
			manualPosButton.setTextColor(Color.parseColor("#ffffff"));
			addressResolved = false;
			break;
		case 3002:
			currentPosButton
					.setBackgroundResource(R.drawable.tabs_location_type_background);
			currentPosButton.setTextColor(Color.parseColor("#ffffff"));
			trackCenterButton
					.setBackgroundResource(R.drawable.tabs_location_type_background);
			trackCenterButton.setTextColor(Color.parseColor("#ffffff"));
			manualPosButton.setBackgroundColor(getResources().getColor(
					R.color.white));
			manualPosButton.setTextColor(Color.parseColor("#787878"));
			break;
		}
	}

	@Override
	public void onStop() {
		// The embedded map activity is stopped before the fragment itself stops.
		localActivityManager.dispatchStop();
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Puts the two markers over the tab content with both hidden, registers the contact and
		// airport listeners with the hosting activity, loads the session token, and then fills the
		// screen from the intent extras.
		super.onActivityCreated(savedInstanceState);
		primaryMarker = new CenterMarkerView(getActivity(), true);
		secondaryMarker = new CenterMarkerView(getActivity(), false);
		FrameLayout tabContent = (FrameLayout) rootView
				.findViewById(android.R.id.tabcontent);
		tabContent.addView(primaryMarker);
		// The secondary marker goes in at child index 2 while the primary one is appended, so they
		// sit at different depths among the tab content's children.
		tabContent.addView(secondaryMarker, 2);
		secondaryMarker.setVisibility(View.GONE);
		primaryMarker.setVisibility(View.GONE);
		setHasOptionsMenu(true);
		predictions = new ArrayList<JSONObject>();
		getActivity().setTitle(getString(R.string.edit_location));
		((EditLocationActivity) getActivity())
				.setLocationListener(mapLocationListener);
		((EditLocationActivity) getActivity())
				.setAirportListener(mapSelectListener);
		locationApi = RideApiClient.getInstance();
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"PREFS_FILE", Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		currentLocation = AppUtils.createEmptyAddress();
		initSilverColor();
		// Highlights track mode even though locationMode still holds 3000; the mapMode branches
		// below set the mode that is actually used.
		highlightMode(3001);
		setLocationType(0);
		isNewLocation = getActivity().getIntent().getBooleanExtra("is_new_location",
				true);
		if (isNewLocation)
			getActivity().setTitle(R.string.add_location);
		else
			getActivity().setTitle(
					R.string.edit_location);
		int mapMode = getActivity().getIntent().getExtras()
				.getInt("TYPE_ADDRESS_ON_MAP", -1);
		locationLabel = getActivity().getIntent().getExtras().getString(
				"LABEL_LOCATION_ON_MAP");
		if (locationLabel == null)
			locationLabel = "";
		// Home and Work keep their fixed labels and have no delete button; without both a street
		// and a city the stored address is ignored and the current position is used instead.
		if (locationLabel.equals("Home") || locationLabel.equals("Work")) {
			labelInput.setEnabled(false);
			airportLabelInput.setEnabled(false);
			isDefaultLabel = true;
			deleteButton.setVisibility(View.INVISIBLE);
			if (getActivity().getIntent().getExtras()
					.getString("STREET_ON_MAP").equals("")
					|| getActivity().getIntent().getExtras()
							.getString("CITY_ON_MAP").equals(""))
				mapMode = -1;
		}
		currentLocation.setLabel(locationLabel);
		labelInput.setText(locationLabel);
		airportLabelInput.setText(locationLabel);
		// mapMode 0 loads a stored address into manual mode and resolves it at once. saveRequested
		// is false here, so nothing is saved yet.
		if (mapMode == 0) {
			String landmark = getActivity().getIntent().getExtras()
					.getString("LANDMARK_NAME_ON_MAP");
			String streetName = getActivity().getIntent().getExtras()
					.getString("STREET_ON_MAP");
			String buildingNumber = getActivity().getIntent().getExtras()
					.getString("BUILDING_NUMBER_ON_MAP");
			String city = getActivity().getIntent().getExtras()
					.getString("CITY_ON_MAP");
			String state = getActivity().getIntent().getExtras()
					.getString("STATE_ON_MAP");
			String postalCode = getActivity().getIntent().getExtras()
					.getString("POSTAL_CODE_ON_MAP");
			String notes = getActivity().getIntent().getExtras()
					.getString("NOTES");
			Coordinate addressCoords = (Coordinate) getActivity()
					.getIntent().getExtras().get("COORDINATE");
			currentLocation.setLandmarkName(landmark);
			currentLocation.setStreet(streetName);
			currentLocation.setBuildingNumber(buildingNumber);
			currentLocation.setCity(city);
			currentLocation.setAddressType(mapMode);
			currentLocation.setState(state);
			currentLocation.setPostalCode(postalCode);
			currentLocation.setNotes(notes);
			currentLocation.setCoordinate(addressCoords);
			// A complete stored address counts as resolved, so saving in manual mode keeps it
			// instead of geocoding the text.
			if (isLocationComplete(currentLocation))
				addressResolved = true;
			addressInput.setText(AppUtils.formatAddress(landmark,
					buildingNumber, streetName, city, state, postalCode));
			addressNotesInput.setText(notes);
			locationMode = 3002;
			showCurrentTab();
			mapSearchListener.onAddressSelected(addressInput.getText()
					.toString(), currentLocation);
		}
		// mapMode 1 loads a stored airport; airportSelected is false, so showAirportTab only moves
		// the map and does not open the picker.
		if (mapMode == 1) {
			String airportName = getActivity().getIntent().getExtras()
					.getString("AIRPORT_NAME_ON_MAP");
			String airportCode = getActivity().getIntent().getExtras()
					.getString("AIRPORT_CODE_ON_MAP");
			String notes = getActivity().getIntent().getExtras()
					.getString("NOTES");
			if (notes == null)
				notes = "";
			Coordinate airportCoords = (Coordinate) getActivity()
					.getIntent().getExtras().get("COORDINATE");
			airportCodeText.setText(AppUtils.formatLabel(airportCode,
					airportName));
			airportNotesInput.setText(notes);
			currentLocation.setAddressType(mapMode);
			currentLocation.setAirportName(airportName);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setCoordinate(airportCoords);
			showAirportTab();
			locationType = 1;
		}
		// mapMode -1, whether from the intent or forced above, starts on the address tab at the
		// current position; other values run none of these branches.
		if (mapMode == -1) {
			locationMode = 3000;
			locationType = 0;
			showCurrentTab();
		}
	}

	/**
	 * A contact address from the activity becomes an address; null fields keep the values from
	 * createEmptyAddress. It is shown in manual mode and resolved like a typed address.
	 */
	private MyMapActivity.RideInfoCallback mapLocationListener = new MyMapActivity.RideInfoCallback() {
		@Override
		public void onContactAddressSelected(String landmarkName, String cityName,
				String streetName, String postalCode, String country,
				String state) {
			// The country argument is not copied, and the building number keeps the value from
			// createEmptyAddress.
			Location2 addressComponents = AppUtils.createEmptyAddress();
			if (landmarkName != null)
				addressComponents.setLandmarkName(landmarkName);
			if (streetName != null)
				addressComponents.setStreet(streetName);
			if (cityName != null)
				addressComponents.setCity(cityName);
			if (state != null)
				addressComponents.setState(state);
			if (postalCode != null)
				addressComponents.setPostalCode(postalCode);
			final String formattedAddress = AppUtils
					.formatAddress(addressComponents.getLandmarkName(),
							addressComponents.getBuildingNumber(),
							addressComponents.getStreet(),
							addressComponents.getCity(),
							addressComponents.getState(),
							addressComponents.getPostalCode());
			addressInput.setText(formattedAddress);
			// The mode and type are set before showCurrentTab so that it enters manual entry on
			// the address tab; then the address is resolved like typed text.
			locationMode = 3002;
			locationType = 0;
			showCurrentTab();
			mapSearchListener.onAddressSelected(addressInput.getText()
					.toString(), addressComponents);
		}
	};

	@Override
	public void onResume() {
		// The embedded map resumes before the fragment's own resume.
		localActivityManager.dispatchResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		AppUtils.hideKeyboard(getActivity());
		// The finishing flag tells the manager whether the embedded activity is pausing for good.
		localActivityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroys the embedded map activity, passing whether the host is finishing.
		localActivityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}

	@Override
	public String toString() {
		// Returns the same tag that onCreateView records as the current fragment.
		return fragmentTag;
	}

}
