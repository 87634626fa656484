/*
 * Loads the user's saved locations from the server and shows them in a list, with an add button
 * and a tap-to-edit row. onActivityCreated registers resultListener with the host, builds the
 * adapter, reads the session token and calls loadLocations. The reply arrives later in
 * locationsCallback, which hands the list to showLocations to refill both the locations field and
 * the adapter. Both edit and add start EditLocationActivity from the host activity with request
 * code 0. A RESULT_OK reply carrying update_data comes back through resultListener and runs
 * loadLocations again. The locations field feeds both the rows and the label array sent with every
 * edit intent, so the two must be refilled together.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.adapter.LocationAdapter;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PredictionsResult;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's saved locations, Home and Work first. A tap opens EditLocationActivity on that
 * location (Home and Work can only be changed or cleared there), the add button opens it on a new
 * one. EditLocationFragment ends with RESULT_OK and
 * "update_data" after a save, clear or delete; the host hands that result back here through
 * FavoriteLocationResultListener and the list is loaded again.
 */
public class FavoriteLocationsFragment extends Fragment {

	/**
	 * The same string is set as the Crashlytics current-screen value and returned by toString().
	 */
	private final String fragmentTag = "FavoriteLocationsFragment";

	private View rootView = null;
	private ListView listView = null;
	private Button addButton = null;
	private LocationAdapter adapter = null;
	private RideApiClient locationApi = null;
	/**
	 * Stays empty until onActivityCreated reads SESSION_TOKEN from PREFS_FILE. If that entry is
	 * absent it stays empty and is sent as is.
	 */
	private String sessionToken = "";
	/**
	 * Holds the same rows as the adapter, in the same order, so getLocationNames can list every
	 * label without reading back from the adapter.
	 */
	private List<Location2> locations = new ArrayList<Location2>();

