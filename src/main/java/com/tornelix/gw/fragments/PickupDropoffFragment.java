package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.tornelix.companycar.R;
import com.tornelix.gw.adapter.PlaceSuggestionAdapter;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.Favorite;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PredictionsResult;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupDropoffFragment extends Fragment
{

	/**
	 * Sent to Crashlytics as the current fragment in onCreateView, and returned by toString.
	 */
	private final String screenName = "PickupDropoff";

	// Saved locations of the user
	public List<Location2> savedLocations = null;
	// Place predictions shown in the address autocomplete, as JSON objects
	public static ArrayList<JSONObject> placePredictions = null;

	/**
	 * Read for the meet-point mode and the optional-fields mode. It is set in onActivityCreated
	 * before that method calls showAirportMode, which reads it.
	 */
	private RideCache tripSettings = null;
	private View rootView = null;
	/**
	 * Two ring overlays that onActivityCreated adds on top of the map tab content. Both start
	 * hidden, and only the track-centre handlers make one of them visible.
	 */
	private PinView mapPinView;
	private PinView otherPinView;
	
	private RideApiClient placesService = null;
	/**
	 * Read from the PREFS_FILE shared preferences in onActivityCreated, and passed with the
	 * saved-locations request.
	 */
	private String sessionToken = "";
	
	private TabHost tabHost = null;
	private LocalActivityManager localActivityManager = null;
	/**
	 * The map screen hosted in the tab. It is used for camera moves, address lookups,
	 * auto-centring and location updates, and onCreateView registers the centre and selection
	 * callbacks on it.
	 */
	private MyMapActivity mapActivity = null;
	
	private Button favoriteButton = null;
	private Button contactsButton = null;
	private Button deleteStopButton = null;
	
	/**
	 * The stop being edited, which is what returnToCaller reports. User edits of the address text,
	 * and entering current-location or track-centre mode, replace it with a new empty address.
	 */
	private Location2 currentStop=null;
	
	private AutoCompleteTextView addressInput = null;
	/**
	 * 3000 is current position, 3001 is track map centre and 3002 is manual entry, as set by the
	 * three mode buttons. showCurrentMode switches on it to restore the matching panel.
	 */
	private int mode = 3000;
	private Button currentPosButton = null;
	private Button trackCenterButton = null;
	private Button manualPosButton = null;

	private ImageButton addressTypeButton = null;
	private ImageButton airportTypeButton = null;
	/**
	 * 0 for a street address and 1 for an airport. It picks the validator in a save and the branch
	 * in returnToCaller. An intent value of -1 is mapped to 0 in onActivityCreated.
	 */
	private int addressType = 0;

	private LinearLayout addressLayout = null;
	private LinearLayout airportLayout = null;

	private TextView airportText = null;
	private TextView airlineText = null;

	/**
	 * Read from the intent extra TYPE_MAP, with a default of 1100. It sets the screen title, the
	 * marker colour and the delete button, and is passed on to the airport and airline picker.
	 */
	private int mapType = 1100;

	// set while an address lookup is in progress
	private boolean searching = false;

	// identifies that the editing of address is
	// happening programmatically
	private boolean settingTextProgrammatically = false;
	/**
	 * Read from the intent extra TYPE_SCREEN. 4001 hides airline and flight and skips their
	 * checks. For delete, 4002 and 4000 pick which parent screen's button is clicked, and any
	 * other value clicks the rate lookup reset.
	 */
	private int screenType = 4000;
	
	/**
	 * 5000 for the pickup map type 1100 and 5001 otherwise. It is passed to every camera move and
	 * airport move on the map.
	 */
	private int markerColor = 5000;
	/**
	 * Picks which pin overlay track-centre mode shows, and whether showTrackCenterMode asks the
	 * map to refresh its centre location.
	 */
	private boolean useCurrentLocation = true;
	private LinearLayout editAirportLayout = null;
	private LinearLayout editAirlineLayout = null;
	
	/**
	 * Index of the last favourite picked. It is handed to the choice dialog as the "position"
	 * argument, so reopening the dialog can start from the same entry.
	 */
	private int selectedFavoritePosition = 0;
	/**
	 * Set by a save request, and cleared once the stop is returned or an address fails validation
	 * or its lookup.
	 */
	private boolean pendingSave = false;
	
	private EditText flightNumberInput =null;
	
	/**
	 * Copied from the ride settings. A value of 1 makes airline and flight optional in
	 * isAirportInputValid and changes their hints.
	 */
	private int optionalFieldsMode = 0;
	private EditText airportNotesInput = null;
	private EditText addressNotesInput = null;
	private LinearLayout meetPointLayout = null;
	private ListPopupWindow meetPointPopup = null;
	private ArrayList<Favorite> meetPoints = null;
	private ArrayList<String> meetPointNames = null;
	private TextView meetPointText = null;

	/**
	 * Set only after a saved address fills the stop, and cleared by every text change in the
	 * address field. While it is true, Save returns the stop without a new lookup.
	 */
	private boolean addressResolved = false;

	/**
	 * The near-airport question dialog. Both answer listeners dismiss it before acting.
	 */
	private Dialog nearAirportDialog = null;
	
	private LinearLayout tabHostContainer = null;

	/**
	 * Loaded by initColors, which has to run before highlightTypeButtons uses it.
	 * onActivityCreated calls them in that order.
	 */
	private int silverColor;

	/**
	 * Static and shared by all instances. isNearAirport sets it to the matching airport, and the
	 * dialog text and the Yes handler read it, so they may only run after a true result.
	 */
	private static Airport nearbyAirport = null;

	private void initColors(){
		silverColor = getResources().getColor(R.color.silver);
	}

	/**
	 * Returns the selected stop to the calling activity and finishes it.
	 */
	private void returnToCaller()
	{
		// Each branch puts empty strings in the keys for the other type's street or airport
		// fields, so the caller does not keep the other type's previous values.
		Intent intent = new Intent();
		// The caller gets 0 for an address and 1 for an airport. This is the same extra
		// onActivityCreated reads when the screen is opened again, so a returned stop can be
		// edited again.
		intent.putExtra("TYPE_ADDRESS_ON_MAP", addressType == 0 ? 0 : 1);

		if (addressType == 0)
		{
			intent.putExtra("LANDMARK_NAME_ON_MAP", currentStop.getLandmarkName());

			intent.putExtra("STREET_ON_MAP", currentStop.getStreet());
			intent.putExtra("BUILDING_NUMBER_ON_MAP", currentStop.getBuildingNumber());
			intent.putExtra("CITY_ON_MAP", currentStop.getCity());
			intent.putExtra("STATE_ON_MAP", currentStop.getState());
			intent.putExtra("POSTAL_CODE_ON_MAP", currentStop.getPostalCode());
			
			intent.putExtra("AIRPORT_NAME_ON_MAP","");
			intent.putExtra("AIRPORT_CODE_ON_MAP", "");
			intent.putExtra("AIRLINE_CODE_ON_MAP", "");
			intent.putExtra("AIRLINE_NAME_ON_MAP", "");
			intent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			
			intent.putExtra("NOTES", currentStop.getNotes());	
			
			// The stop id is always AppConstants.defaultIndex, the same index shown in the title
			// of an intermediate stop.
			intent.putExtra("STOP_ID", AppConstants.defaultIndex);
			intent.putExtra("MEET_POINT","");

			intent.putExtra("COORDINATE", currentStop.getCoordinate());
		}
		else
		{
			intent.putExtra("STREET_ON_MAP", "");
			intent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			intent.putExtra("CITY_ON_MAP", "");
			intent.putExtra("STATE_ON_MAP", "");
			intent.putExtra("POSTAL_CODE_ON_MAP", "");
			
			intent.putExtra("AIRPORT_NAME_ON_MAP", currentStop.getAirportName());
			intent.putExtra("AIRPORT_CODE_ON_MAP", currentStop.getAirportCode());
			intent.putExtra("AIRLINE_CODE_ON_MAP", currentStop.getAirlineCode());
			intent.putExtra("AIRLINE_NAME_ON_MAP", currentStop.getAirlineName());
			intent.putExtra("FLIGHT_NUMBER_ON_MAP", currentStop.getFlightNumber());

			intent.putExtra("NOTES", currentStop.getNotes());	
			intent.putExtra("STOP_ID", AppConstants.defaultIndex);
			intent.putExtra("MEET_POINT", currentStop.getMeetPointId());
			intent.putExtra("COORDINATE", currentStop.getCoordinate());
		}

		// The result is set before finish so that it is delivered to the calling activity.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Checks if the given latitude and longitude pair 
	 * is within a defined distance from any of the airports.
	 * 
	 * @param coord The coordinate to check
	 * @return Whether the coordinate is near an airport or not.
	 */
	public static boolean isNearAirport(Coordinate coord)
	{
		boolean nearAirport =false;
		try
		{
			// A Location with an empty provider is only used as a point for distanceTo, which
			// returns the distance in metres as a float.
			Location locationA = new Location("");
			locationA.setLatitude(coord.getLatitude());
			locationA.setLongitude(coord.getLongitude());
	
			// Airports are checked in list order. The first one in range is stored in
			// nearbyAirport and the loop stops, so a closer airport later in the list is not
			// considered.
			for(Airport airport : AppUtils.allAirports){
				Location locationB = new Location("");
	
				Coordinate airportCoord = airport.getCoordinate();
				locationB.setLatitude(airportCoord.getLatitude());
				locationB.setLongitude(airportCoord.getLongitude());
	
				float distance = locationA.distanceTo(locationB);
				
				// As a worked example, a point 3,000 m from an airport counts as near, and one
				// 3,300 m away does not.
				if(distance < 3218.68)//2miles in meters
				{
					nearAirport = true;
					nearbyAirport = airport;
					break;
				}
			}
		}
		catch(Exception e)
		{AppUtils.logError(e); nearAirport = false;}
		// Any exception, such as a coordinate that is null, is logged and gives false. In that
		// case nearbyAirport keeps whatever value it had before.
		return nearAirport;
	}

	/**
	 * Looks up typed address text with the Google Maps geocoding service on a background thread,
	 * then writes the first result into currentStop on the UI thread. It also finishes a pending
	 * save or ends it with a message.
	 */
	class GeocodeTask extends AsyncTask
	{
		/**
		 * After fetchGeocodeJson runs, this holds the URL-encoded form of the address.
		 */
		String query = "";
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Only the first string parameter is used as the address.
			return fetchGeocodeJson((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			applyGeocodeResult((JSONObject) result);
		}

		@Override
		protected void onPreExecute()
		{}

		protected JSONObject fetchGeocodeJson(String ... params)
		{
			// If UTF-8 encoding were rejected, the raw text would stay in the query unencoded.
			query = params[0];

			// Build URL to request geocode information
			try
			{query = URLEncoder.encode(query, "utf-8");}

			catch(UnsupportedEncodingException e1)
			{AppUtils.logError(e1);}

			// The address is sent URL-encoded in the query string. For example, "1 Main St"
			// becomes "1+Main+St".
			HttpGet httpGet = new HttpGet(
					AppConstants.GOOGLE_API_BASE + "/maps/api/geocode/json?address="
							+ query + "&sensor=true");

			// A new client is made for each lookup, and its connection manager is shut down in
			// finally whether or not the request succeeded.
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();

			try
			{
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// The reply is UTF-8, so characters are decoded rather than read byte by byte.
				InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
				int b;
				while((b = stream.read()) != - 1) stringBuilder.append((char) b);
				stream.close();
			}
			catch(ClientProtocolException e)
			{AppUtils.logError(e);}
			catch(IOException e)
			{AppUtils.logError(e);}
			finally
			{client.getConnectionManager().shutdown();}

			// When the request failed, the body is empty, parsing fails and this empty object is
			// returned. applyGeocodeResult then finds no status, leaves the stop unchanged, ends
			// the save and says there is no connection.
			JSONObject jsonObject = new JSONObject();
			try
			{jsonObject = new JSONObject(stringBuilder.toString());}
			catch(JSONException e)
			{AppUtils.logError(e);}

			return jsonObject;
		}

		/**
		 * Only the first result is read. Each of its address components is classified by the first
		 * entry of its types array, and the city, state and other values found overwrite
		 * currentStop.
		 */
		protected void applyGeocodeResult(JSONObject jsonObject)
		{
			String country = "";
			String state = "";
			String city = "";
			String streetNumber = "";
			String postal = "";
			String streetName = "";
			try
			{
				// If the status is missing, as in the empty object returned after a failed
				// request, this throws. The outer catch then decides the message based on whether
				// a status exists.
				if(jsonObject.getString("status").equalsIgnoreCase("OK"))
				{
					JSONArray array = jsonObject.getJSONArray("results")
							.getJSONObject(0).getJSONArray("address_components");

					// For each component, street_number, administrative_area_level_1, country and
					// postal_code take short_name, and route takes long_name. Neighborhood,
					// locality and sublocality_level_1 all write city, so the last of these in the
					// array wins: [locality "Springfield", neighborhood "Downtown"] leaves city
					// "Downtown".
					for(int i = 0; i < array.length(); i ++ )
					{
						String typeName = "";
						try
						{
							typeName = ((JSONArray) (( (JSONObject) array.get(i) ).get("types")))
									.getString(0);
						}
						catch(JSONException e)
						{
							i++;
							typeName = ((JSONArray) (( (JSONObject) array.get(i) ).get("types")))
									.getString(0);
						}
						
						if(typeName.compareTo("street_number") == 0)
						{	
							
							streetNumber = ( (JSONObject) array.get(i) ).getString("short_name");
						}

						String type = ((JSONArray) (( (JSONObject) array.get(i) ).get("types")))
								.getString(0);

						if(type.compareTo("route") == 0)
						{
							streetName = ( (JSONObject) array.get(i) ).getString("long_name");
						}

						String type2 = ((JSONArray) ( (JSONObject) array.get(i) ).get("types"))
								.getString(0);

						if(type2.compareTo("neighborhood") == 0)
						{city = ( (JSONObject) array.get(i) ).getString("long_name");}
						else if(type2.compareTo("locality") == 0)
						{city = ( (JSONObject) array.get(i) ).getString("long_name");}
						else if(type2.compareTo("sublocality_level_1") == 0)
						{city = ( (JSONObject) array.get(i) ).getString("long_name");}

						String typeName2 = ((JSONArray) ((JSONObject) array.get(i)).get("types"))
								.getString(0);
						if(typeName2.compareTo("administrative_area_level_1") == 0)
						{state = ( (JSONObject) array.get(i) ).getString("short_name");}

						String typeName3 = ((JSONArray) ((JSONObject) array.get(i)).get("types"))
								.getString(0);
						if(typeName3.compareTo("country") == 0)
						{country = ( (JSONObject) array.get(i) ).getString("short_name");}

						String typeName4 = ((JSONArray) ( (JSONObject) array.get(i) ).get("types"))
								.getString(0);

						if(typeName4.compareTo("postal_code") == 0)
						{postal = ( (JSONObject) array.get(i) ).getString("short_name");}
					}

					// If reading the coordinate fails, the error is logged and the component copy
					// below still runs, so currentCoordinate keeps its earlier value.
					try
					{
						double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
								.getJSONObject("geometry").getJSONObject("location")
								.getDouble("lng");

						double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
								.getJSONObject("geometry").getJSONObject("location")
								.getDouble("lat");
						
						// currentCoordinate is shared with onAddressSelected, which sets it from
						// the location it is given before a lookup starts.
						if(currentCoordinate == null)
							currentCoordinate = new Coordinate();
						currentCoordinate.setLatitude(lat);
						currentCoordinate.setLongitude(lng);
						
						// Track-centre mode (3001) passes true as the last moveCameraTo argument
						// and every other mode passes false. onAddressSelected makes the same
						// choice.
						if(PickupDropoffFragment.this.mode == 3001)
							mapActivity.moveCameraTo(new LatLng(currentCoordinate.getLatitude(), currentCoordinate.getLongitude()), markerColor, true);
						else //ManualPosition
							mapActivity.moveCameraTo(new LatLng(currentCoordinate.getLatitude(), currentCoordinate.getLongitude()), markerColor, false);
						
					}
					catch(Exception e)
					{AppUtils.logError(e);}

					// The found components overwrite currentStop. The landmark is replaced only
					// when the address notes field has text, and otherwise keeps its previous
					// value.
					currentStop.setBuildingNumber(streetNumber);
					currentStop.setCity(city);
					currentStop.setCoordinate(currentCoordinate);
					currentStop.setState(state);
					currentStop.setCountryCode(country);
					currentStop.setStreet(streetName);
					currentStop.setPostalCode(postal);
					currentStop.setAddressType(0);
					if(!addressNotesInput.getText().toString().equals(""))
					{currentStop.setLandmarkName(addressNotesInput.getText().toString());}

					AppUtils.hideKeyboard(getActivity());
					
					// Clearing searching lets editorActionListener stop consuming keyboard actions
					// once the lookup has answered.
					searching = false; 
					
					// Only a save in progress continues from here. Lookups started by typing, a
					// favourite or a map pick just update the stop and the camera.
					if(pendingSave){
						// The near-airport question comes before validation. Its Yes answer
						// switches to airport type and its No answer returns the address.
						// pendingSave is cleared so that a later lookup cannot finish the save on
						// its own.
						if(addressType == 0
								&& PickupDropoffFragment.isNearAirport(currentStop.getCoordinate()))
						{
							nearAirportDialog = AppUtils.createAirportNearbyDialog(
									getActivity(), "Address is near an Airport.\n" +
											"Is this a Pick-Up at " + nearbyAirport.getCode()+
											"\n("+nearbyAirport.getName()+")?",
											nearAirportYesListener, nearAirportNoListener);
							pendingSave = false;
						}
						else if((addressType == 0 && isAddressInputValid() ||
								(addressType == 1 && isAirportInputValid())))
						{
							// currentStop was marked as type 0 above, so here the airport name,
							// airport code, airline code and flight number are blanked before
							// returning.
							if(currentStop.getAddressType() == 0){
								currentStop.setAirportName("");
								currentStop.setAirportCode("");
								currentStop.setAirlineCode("");
								currentStop.setFlightNumber("");
							}
							else{
								currentStop.setStreet("");
								currentStop.setBuildingNumber("");
								currentStop.setCity("");
								currentStop.setState("");
								currentStop.setPostalCode("");
							}
							returnToCaller();
							pendingSave = false;
						}
					}
				}
				else
				{
					// The save ends here, so a later lookup does not finish it.
					searching = false;
					pendingSave = false;
					// When the fragment has no activity, getActivity().getTitle() throws here. The
					// catch then shows a toast only if an activity is present, and otherwise shows
					// nothing.
					try { AppUtils.showMessageDialog(
							PickupDropoffFragment.this.getActivity(),
							getActivity().getTitle().toString(), "This address is invalid. Please enter a valid address.",
							null); }
					catch (NullPointerException ne) {
						if (PickupDropoffFragment.this.getActivity() != null)
							AppUtils.showToast(getActivity(), "This address is invalid. Please enter a valid address.");
					}
				}
			}
			catch(JSONException e1)
			{
				// Reached when the status or result structure is missing. A reply that has a
				// status but broken results is reported as an invalid address, and the empty
				// object from a failed request is reported as no connection.
				AppUtils.logError(e1);
				searching = false;
				pendingSave = false;
				if(getActivity() != null)
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							jsonObject.has("status") ? "This address is invalid. Please enter a valid address."
									: getString(R.string.no_connection), null);
			}
		}
	}
	
	// Receives the user's saved locations
	private RideApiClient.ResultCallback placesCallback = new RideApiClient.ResultCallback(){

		@Override
		public void onResult(ApiResponse response) 
		{
			// Code 999 with a PredictionsResult appends them to savedLocations. Code -1
			// shows nothing. Any other code shows the server message, or a generic error when the
			// message is blank.
			if (response.getCode()==999){
				// A 999 response that is not a PredictionsResult is ignored without any message.
				if (response instanceof PredictionsResult)
				{
					PredictionsResult res = (PredictionsResult)response;
					// savedLocations must exist before the request is sent; it is created just before
					// getUserLocationsAll is called.
					savedLocations.addAll(res.getLocations());
			}
		}
			else if(response.getCode()!=-1)
			{
				// A message that is only whitespace counts as blank and gets the generic text.
				if(response.getMessage() != null && response.getMessage().trim().length() != 0)
				{
					AppUtils.showMessageDialog(
							PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(),
							response.getMessage(), null);
				}
				else
				{
					AppUtils.showMessageDialog(
							PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(),
							"An error occured", null);
				}
			}
		}
	};
	
	// Receives an address chosen by the hosting activity and fills the address fields
	private MyMapActivity.RideInfoCallback addressSelectListener =new MyMapActivity.RideInfoCallback(){
		// Called by the hosting activity with a contact's postal parts. The country argument is
		// not copied. A null part leaves the value that createEmptyAddress gave.
		@Override
		public void onContactAddressSelected(String landmarkName, String city, String street, String postalCode, String country, String state)
		{
			Location2 location = AppUtils.createEmptyAddress();
			if(landmarkName != null) location.setLandmarkName(landmarkName);
			if(street != null) location.setStreet(street);
			if(city != null) location.setCity(city);
			if(state != null) location.setState(state);
			if(postalCode != null) location.setPostalCode(postalCode);

			// Setting the text fires the address text watcher, which replaces currentStop with an
			// empty address. So onAddressSelected below is handed that new stop rather than
			// location, and it geocodes the text unless that stop is already complete.
			addressInput.setText(AppUtils.formatAddress(location.getLandmarkName(), location.getBuildingNumber(),
					location.getStreet(), location.getCity(), location.getState(), location.getPostalCode()));
			// mode is set to 3002 before showCurrentMode, so that method opens the manual entry
			// panel instead of asking for the device position.
			mode = 3002;
			PickupDropoffFragment.this.addressType = 0;
			PickupDropoffFragment.this.showCurrentMode();

			stopSelectListener.onAddressSelected(addressInput.getText().toString(), currentStop);
		}
	};
	
	// Receives addresses and airports selected on the map
	private MyMapActivity.AddressSelectionListener stopSelectListener =  new MyMapActivity.AddressSelectionListener(){

		// The common path for address stops. Non-empty text with a complete location is taken as
		// it is. Anything else starts a serial GeocodeTask on the text, whose result then finishes
		// or abandons a pending save.
		@Override
		public void onAddressSelected(String address, Location2 location)
		{
			// Empty text only shows the invalid-address dialog, and pendingSave is left as it is.
			if(!"".equals(address)){
				addressInput.setText(address);
	
				// Transferring the Address notes from edittext to current address object 
				String addressNotes = addressNotesInput.getText().toString();
				// The notes go into both objects because location may replace currentStop a few
				// lines below.
				if(!addressNotes.equals("")){currentStop.setNotes(addressNotes); location.setNotes(addressNotes);}
	
				// currentCoordinate is taken from location before the completeness test, so a
				// later lookup that finds no geometry keeps this value.
				currentCoordinate = location.getCoordinate();
	
				if(location != null && isStopComplete(location))
				{
					// A complete location becomes the current stop as a whole, replacing the
					// fields held before.
					currentStop = location;
	
					if(mode==3001)
						mapActivity.moveCameraTo(new LatLng(currentCoordinate.getLatitude(), currentCoordinate.getLongitude()), markerColor, true);
					else //ManualPosition
						mapActivity.moveCameraTo(new LatLng(currentCoordinate.getLatitude(), currentCoordinate.getLongitude()), markerColor, false);
	
	
					// A complete stop in a pending save is returned straight away, without calling
					// isAddressInputValid or checking for a nearby airport.
					if(pendingSave){
						returnToCaller();
						pendingSave = false;
					}
				}
				else
				{
					// Lookups share the serial executor, so they run one at a time in order, and
					// the result of the later text overwrites the earlier one.
					new GeocodeTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,new String[] { address });
				}
			}
			else{
				try
				{
				if( getActivity() != null)
					AppUtils.showMessageDialog(
							PickupDropoffFragment.this.getActivity(), getActivity().getTitle().toString(),
							"This address is invalid. Please enter a valid address.",
							null); }
			catch(Exception e)
			{ AppUtils.logError(e);}
			}
		}

		public void confirmSelection()
		{
			PickupDropoffFragment.this.returnToCaller();
		}

		// Receives an airport chosen on the map and marks currentStop as an airport. During a save
		// it copies the flight, notes and meet point from the form before validating and
		// returning.
		@Override
		public void onAddressSelectedWithLocation(String airportCode, String airportName,
				Coordinate coord)
		{
			currentStop.setAddressType(1);
			currentStop.setAirportCode(airportCode);
			currentStop.setAirportName(airportName);
			currentStop.setCoordinate(coord);

			AppUtils.hideKeyboard(getActivity());
			searching = false;

			if(pendingSave){

				String flight = flightNumberInput.getText().toString();
				if(!flight.equals("")){currentStop.setFlightNumber(flight);}

				String notes = airportNotesInput.getText().toString();
				if(!notes.equals("")){currentStop.setNotes(notes);}

				String meetPoint = meetPointText.getText().toString();
				if(meetPoint!=null && !meetPoint.equals("")){
					// The meet point is stored by id, so the shown name is mapped back through the
					// meetPoints list.
					int meetPointId = AppUtils.findIdByName(meetPoints, meetPoint);
					currentStop.setMeetPointId(meetPointId);
				}

				// The screen's selected type picks the validator. currentStop is type 1 here, so
				// its street fields are blanked before confirmSelection returns it.
				if((addressType == 0 && isAddressInputValid() ||
						(addressType == 1 && isAirportInputValid())))
				{
					if(currentStop.getAddressType() == 0){
						currentStop.setAirportName("");
						currentStop.setAirportCode("");
						currentStop.setAirlineCode("");
						currentStop.setFlightNumber("");
					}
					else{
						currentStop.setStreet("");
						currentStop.setBuildingNumber("");
						currentStop.setCity("");
						currentStop.setState("");
						currentStop.setPostalCode("");
					}
					confirmSelection();
					pendingSave = false;
				}
			}
		}
	};

	// Receives the address at the map center
	private MyMapActivity.CenterCallback placeSelectListener =new MyMapActivity.CenterCallback(){

		@Override
		public void onCenterAddress(String locationName, Location2 location)
		{
			// A null location still leaves a new Location2 here rather than the previous stop.
			currentStop = new Location2();
			if(location!=null)
			{
				currentStop = location;
			}

			// Writing the address below replaces currentStop with an empty address, so the map's
			// components are kept here and handed on.
			Location2 centreStop = currentStop;
			// While the flag is set, a focus change on the address field re-runs showAddressMode
			// even when mode is already 3002.
			settingTextProgrammatically = true;
			addressInput.setText(locationName);
			stopSelectListener.onAddressSelected(locationName, centreStop);
			settingTextProgrammatically = false;
		}
	};
	
	// Receives the resolved current address
	private MyMapActivity.AddressCallback pinSelectListener = new MyMapActivity.AddressCallback() {
		// Called with the resolved device position after showCurrentLocationMode asks for it. The
		// text and location go through the same selection path as a map-centre address.
		@Override
		public void onAddressResolved(Location2 address, String formattedAddress, Coordinate coordinate) {
			settingTextProgrammatically = true;
			addressInput.setText(formattedAddress);
			stopSelectListener.onAddressSelected(formattedAddress, address);
			settingTextProgrammatically = false;
		}
	};

	/**
	 * Button Listeners
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Every button in this listener first stops the map's location updates, including a
			// delete that is later cancelled.
			mapActivity.stopLocationListener();
			switch(v.getId())
			{
				case R.id.btnContacts : {
					if (AppUtils.isNetworkAvailable(getActivity()))
					{
						AppUtils.hideKeyboard(getActivity());
						Intent intent = new Intent(
								Intent.ACTION_PICK,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
						// The picker is started from the activity with request code 1000, so its
						// result goes to the activity, not to this fragment.
						getActivity().startActivityForResult(intent, 1000);
					} else
					{
						AppUtils.showMessageDialog(
								getActivity(), getActivity().getTitle().toString(),
								getString(R.string.no_connection), null);
					}
				}
				break;
				case R.id.btnFavorite: {
					if (AppUtils.isNetworkAvailable(getActivity()))
					{
						// savedLocations is filled asynchronously by placesCallback, so a tap
						// before the reply arrives shows the no-favourites message.
						if(PickupDropoffFragment.this.savedLocations.size()>0){
							LocationChoiceDialogFragment choiceDialog = new LocationChoiceDialogFragment(savedLocations, favoriteSelectListener);
							Bundle args = new Bundle();
							args.putInt("position", selectedFavoritePosition);
							choiceDialog.setArguments(args);
							choiceDialog.show(getActivity().getSupportFragmentManager(), "dialog_favorite_location");
						}
						else{
							AppUtils.showMessageDialog(
									PickupDropoffFragment.this.getActivity(), getActivity().getTitle().toString(),
									getString(R.string.no_favorite_locations), null);
						}
					} else
					{
						AppUtils.showMessageDialog(
								PickupDropoffFragment.this.getActivity(), getActivity().getTitle().toString(),
								getString(R.string.no_connection), null);
					}
				}
				break;
				case R.id.btnDeleteStop: {
					// Offline, a delete tap does nothing, with no message.
					if (AppUtils.isNetworkAvailable(getActivity()))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle("Do you want to delete this stop?");
						builder.setPositiveButton("Ok",
								new android.content.DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										// Confirming clicks the parent screen's button chosen by
										// screenType, then finishes this activity without setting
										// a result.
										if(screenType == 4002)
											RideDetailsFragment.submitButton.performClick();
										else if(screenType == 4000)
											BookRideFragment.bookButton.performClick();
										else
											MyRateLookupFragment.resetButton.performClick();
										getActivity().finish();
									}
								});

						builder.setNegativeButton("Cancel",
								new android.content.DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{}
								});
						builder.show();
					}
				}
				break;
			}
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener(){
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    // Returning true consumes the action. Every action is consumed while a lookup runs,
		    // and the search and enter actions are consumed at any time, so the keyboard never
		    // starts a search of its own.
		    return searching || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL;
        }
	};
	
	private View.OnClickListener currentPosClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Acts only when leaving another mode. It clears the notes, hides both pins and
			// empties currentStop through showCurrentLocationMode before the device address is
			// requested.
			if(mode!=3000)
			{
				//Clear associated Notes field
				addressNotesInput.setText("");
				
				otherPinView.setVisibility(View.GONE);
				mapPinView.setVisibility(View.GONE);
				
	            showCurrentLocationMode();
				mode=3000;
			}
		}
	};

	private View.OnClickListener nearAirportYesListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v){
			if(nearAirportDialog != null && nearAirportDialog.isShowing())
				nearAirportDialog.dismiss();

			// Clicking the airport type button switches to airport mode, and because
			// airportEditPending is then set, it also opens the airport picker. The stop is
			// prefilled from nearbyAirport.
			airportTypeButton.performClick();
			airportText.setText(nearbyAirport.getCode()+" ("+nearbyAirport.getName()+")");

			currentStop.setAirportCode(nearbyAirport.getCode());
			currentStop.setAirportName(nearbyAirport.getName());
			currentStop.setCoordinate(nearbyAirport.getCoordinate());
		}
	};

	private View.OnClickListener nearAirportNoListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v){
			if(nearAirportDialog != null && nearAirportDialog.isShowing())
				nearAirportDialog.dismiss();
			
			// No keeps the stop as an address and returns it without validation.
			returnToCaller();
		}
	};
	
	private View.OnClickListener trackCenterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//Clear associated Notes field
			addressNotesInput.setText("");
			
			// Exactly one pin overlay is shown for track-centre mode, chosen by
			// useCurrentLocation.
			if(useCurrentLocation){
				otherPinView.setVisibility(View.GONE);
				mapPinView.setVisibility(View.VISIBLE);
			}
			else{
				otherPinView.setVisibility(View.GONE);
				otherPinView.setVisibility(View.VISIBLE);
			}
			
			// Re-tapping while already in mode 3001 only clears the notes and resets the pins. The
			// map centre is not requested again.
			if(mode!=3001)
			{
				PickupDropoffFragment.this.showTrackCenterMode();
				mode=3001;
			}
		}
	};

	private View.OnClickListener manualPosClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Manual entry hides both pins and focuses the address field. currentStop is kept, so
			// the last address stays until the text changes.
			if(mode!=3002){
				otherPinView.setVisibility(View.GONE);
				mapPinView.setVisibility(View.GONE);
				showAddressMode();
				mode=3002;
			}
		}
	};

	private View.OnClickListener addressTypeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Acts only when airport type is selected. The pin for track-centre mode is shown
			// again before the address panel comes back in its saved mode.
			if(addressType != 0){
				if(mode==3001)
				{
					if(useCurrentLocation){
						otherPinView.setVisibility(View.GONE);
						mapPinView.setVisibility(View.VISIBLE);
					}
					else{
						otherPinView.setVisibility(View.GONE);
						otherPinView.setVisibility(View.VISIBLE);
					}
				}
				
				mapActivity.stopLocationListener();
				showCurrentMode();
				addressType = 0;
			}
		}
	};

	private View.OnClickListener airportTypeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(addressType != 1){
				otherPinView.setVisibility(View.GONE);
				mapPinView.setVisibility(View.GONE);
				mapActivity.stopLocationListener();
				// The flag makes the next showAirportMode open the airport picker once.
				// showAirportMode clears it afterwards.
				airportEditPending = true;
				showAirportMode();
				addressType = 1;
			}
		}
	};
	
	// Opens the screen for choosing the airport
	private View.OnClickListener editAirportClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), AirportsAirlinesActivity.class);
			// 2100 asks the picker for airports, and request code 2102 identifies the reply. The
			// current code is passed so that the picker can show it.
			intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2100);
			intent.putExtra("TYPE_MAP", mapType);
			intent.putExtra("AIRPORT_CODE_ON_MAP", currentStop.getAirportCode());
			getActivity().startActivityForResult(intent, 2102);
		}
	};
	
	// Opens the screen for choosing the airline
	private View.OnClickListener editAirlineClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), AirportsAirlinesActivity.class);
			// 2101 asks for airlines with request code 2103, and the current airline code is
			// passed along.
			intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2101);
			intent.putExtra("TYPE_MAP", mapType);
			intent.putExtra("AIRLINE_CODE_ON_MAP", currentStop.getAirlineCode());
			getActivity().startActivityForResult(intent, 2103);
		}
	};

	
	private View.OnClickListener meetPointClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A new popup is built on each tap from meetPointNames, which onActivityCreated fills
			// only when meet-point mode is 1.
			meetPointPopup = new ListPopupWindow(getActivity());
			ArrayAdapter<String> meetPointAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, meetPointNames);
			meetPointPopup.setAdapter(meetPointAdapter);
			meetPointPopup.setModal(true);
			// The content width is fixed at 1000 pixels, whatever the anchor's width.
			meetPointPopup.setContentWidth(1000);
			meetPointPopup.setAnchorView(meetPointLayout);
			
			meetPointPopup.setOnItemClickListener(meetPointItemClickListener);
			meetPointPopup.show();
		}
		
	};
	private AdapterView.OnItemClickListener meetPointItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// The same position indexes both lists, because onActivityCreated adds the names in
			// meetPoints order.
			meetPointText.setText(meetPointNames.get(position));
			currentStop.setMeetPointId(meetPoints.get(position).getId());
			
			if(meetPointPopup!=null && meetPointPopup.isShowing())
			{meetPointPopup.dismiss();}
		}
		
	};
	
	/**
	 * Handed to the hosting activity. It writes airline or airport picks into currentStop and the
	 * labels, and an airport pick also recentres the map.
	 */
	private MyMapActivity.RideListener airportPickListener = new MyMapActivity.RideListener() {
		@Override
		public void onAirlineSelected(String airlineCode, String airlineName) {
			currentStop.setAirlineCode(airlineCode);
			currentStop.setAirlineName(airlineName);
			
			airlineText.setText(AppUtils.formatLabel(airlineCode, airlineName));
		}
		
		@Override
		public void onAirportSelected(String airportName, String airportCode,
				Coordinate airportCoord) {
			currentStop.setAirportName(airportName);
			currentStop.setAirportCode(airportCode);
			currentStop.setCoordinate(airportCoord);
			
			airportText.setText(AppUtils.formatLabel(airportCode, airportName));
			
			mapActivity.moveToAirport(airportCode, airportName, markerColor, airportCoord);
		}
	};
	
	private LocationChoiceDialogFragment.OnLocationChosenListener favoriteSelectListener = new LocationChoiceDialogFragment.OnLocationChosenListener() {
		@Override
		public void onLocationSelected(int position) {
			selectedFavoritePosition = position;
			Location2 favorite = savedLocations.get(position);
			int type = favorite.getAddressType();
			
			// Type 0 fills the address form and stop, type 1 shows the airport, and any other type
			// does nothing.
			switch(type)
			{
			case 0:
				// Setting the text fires the watcher, which replaces currentStop with an empty
				// address. The favourite's fields are copied onto that new object below, so the
				// copy must come after this line.
				addressInput.setText(AppUtils.formatAddress(favorite.getLandmarkName(),
						favorite.getBuildingNumber(), favorite.getStreet(), favorite.getCity(), favorite.getState(), favorite.getPostalCode()));
				addressNotesInput.setText(favorite.getNotes());
				mode = 3002;
				PickupDropoffFragment.this.addressType = 0;
				PickupDropoffFragment.this.showCurrentMode();
				
				// Without a saved coordinate, resultCoord stays a new Coordinate. geocodeAddress
				// later sets the found point on currentStop if both latitude and longitude are
				// non-zero.
				Coordinate resultCoord = new Coordinate();
				try{
					if(favorite.getCoordinate() != null)
					{
						resultCoord = favorite.getCoordinate();
						mapActivity.moveCameraTo(new LatLng(resultCoord.getLatitude(), resultCoord.getLongitude()), 
								markerColor, false);
					}
					else
					{geocodeAddress(addressInput.getText().toString());}
				}catch(Exception e){AppUtils.logError(e);}
	
				currentStop.setLandmarkName(favorite.getLandmarkName());
				currentStop.setBuildingNumber(favorite.getBuildingNumber());
				currentStop.setStreet(favorite.getStreet());
				
				currentStop.setCity(favorite.getCity());
				currentStop.setState(favorite.getState());
				currentStop.setPostalCode(favorite.getPostalCode());
	
				currentStop.setCoordinate(resultCoord);
				currentStop.setNotes(favorite.getNotes());
				// Set last, after the text change that cleared it, so Save can return this stop
				// without another lookup.
				addressResolved = true;
				break;
			case 1:
				addressType = 1;
				PickupDropoffFragment.this.showAirportMode();
	
				airportText.setText(favorite.getAirportCode());
	
				mapActivity.moveToAirport(favorite.getAirportCode(),
						favorite.getAirportName(), markerColor, favorite.getCoordinate());
				break;
			}
		}
	};

	/**
	 * The first text change in the address field keeps currentStop, so the stop that
	 * onActivityCreated builds from the intent survives its own setText. Every later change
	 * replaces it.
	 */
	private boolean initialTextPending = true;

	// Loads the place details from the given URL
	private JSONObject requestJson(final String url) throws IOException
	{
		// Opens the URL, reads the body line by line and returns the reply's result member as a
		// JSONObject. A reply without result is logged and gives null.
		HttpURLConnection connection = null;
		InputStream jsonStream = null;
		JSONObject res = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();

			jsonStream = connection.getInputStream();

			BufferedReader streamReader = new BufferedReader(
					new InputStreamReader(jsonStream));
			StringBuffer stringBuffer = new StringBuffer();
			String inputStr = "";

			while(( inputStr = streamReader.readLine() ) != null)
			{stringBuffer.append(inputStr);}

			String jsonString = stringBuffer.toString();
			JSONObject output = new JSONObject(jsonString);
			// getString turns the result member into JSON text, which is then parsed again into
			// its own object.
			res = new JSONObject(output.getString("result"));

			streamReader.close();
		}
		catch(Exception e)
		{
			AppUtils.logError(e);
		}
		finally
		{
			jsonStream.close();
			connection.disconnect();
		}
		return res;
	}
	
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Any focus change, gained or lost, switches to manual entry unless mode is already
			// 3002. While text is being set by code, it re-enters manual entry even in 3002.
			if(mode != 3002 || settingTextProgrammatically){
				showAddressMode();
				mode = 3002;
			}
		}
	};
	
	/**
	 * Set when the user switches to airport type, so showAirportMode opens the airport picker
	 * once.
	 */
	boolean airportEditPending = false;
	
	private AdapterView.OnItemClickListener placeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String placeId = "";
	        String location_name = (String) parent.getItemAtPosition(position);
	        if(location_name != null && !location_name.equals(""))
	        {
	        	String description = "";
	        	try{placeId = placePredictions.get(position).getString("place_id");
	        		description = placePredictions.get(position).getString("description");}
	        	catch(JSONException ex){AppUtils.logError(ex);}
	        	
				// The details request names the chosen place id and adds the API key as the last
				// parameter.
				StringBuilder sb = new StringBuilder(
						AppConstants.GOOGLE_API_BASE + "/maps/api/place/details/json?");
				sb.append("placeid=" + placeId+"&");
				sb.append("key=" + AppConstants.apiKey);
				
				
			// The URL, description and the picked text are put in one object, because the task
			// takes a single parameter.
			JSONObject jsonObj = new JSONObject();
			try
			{
				jsonObj.put("url", sb.toString());
				jsonObj.put("description", description);
				jsonObj.put("locationName", location_name);
			}
			catch(JSONException ex){AppUtils.logError(ex);}
			
			// Detail requests share the serial executor with the geocode lookups, so they complete
			// in the order they were started.
			new PlaceDetailsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new JSONObject[]{jsonObj});
	        }
	        else
	        {
	        	AppUtils.showMessageDialog(getActivity(),
					getActivity().getTitle().toString(),
					"No location is entered",
					null);
	        }
		}
	};
	
	// Loads the details of a chosen place prediction and applies them to the current stop
	private class PlaceDetailsTask extends AsyncTask 
	{
		/**
		 * Stays null when the request or parsing fails, which makes applyDetails show the
		 * could-not-find dialog.
		 */
		JSONObject details = null;
		String locationName = "";
		Coordinate coordinate = new Coordinate();
		
		@Override
		protected JSONObject doInBackground(Object[] params)
		{
			return fetchDetails((JSONObject[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{applyDetails((JSONObject) result);}

		protected JSONObject fetchDetails(JSONObject ... params)
		{
			try
			{
				details = requestJson(params[0].getString("url"));
				locationName = params[0].getString("locationName");
			}
			catch(Exception ex){
				AppUtils.logError(ex);
			}
			
			return details;
		}
		
		protected void applyDetails(JSONObject resultObject)
		{
			if(resultObject != null)
        	{
				String description = "";
				JSONArray result = null;
				String placeName = "", streetNumber = "", streetName = "", 
						city = "", state = "", country = "", postalCode = "";
	        	try{
					// The picked suggestion text is preferred as the description, and the
					// formatted address is used only when no text was picked.
					if(this.locationName != null && !this.locationName.equals(""))
						description = this.locationName;
					else 
						description = resultObject.getString("formatted_address");
					result = resultObject.getJSONArray("address_components");
					
					// The place name is shown as the address notes and later becomes the landmark.
					addressNotesInput.setText(resultObject.getString("name"));
					placeName = resultObject.getString("name");
				}catch(JSONException ex){AppUtils.logError(ex);}
				
	        	String latitude = "", longitude= "";
	        	try{
					JSONObject geoObject = resultObject.getJSONObject("geometry");
					JSONObject locObject = geoObject.getJSONObject("location");
					latitude = locObject.optString("lat");
					longitude = locObject.optString("lng");}
	        	catch(JSONException ex){AppUtils.logError(ex);}
	        	
	        	coordinate.setLatitude(Double.parseDouble(latitude));
	        	coordinate.setLongitude(Double.parseDouble(longitude));
	        	
	        	if(result != null)
	        	{
	        		// Components follow the same first-type rules as GeocodeTask. Each read has
	        		// its own guard, so a malformed component leaves its field empty instead of
	        		// stopping the loop.
	        		for(int i = 0; i < result.length(); i++){
	        			String typeName = "";
	        			try{typeName = ((JSONArray)(((JSONObject)result.get(i)).get("types")))
								.getString(0);}
	        			catch(JSONException ex){AppUtils.logError(ex);}
	        			if(typeName.compareTo("street_number") == 0){
	        				try{streetNumber = ((JSONObject) result.get(i)).getString("short_name");}
	        				catch(JSONException ex){}
	        			}
	        			
	        			String type = "";
	        			try{type = ((JSONArray) (((JSONObject) result.get(i)).get("types")))
								.getString(0);}
	        			catch(JSONException ex){}
	    				if(type.compareTo("route") == 0){
	    					try{streetName = ((JSONObject) result.get(i)).getString("long_name");}
	        				catch(JSONException ex){}
	    				}
	    				
	    				String type2 = "";
	    				try{type2 = ((JSONArray) ((JSONObject) result.get(i)).get("types"))
								.getString(0);}
	    				catch(JSONException ex){}
	    				if(type2.compareTo("neighborhood") == 0){
	    					try{city = ((JSONObject) result.get(i)).getString("long_name");}
	        				catch(JSONException ex){}
	    				}else if(type2.compareTo("locality") == 0){
	    					try{city = ((JSONObject) result.get(i)).getString("long_name");}
	        				catch(JSONException ex){}
	    				}else if(type2.compareTo("sublocality_level_1") == 0){
	    					try{city = ((JSONObject) result.get(i)).getString("long_name");}
	        				catch(JSONException ex){}
	    				}
	    				
	    				String typeName2 = "";
	    				try{typeName2 = ((JSONArray) ((JSONObject) result.get(i)).get("types"))
								.getString(0);}
	    				catch(JSONException ex){}
	    				if(typeName2.compareTo("administrative_area_level_1") == 0){
	    					try{state = ((JSONObject) result.get(i)).getString("short_name");}
	        				catch(JSONException ex){}
	    				}
	    				
	    				String typeName3 = "";
	    				try{typeName3 = ((JSONArray) ((JSONObject) result.get(i)).get("types"))
								.getString(0);}
	    				catch(JSONException ex){}
	    				if(typeName3.compareTo("country") == 0){
	    					try{country = ((JSONObject) result.get(i)).getString("short_name");}
	        				catch(JSONException ex){}
	    				}
	    				
	    				String typeName4 = "";
	    				try{typeName4 = ((JSONArray) ((JSONObject) result.get(i)).get("types"))
								.getString(0);}
	    				catch(JSONException ex){}
	    				if(typeName4.compareTo("postal_code") == 0){
	    					try{postalCode = ((JSONObject) result.get(i)).getString("short_name");}
	        				catch(JSONException ex){}
	    				}
	        		}
	        	}
				
	        	// A place with a name gets a non-empty landmark, which on its own is enough for
	        	// isAddressInputValid.
	        	currentStop.setLandmarkName(placeName);
	        	currentStop.setBuildingNumber(streetNumber);
	    		currentStop.setCity(city);
	    		
	    		currentStop.setStreet(streetName);
	    		currentStop.setPostalCode(postalCode);
	    		currentStop.setState(state);
	    		currentStop.setCountryCode(country);
	    		
	    		currentStop.setCoordinate(coordinate);
	    		
	    		// Marks the stop as checked, so a later save in manual mode passes currentStop
	    		// instead of a blank Location2.
	    		addressValidated = true;
	    		// A complete result is accepted as it is. Otherwise the description is geocoded,
	    		// which overwrites these fields.
	    		stopSelectListener.onAddressSelected(description, currentStop);
        	}
			else{
				AppUtils.showMessageDialog(
						PickupDropoffFragment.this.getActivity(),
						"Could not find location",
						"No location information could be found for the entered address" +
								", please try another address.", null);
			}
		}
	} 
	
	/**
	 * The last coordinate from a lookup or selection, shared by GeocodeTask and onAddressSelected.
	 */
	public Coordinate currentCoordinate=null;
	/**
	 * Set when a complete stop comes from the intent or from place details. highlightModeButtons
	 * clears it for modes 3000 and 3001.
	 */
	private boolean addressValidated = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        com.crashlytics.android.Crashlytics.setString("Current Fragment", screenName);	//Set the current tracked screen
        
        // Inflated without a parent; the returned view becomes the fragment's root.
        rootView = inflater.inflate(R.layout.pickup_dropoff_location, null);
        
        /**
		 * Setup to hide keyboard when touching outside input fields
		 */
        AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
        
        tabHostContainer = (LinearLayout)rootView.findViewById(R.id.llTabHost);
        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // The manager hosts the map activity inside the tab. Its lifecycle is forwarded in
        // onResume, onPause, onStop and onDestroy.
        localActivityManager = new LocalActivityManager(getActivity(), true);
        localActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(localActivityManager);
 
        TabHost.TabSpec mapSpec = tabHost.newTabSpec("map");
        mapSpec.setIndicator("Map", null);
        // The tab content is an intent, so the map runs as a full activity embedded in the tab.
        Intent mapIntent = new Intent().setClass(getActivity(), MyMapActivity.class);
        mapSpec.setContent(mapIntent);
 
        tabHost.addTab(mapSpec);
        
        favoriteButton = (Button) rootView.findViewById(R.id.btnFavorite);
        favoriteButton.setOnClickListener(buttonClickListener);
        
        contactsButton = (Button) rootView.findViewById(R.id.btnContacts);
        contactsButton.setOnClickListener(buttonClickListener);
        
        deleteStopButton = (Button) rootView.findViewById(R.id.btnDeleteStop);
        deleteStopButton.setOnClickListener(buttonClickListener);
        
        addressInput = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress1);
        // The suggestion adapter supplies the autocomplete rows whose clicks
        // placeItemClickListener handles.
        addressInput.setAdapter(new PlaceSuggestionAdapter(getActivity(), R.layout.list_item));
        addressInput.setOnEditorActionListener(editorActionListener);
        addressInput.setOnFocusChangeListener(focusChangeListener);
    	addressInput.setOnItemClickListener(placeItemClickListener);
    	
    	addressInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit, by the user or by code, clears addressResolved, so the next save looks
				// the address up again.
				addressResolved = false;
				
				if(!initialTextPending)
					currentStop = AppUtils.createEmptyAddress();
				
				initialTextPending = false;
			}
        });
        
        currentPosButton = (Button) rootView.findViewById(R.id.btnCurrentPos);
        currentPosButton.setOnClickListener(currentPosClickListener);
        
        trackCenterButton = (Button) rootView.findViewById(R.id.btnTrackCenterPos);
        trackCenterButton.setOnClickListener(trackCenterClickListener);
        
        manualPosButton = (Button) rootView.findViewById(R.id.btnManualPos);
        manualPosButton.setOnClickListener(manualPosClickListener);
        
        addressTypeButton = (ImageButton) rootView.findViewById(R.id.btnAddress);
        addressTypeButton.setOnClickListener(addressTypeClickListener);
        airportTypeButton = (ImageButton) rootView.findViewById(R.id.btnAirport);
        airportTypeButton.setOnClickListener(airportTypeClickListener);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.llAddress);
        airportLayout = (LinearLayout) rootView.findViewById(R.id.llAirport);
        
        editAirportLayout = (LinearLayout) rootView.findViewById(R.id.llEditAirport);
        editAirlineLayout = (LinearLayout) rootView.findViewById(R.id.llEditAirline);
        editAirportLayout.setOnClickListener(editAirportClickListener);
        editAirlineLayout.setOnClickListener(editAirlineClickListener);
        
        airportText = (TextView) rootView.findViewById(R.id.tvEditAirport);
        airlineText = (TextView) rootView.findViewById(R.id.tvEditAirline);
        
        airportNotesInput = (EditText) rootView.findViewById(R.id.etAirportNotes);
        addressNotesInput = (EditText) rootView.findViewById(R.id.etAddressNotes);
        
        flightNumberInput = (EditText) rootView.findViewById(R.id.etFlightNumber);
        
        // The row of the three mode buttons, which is hidden in airport mode.
        chooseLocationLayout = (LinearLayout) rootView.findViewById(R.id.llControlChooseLocation);

        meetPointLayout = (LinearLayout) rootView.findViewById(R.id.llMeetPointMain);
        meetPointLayout.setOnClickListener(meetPointClickListener);
        meetPointText = (TextView) rootView.findViewById(R.id.tvMeetPoint);
        getActivity().registerForContextMenu(favoriteButton);
        
        mapActivity = MyMapActivity.getInstance();
        
        meetPoints = new ArrayList<Favorite>();
        meetPointNames = new ArrayList<String>();
        
        addressInput.addTextChangedListener(new TextWatcher(){
 			@Override
 			public void onTextChanged(CharSequence s, int start, int before,
 					int count) {
 			}
 			@Override
 			public void beforeTextChanged(CharSequence s, int start, int count,
 					int after) {
 			}
 			@Override
 			public void afterTextChanged(Editable s) {
 			}
         });
        
        // Map-centre results arrive in placeSelectListener, and address or airport picks on the
        // map arrive in stopSelectListener.
        mapActivity.setMapCallback(placeSelectListener);
        mapActivity.setAddressListener(stopSelectListener);
        
        return rootView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds the Save item, which appears once onActivityCreated calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Checks the airport code, then, unless the screen type is 4001, the airline, flight and meet
	 * point in that order. The first missing item gets a dialog and false. For example, with the
	 * airline set but no flight, the flight message is shown.
	 */
	public boolean isAirportInputValid(){
		boolean result = false;
		if(currentStop.getAirportCode().equals("")){
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_airport_code), null);
		}
		else if(screenType == 4001 )
		{result = true;}
		else{
			// Optional-fields mode 1 skips the airline and flight checks but still requires a meet
			// point when meet-point mode is 1.
			if(optionalFieldsMode != 1)
			{
				if(currentStop.getAirlineCode().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_airline_code), null);
				}
				else if(currentStop.getFlightNumber().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_flight_number), null);
				}
				else if(tripSettings.getMeetPointMode() == 1 && meetPointText.getText().toString().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_meet_point), null);
				}
				else{result = true;}
			}
			else if(tripSettings.getMeetPointMode() == 1 && meetPointText.getText().toString().equals("")){
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
						getString(R.string.enter_meet_point), null);
			}
			else{result = true;}
		}
		return result;
	}
	
	
	/**
	 * A non-empty landmark is enough. Otherwise the building number, street, city and state must
	 * all be present. Blank text always fails, and the result is copied into pendingSave, so a
	 * failed check cancels the save.
	 */
	public boolean isAddressInputValid(){
		boolean result = false;
		String addressInputValue = addressInput.getText().toString();
		// The flag is cleared first so that no path can leave a stale true behind. The return
		// value then sets it again.
		pendingSave = false;
		if(AppUtils.isBlank(addressInputValue)){
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_address), null);
		}
		else {
			if("".equals(currentStop.getLandmarkName())){
				if(currentStop.getBuildingNumber().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_building_number), null);
				}
				else if(currentStop.getStreet().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_street_name), null);
				}
				else if(currentStop.getCity().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_city), null);
				}
				else if(currentStop.getBuildingNumber().equals("") && currentStop.getStreet().equals("")
						&& currentStop.getCity().equals("") && currentStop.getStreet().equals("")
						&& currentStop.getPostalCode().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_valid_address)+" or "+
							getString(R.string.enter_valid_city_state_zip), null);
				}
				else if(currentStop.getCity().equals("") ||
						currentStop.getState().equals("")){
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_valid_address)+" or "+
							getString(R.string.enter_valid_city_state_zip), null);
				}
				else {result = true;}
			}
			else{result = true;}
		}
		pendingSave = result;
		return result;
	}
	
	/**
	 * Starts a save. It sets pendingSave and searching and then runs the selection path again, so
	 * a later callback can validate and return the stop.
	 */
	public void submitAddress(){		
		pendingSave = true;
		if(addressType == 0){
			// In manual mode, a stop that has not been validated is replaced by a blank Location2,
			// which is never complete, so the typed text is always geocoded.
			if(mode==3002 && !addressValidated){
				stopSelectListener.onAddressSelected(addressInput.getText().toString(), new Location2());
			}
			else{
				// Otherwise the current stop is offered again, after manual entry is shown.
				showAddressMode();
				stopSelectListener.onAddressSelected(addressInput.getText().toString(), currentStop);
			}
			currentStop.setNotes(addressNotesInput.getText().toString());
		}
		else{
			// For an airport, the save is finished later by onAddressSelectedWithLocation, when it
			// is called while pendingSave is set.
			showAirportMode();
			currentStop.setNotes(airportNotesInput.getText().toString());
		}
		// Set after the address path starts, so keyboard actions are consumed until a callback
		// clears it.
		searching = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		case R.id.menu_save:
			try{AppUtils.hideKeyboard(getActivity());}catch(Exception ex) {}
			// The checks run in order: blank address, near an airport, blank airport label, then
			// blank airline unless the screen type is 4001. The near-airport case leaves result
			// false and lets the dialog decide.
			if(addressType == 0 && AppUtils.isBlank(addressInput.getText().toString()))
			{
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
						getString(R.string.enter_address), null);
				result = true;
			}
			else if (addressType == 0 && 
					PickupDropoffFragment.isNearAirport(currentStop.getCoordinate()))
			{
				nearAirportDialog = AppUtils.createAirportNearbyDialog(
						getActivity(), "Address is near an Airport.\n" +
								"Is this a Pick-Up at " + nearbyAirport.getCode()+
								"\n("+nearbyAirport.getName()+")?",
								nearAirportYesListener, nearAirportNoListener);
			}
			else if(addressType == 1 &&
					AppUtils.isBlank(airportText.getText().toString())){
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
						getString(R.string.enter_airport_code), null);
			}
			else if(addressType == 1 &&
					AppUtils.isBlank(airlineText.getText().toString()) && 
					screenType != 4001){
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
						getString(R.string.enter_airline_code), null);
			}
			else {
				// A stop filled from a favourite is returned directly. Anything else goes through
				// submitAddress and its lookups.
				if(!addressResolved)
					submitAddress();
				else
				{returnToCaller();}
				result = true;
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Complete means city, state and postal code are non-blank after trimming and a coordinate
	 * exists. For example, city "Austin", state "TX" and an empty postal code is incomplete and
	 * gets geocoded. A null field throws, is logged and gives false.
	 */
	protected boolean isStopComplete(Location2 loc)
	{
		boolean result = false;
		try{
			if(!loc.getCity().trim().isEmpty()
					&& !loc.getState().trim().isEmpty()
					&& !loc.getPostalCode().trim().isEmpty()
					&& loc.getCoordinate() != null)
				result = true;
		}catch (Exception e)
		{AppUtils.logError(e);}
		return result;
	}
	
	
	/**
	 * Shows the address panel and then re-enters the sub-mode stored in mode. Modes 3000 and 3001
	 * empty currentStop as they start.
	 */
	public void showCurrentMode(){
		highlightTypeButtons(0);
		chooseLocationLayout.setVisibility(View.VISIBLE);
		
		meetPointLayout.setVisibility(View.GONE);
		
		addressLayout.setVisibility(View.VISIBLE);
		airportLayout.setVisibility(View.GONE);
		switch(mode){
		case 3000:
			showCurrentLocationMode();
			break;
		case 3001:
			showTrackCenterMode();
			break;
		case 3002:
			showAddressMode();
			break;
		}
	}
	public void showAirportMode(){
		// Opens the airport picker at most once for each switch to airport type.
		if(airportEditPending)
			editAirportLayout.performClick();
		
		airportEditPending = false;
		// Auto-centring is off, so the airport marker is not moved by map drags.
		mapActivity.setAutoCenter(false);
		highlightTypeButtons(1);
		chooseLocationLayout.setVisibility(View.GONE);
		// The meet-point row is shown only in meet-point mode 1. It is never hidden again here.
		if(tripSettings.getMeetPointMode() == 1)
			meetPointLayout.setVisibility(View.VISIBLE);
		addressLayout.setVisibility(View.GONE);
		airportLayout.setVisibility(View.VISIBLE);
		if(AppUtils.isNetworkAvailable(getActivity()))
		{
			// The map moves only when an airport code is already set and the device is online.
			if(!currentStop.getAirportCode().equals(""))
				mapActivity.moveToAirport(
						currentStop.getAirportCode(),
						currentStop.getAirportName(), markerColor, currentStop.getCoordinate());
		}
		else
		{
			AppUtils.showMessageDialog(
					getActivity(), getActivity().getTitle().toString(),
					getString(R.string.no_connection), null);
		}
	}
	public void showAddressMode(){
		// Unlike the other two modes, currentStop is kept, so switching to manual entry does not
		// lose the chosen stop.
		mapActivity.setAutoCenter(false);
		
		AppUtils.toggleKeyboard(getActivity());
		
		highlightModeButtons(3002);
		if(!addressInput.isFocused()) addressInput.requestFocus();
		if(!AppUtils.isNetworkAvailable(getActivity()))
		{
			AppUtils.showMessageDialog(
					getActivity(), getActivity().getTitle().toString(),
					getString(R.string.no_connection), null);
		}
	}
	public void showCurrentLocationMode(){
		rootView.requestFocus();
		
		// The stop is emptied before the device address is requested, so pinSelectListener starts
		// from a fresh stop.
		currentStop= AppUtils.createEmptyAddress();
		
		mapActivity.setAutoCenter(false);
		
		AppUtils.hideKeyboard(getActivity());

		highlightModeButtons(3000);
		if(AppUtils.isNetworkAvailable(getActivity()))
		{mapActivity.findCurrentAddress(pinSelectListener);}
		else
		{
			AppUtils.showMessageDialog(
					getActivity(), getActivity().getTitle().toString(),
					getString(R.string.no_connection), null);
		}
	}
	public void showTrackCenterMode(){
		rootView.requestFocus();
		currentStop = AppUtils.createEmptyAddress();
		// Only this mode turns auto-centring on. The map then reports the address at its centre
		// through placeSelectListener.
		mapActivity.setAutoCenter(true);
		
		AppUtils.hideKeyboard(getActivity());
		
		highlightModeButtons(3001);
		if(AppUtils.isNetworkAvailable(getActivity()))
		{
			if(useCurrentLocation)
				mapActivity.refreshCenterLocation();
		}
		else
		{
			AppUtils.showMessageDialog(
					getActivity(), getActivity().getTitle().toString(),
					getString(R.string.no_connection), null);
		}
	}

	/**
	 * The selected button gets a white background with grey text, and the other two get the tab
	 * background with white text. Modes 3000 and 3001 also clear addressValidated, because they
	 * replace the stop.
	 */
	public void highlightModeButtons(int mode){
		switch(mode){
		case 3000:
			currentPosButton.setBackgroundColor(getResources().getColor(R.color.white));
			currentPosButton.setTextColor(Color.parseColor("#787878"));
			trackCenterButton.setBackgroundResource(R.drawable.tabs_location_type_background);
			trackCenterButton.setTextColor(Color.parseColor("#ffffff"));
			manualPosButton.setBackgroundResource(R.drawable.tabs_location_type_background);
			manualPosButton.setTextColor(Color.parseColor("#ffffff"));
			addressValidated = false;
			break;
		case 3001:
			currentPosButton.setBackgroundResource(R.drawable.tabs_location_type_background);
			currentPosButton.setTextColor(Color.parseColor("#ffffff"));
			trackCenterButton.setBackgroundColor(getResources().getColor(R.color.white));
			trackCenterButton.setTextColor(Color.parseColor("#787878"));
			manualPosButton.setBackgroundResource(R.drawable.tabs_location_type_background);
			manualPosButton.setTextColor(Color.parseColor("#ffffff"));
			addressValidated = false;
			break;
		case 3002:
			currentPosButton.setBackgroundResource(R.drawable.tabs_location_type_background);
			currentPosButton.setTextColor(Color.parseColor("#ffffff"));
			trackCenterButton.setBackgroundResource(R.drawable.tabs_location_type_background);
			trackCenterButton.setTextColor(Color.parseColor("#ffffff"));
			manualPosButton.setBackgroundColor(getResources().getColor(R.color.white));
			manualPosButton.setTextColor(Color.parseColor("#787878"));
			break;
		}
	}
	/**
	 * The selected type is shown in red and the other in silver, so initColors must already have
	 * run.
	 */
	public void highlightTypeButtons(int type){
		switch(type){
		case 0:
			addressTypeButton.setBackgroundColor(getResources().getColor(R.color.red));
			airportTypeButton.setBackgroundColor(silverColor);
			break;
		case 1:
			airportTypeButton.setBackgroundColor(getResources().getColor(R.color.red));
			addressTypeButton.setBackgroundColor(silverColor);
			break;
		}
	}
	
	public void geocodeAddress(final String address)
	{
		AsyncTask<String, Void, Coordinate> asyncTask=new AsyncTask<String, Void, Coordinate>(){

			@Override
			protected Coordinate doInBackground(String... params) {
				// The map's geocoder runs off the UI thread. The params passed to execute are
				// ignored, and the captured address is used instead.
				return mapActivity.geocodeAddress(address);
			}
			
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected void onPostExecute(Coordinate c) {
				if(c != null){
					// A result whose latitude or longitude is exactly zero is ignored. For
					// example, (0, 12.5) leaves the stop and the map unchanged.
					if(c.getLatitude() != 0 && c.getLongitude() != 0)
					{
						currentStop.setCoordinate(c);
						mapActivity.moveCameraTo(new LatLng(c.getLatitude(), c.getLongitude()), markerColor, false);
					}
				}
			}
		};
		
		asyncTask.execute();
	}

	@Override
	public String toString()
	{return screenName;}

	private LinearLayout chooseLocationLayout;

	@Override
	public void onStop() 
	{
		// Forwarded so that the embedded map activity stops along with the fragment.
		localActivityManager.dispatchStop();
		super.onStop();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
	    super.onActivityCreated(savedInstanceState);
	    ((PickupDropoffLocationActivity) getActivity()).setContactAddressListener(addressSelectListener);
	    ((PickupDropoffLocationActivity) getActivity()).setAirportListener(airportPickListener);
	    
	    // The pins go into the tab content frame so that they draw above the map activity's view.
	    mapPinView = new PinView(getActivity(), true);
	    otherPinView = new PinView(getActivity(), false);
	    
	    FrameLayout frame = (FrameLayout)rootView.findViewById(android.R.id.tabcontent);
	    frame.addView(mapPinView);
	    frame.addView(otherPinView);
	    
	    otherPinView.setVisibility(View.GONE);
	    mapPinView.setVisibility(View.GONE);
	    
	    // request the options menu
	    setHasOptionsMenu(true);
	
		// The static suggestion list is replaced each time the screen is created.
		PickupDropoffFragment.placePredictions = new ArrayList<JSONObject>();
		
	    tripSettings = RideCache.getInstance(getActivity());
	    mapType = getActivity().getIntent().getExtras().getInt(
				"TYPE_MAP", 1100);
	    
	    // The meet-point lists are filled only in mode 1, so in any other mode the popup has no
	    // entries.
	    if(tripSettings.getMeetPointMode() == 1){
	    	this.meetPoints = tripSettings.getMeetPoints();
			for(Favorite f: meetPoints)
				meetPointNames.add(f.getName());
		}
	    
	    String title = "";
	    // 1003 gives the stop title with its index and shows the delete button. 1100 is titled
	    // pickup, and any other value dropoff. The marker colour is 5000 for 1100 and 5001 otherwise.
	    if(mapType == 1003){
	    	// The title shows AppConstants.defaultIndex, the same id returned as STOP_ID, and the
	    	// smaller favourite text leaves room for the delete button.
	    	title = getString(R.string.stop)+" #"+AppConstants.defaultIndex;
			deleteStopButton.setVisibility(View.VISIBLE);
			favoriteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_smaller));
	    }
	    else{
	    	title = mapType==1100 ?
	    		getString(R.string.pickup_location) : getString(R.string.dropoff_location);
	    }
	    markerColor = mapType == 1100 ?
	    		5000 : 5001;
    	
	    getActivity().setTitle(title);

		placesService = RideApiClient.getInstance();
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE",Context.MODE_PRIVATE)
				.getString("SESSION_TOKEN", "");
		
		savedLocations = new ArrayList<Location2>();
		// Asks for all saved locations. The reply arrives in placesCallback, which appends to the
		// list created just above.
		placesService.getUserLocationsAll(getActivity(), placesCallback, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
		
		currentStop = AppUtils.createEmptyAddress();
	    
		initColors();
        // Track centre is highlighted first. The address and current-position intents change this
        // through showCurrentMode.
        highlightModeButtons(3001);
        highlightTypeButtons(0);
        
        // This local copy is separate from the field. The intent uses 0 for an address, 1 for an
        // airport and -1 for the device position.
        int addressType = getActivity().getIntent().getExtras().getInt("TYPE_ADDRESS_ON_MAP", 0);
		if(addressType == 0){
			String landmark = getActivity().getIntent().getExtras().getString("LANDMARK_NAME_ON_MAP");
			String street_name = getActivity().getIntent().getExtras().getString("STREET_ON_MAP");
			String buildingNo = getActivity().getIntent().getExtras().getString("BUILDING_NUMBER_ON_MAP");
			String city = getActivity().getIntent().getExtras().getString("CITY_ON_MAP");
			String state = getActivity().getIntent().getExtras().getString("STATE_ON_MAP");
			String postalCode = getActivity().getIntent().getExtras().getString("POSTAL_CODE_ON_MAP");
			String notes = getActivity().getIntent().getExtras().getString("NOTES");
			
			Coordinate coordForMap = (Coordinate)(getActivity().getIntent().getExtras().get("COORDINATE"));
			currentStop.setLandmarkName(landmark);
			currentStop.setStreet(street_name);
			currentStop.setBuildingNumber(buildingNo);
			currentStop.setCity(city);
			currentStop.setAddressType(addressType);
			currentStop.setState(state);
			currentStop.setPostalCode(postalCode);
			currentStop.setNotes(notes);
			
			currentStop.setCoordinate(coordForMap);
			// A complete incoming stop is marked validated, so a save in manual mode reuses it
			// instead of geocoding again.
			if(isStopComplete(currentStop)){
				addressValidated = true;
			}
			
			// The notes field shows the saved notes, or the landmark when there are no notes.
			if(notes!=null && !notes.equals(""))
			{addressNotesInput.setText(notes);}
			else if(landmark!=null && !landmark.equals("")){addressNotesInput.setText(landmark);}
			
			// This is the first change to the address text, so initialTextPending keeps the
			// currentStop built above.
			addressInput.setText(AppUtils.formatAddress(landmark, buildingNo,
					street_name, city, state, postalCode));
			
			// pendingSave is false here, so this only moves the camera or starts a lookup, and
			// never returns.
			if(!addressInput.getText().toString().equals("")){stopSelectListener.onAddressSelected(addressInput.getText().toString(), currentStop);}
			
			meetPointLayout.setVisibility(View.GONE);
			
			mode = 3002;
			
			showCurrentMode();
			
			
		}
		if(addressType == 1){
			String airport_name = getActivity().getIntent().getExtras().getString("AIRPORT_NAME_ON_MAP");
			String airport_code = getActivity().getIntent().getExtras().getString("AIRPORT_CODE_ON_MAP");
			String airline_code = getActivity().getIntent().getExtras().getString("AIRLINE_CODE_ON_MAP");
			String flight_number = getActivity().getIntent().getExtras().getString("FLIGHT_NUMBER_ON_MAP");
			String airline = getActivity().getIntent().getExtras().getString("AIRLINE_NAME_ON_MAP");
			String notes = getActivity().getIntent().getExtras().getString("NOTES");
			
			int meetPointId = getActivity().getIntent().getExtras().getInt("MEET_POINT", -1);
			
			Coordinate coordForMap = (Coordinate)(getActivity().getIntent().getExtras().get("COORDINATE"));
			airportText.setText(AppUtils.formatLabel(airport_code, airport_name));
			airlineText.setText(AppUtils.formatLabel(airline_code, airline));
			flightNumberInput.setText(flight_number);
			airportNotesInput.setText(notes);
			
			if(tripSettings.getMeetPointMode() == 1){
				meetPointLayout.setVisibility(View.VISIBLE);
				// An id of -1, the default, means no meet point was passed, and the label stays
				// empty.
				if(meetPointId != -1){
					String pointName = AppUtils.findNameById(meetPoints, meetPointId);
					meetPointText.setText(String.valueOf(pointName));
				} 
			}
			
			showAirportMode();
			this.addressType = 1;

			currentStop.setAddressType(addressType);
			currentStop.setAirportName(airport_name);
			currentStop.setAirportCode(airport_code);
			currentStop.setAirlineCode(airline_code);
			currentStop.setAirlineName(airline);
			currentStop.setNotes(notes);
			currentStop.setCoordinate(coordForMap);
			
			// The map is moved to the intent's airport using its own coordinate.
			mapActivity.moveToAirport(airport_code, airport_name,
				markerColor, coordForMap);
		}

		if(addressType == -1){
			mode = 3000;
			this.addressType = 0;
			showCurrentMode();
		}
		
		// Read after the stop is set up. It is only used later, by the validators and the delete
		// button.
		screenType = this.getActivity().getIntent().getExtras().getInt(
				"TYPE_SCREEN", 4000);
		
		// Screen type 4001 hides the airline and flight inputs, and both validators skip them.
		if(screenType == 4001)
		{
			editAirlineLayout.setVisibility(View.GONE);
			flightNumberInput.setVisibility(View.GONE);
		}
		
		optionalFieldsMode = tripSettings.getOptionalFieldsMode();
		
		if(optionalFieldsMode == 1)
		{
			airlineText.setHint("optional");
			flightNumberInput.setHint("(optional)");
		}
	}
	
	@Override
	public void onResume() 
	{
		localActivityManager.dispatchResume();
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		AppUtils.hideKeyboard(getActivity());
		
		// Passing isFinishing tells the manager whether the hosted map activity should finish as
		// well.
		localActivityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		// The saved locations list is emptied before the fragment is destroyed.
		savedLocations.clear();
		localActivityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}
	
	/**
	 * Draws the target rings in the center of the map.
	 */
	private class PinView extends View
	{

		public PinView(Context context, boolean isMapView)
		{
			super(context);
		}

		@SuppressLint("DrawAllocation") @Override
	    protected void onDraw(Canvas canvas) {
	        // Draws three red rings with a 7-pixel stroke and radii of 50, 30 and 1 pixels. Their
	        // centre comes from the tab host container's size: for a container of 1080 by 1600,
	        // the centre is at (540, 800).
	        Paint paint = new Paint();
	        paint.setColor(Color.RED);
	        paint.setStrokeWidth(7);
	        paint.setStyle(Paint.Style.STROKE);
	        
	        int centerHeight = PickupDropoffFragment.this.tabHostContainer.getHeight();
	        int centerWidth = PickupDropoffFragment.this.tabHostContainer.getWidth();
	        
	        canvas.drawCircle(centerWidth/2, (int)(centerHeight * 0.5),   50, paint);
	        canvas.drawCircle(centerWidth/2, (int)(centerHeight * 0.5),   30, paint);
	        canvas.drawCircle(centerWidth/2, (int)(centerHeight * 0.5),   1, paint);
	        super.onDraw(canvas);
	    }
	}
}