	public FavoriteLocationsFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);
		rootView = inflater.inflate(R.layout.favorite_locations_list, null);
		listView = (ListView) rootView.findViewById(R.id.lvLocations);
		// The listener fields are set when the fragment object is built, so they already exist
		// when onCreateView wires them here.
		listView.setOnItemClickListener(itemClickListener);
		addButton = (Button) rootView.findViewById(R.id.btnAddLocation);
		addButton.setOnClickListener(addClickListener);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be MyFavoriteLocationsActivity, because the next line casts to it to
		// register resultListener. Any other host throws ClassCastException.
		getActivity().setTitle(getString(R.string.favorite_locations));
		((MyFavoriteLocationsActivity) getActivity()).setResultListener(resultListener);
		// The adapter is created before loadLocations runs, so locationsCallback always has one to
		// fill when the reply arrives.
		adapter = new LocationAdapter(getActivity());
		listView.setAdapter(adapter);
		locationApi = RideApiClient.getInstance();
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
				.getString("SESSION_TOKEN", "");
		loadLocations();
	}

	private void loadLocations() {
		// Without a network only a dialog is shown and the current rows stay as they are.
		// Otherwise the request runs and the reply comes back in locationsCallback.
		if (AppUtils.isNetworkAvailable(getActivity()))
			locationApi.getUserLocationsAll(getActivity(), locationsCallback,
					"2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
		else
			AppUtils.showMessageDialog(getActivity(), getString(R.string.favorite_locations),
					getString(R.string.no_connection), null);
	}

	/**
	 * The parser already puts Home and Work first (an empty one carrying only its label when the
	 * server holds none), then the others in reply order.
	 */
	private void showLocations(List<Location2> saved) {
		// Clearing first makes a reload replace the previous rows instead of adding to them.
		locations.clear();
		locations.addAll(saved);
		// The adapter is cleared and refilled in the same pass, so its positions keep matching the
		// locations list.
		adapter.clear();
		for (Location2 location : locations)
			adapter.addLocation(location);
	}

	/**
	 * Gives one label per location, in list order. An empty list gives an empty array, and a null
	 * label stays a null element.
	 */
	private String[] getLocationNames() {
		String[] names = new String[locations.size()];
		for (int i = 0; i < locations.size(); i++)
			names[i] = locations.get(i).getLabel();
		return names;
	}

	/**
	 * Turns null into "" so every text extra put in editLocation is present and non-null.
	 */
	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Puts the extras EditLocationFragment reads. Started from the activity, whose
	 * onActivityResult hands the result to resultListener.
	 */
	private void editLocation(Location2 location) {
		Intent intent = new Intent(getActivity(), EditLocationActivity.class);
		// false marks an existing entry; the add button sends true together with type -1 and no
		// address fields.
		intent.putExtra("is_new_location", false);
		intent.putExtra("TYPE_ADDRESS_ON_MAP", location.getAddressType());
		intent.putExtra("LABEL_LOCATION_ON_MAP", orEmpty(location.getLabel()));
		intent.putExtra("LANDMARK_NAME_ON_MAP", orEmpty(location.getLandmarkName()));
		intent.putExtra("BUILDING_NUMBER_ON_MAP", orEmpty(location.getBuildingNumber()));
		intent.putExtra("STREET_ON_MAP", orEmpty(location.getStreet()));
		intent.putExtra("CITY_ON_MAP", orEmpty(location.getCity()));
		intent.putExtra("STATE_ON_MAP", orEmpty(location.getState()));
		intent.putExtra("POSTAL_CODE_ON_MAP", orEmpty(location.getPostalCode()));
		intent.putExtra("NOTES", orEmpty(location.getNotes()));
		intent.putExtra("AIRPORT_NAME_ON_MAP", orEmpty(location.getAirportName()));
		intent.putExtra("AIRPORT_CODE_ON_MAP", orEmpty(location.getAirportCode()));
		intent.putExtra("COORDINATE", location.getCoordinate());
		// The labels of every saved location, including the one being edited, go along with the
		// request.
		intent.putExtra("locationNames", getLocationNames());
		// Both edit and add use request code 0, and resultListener does not look at requestCode.
		getActivity().startActivityForResult(intent, 0);
	}

	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), EditLocationActivity.class);
			intent.putExtra("is_new_location", true);
			intent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			intent.putExtra("locationNames", getLocationNames());
			getActivity().startActivityForResult(intent, 0);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the adapter, which was filled in the same order as locations.
			editLocation(adapter.getLocation(position));
		}
	};

	private RideApiClient.ResultCallback locationsCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// The reply can arrive after the fragment has left its activity. It is then dropped,
			// because getString and the dialogs need an activity.
			if (getActivity() == null)
				return;
			// Code 999 with a PredictionsResult is success. Code -1 shows nothing. Any other code
			// shows the server message, or a generic text when the message is null or blank; for
			// example "  " trims to empty and gets the generic text.
			if (response.getCode() == 999 && response instanceof PredictionsResult) {
				showLocations(((PredictionsResult) response).getLocations());
			} else if (response.getCode() != -1) {
				if (response.getMessage() != null && response.getMessage().trim().length() != 0)
					AppUtils.showMessageDialog(getActivity(), getString(R.string.favorite_locations),
							response.getMessage(), null);
				else
					AppUtils.showMessageDialog(getActivity(), getString(R.string.favorite_locations),
							"An error occured", null);
			}
		}
	};

	private MyFavoriteLocationsActivity.FavoriteLocationResultListener resultListener = new MyFavoriteLocationsActivity.FavoriteLocationResultListener() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent intent) {
			// A cancel, a null intent, or an intent without update_data keeps the current rows and
			// makes no server call.
			if (resultCode == Activity.RESULT_OK && intent != null
					&& intent.getBooleanExtra("update_data", false))
				loadLocations();
		}
	};

	@Override
	public String toString() {
		return fragmentTag;
	}
}
