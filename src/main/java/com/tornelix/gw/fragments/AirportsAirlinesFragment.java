/*
 * Lets the user pick an airport or an airline, either by tapping a list row or by typing a code
 * and pressing Done. The choice goes back to the calling activity as result extras, and then that
 * activity is finished. onCreateView inflates the layout and wires the views. onActivityCreated
 * then reads the intent extras, builds the matching adapter, fills it, prefills the search field
 * and sets the title, so the views must exist before it runs. The field type is the shared switch:
 * every listener reads it to decide which adapter to query and which finish method to call.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.adapter.AirlineAdapter;
import com.tornelix.gw.adapter.AirportAdapter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.entity.Airport;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideCache;

import java.util.ArrayList;
import java.util.Collections;

public class AirportsAirlinesFragment extends Fragment {
	
	/**
	 * Written to Crashlytics as the current fragment and returned by toString.
	 */
	private final String fragmentTag = "AirportsAirlinesFragment";
	
	private View rootView = null;
	private ListView listView = null;
	private EditText searchField = null;
	
	public static ProgressDialog progressDialog = null;
	
	private ArrayList<Airline> airlines = null;
	
	private AirportAdapter airportAdapter = null;
	private AirlineAdapter airlineAdapter = null;
	// 2100 lists airports, any other value lists airlines
	private int type = 2100;
	private String airportCode = null;
	private String airlineCode = null;
	
	// 1100 pickup, 1101 drop-off, 1102 favorite location
	private int mapType = 1100;
	
	private Button doneButton = null;
	private Button byCityButton = null;
	private Button byDistanceButton = null;
	
	/**
	 * Set in onActivityCreated; loadAirlines reads it, so airlines can only be loaded after that
	 * point.
	 */
	RideCache appSettings = null;
	
	private LinearLayout chooseLocationControls = null;
	private TextView captionView = null;
	
	MyMapActivity mapActivity = null;
	
	public AirportsAirlinesFragment() {}
	
	/**
	 * The row position is looked up in whichever adapter type selects. The other adapter field
	 * stays null, so type must agree with the adapter that was set on the list.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			if (type == 2100)
				finishWithAirport(airportAdapter.getAirport(position));
			else
				finishWithAirline(airlineAdapter.getAirline(position));
		}

	};
	
	/**
	 * A load state of 1 takes the airlines from RideCache, and any other state loads them through
	 * AppUtils. The list is sorted in place by name, ignoring case ("alpha" comes before "Bravo"),
	 * and then appended row by row. The adapter is attached to the list only after this returns.
	 */
	private void loadAirlines(AirlineAdapter adapter) {
		
		if (appSettings.getLoadState() == 1)
			airlines = appSettings.getAirlines();
		else
			airlines = AppUtils.loadAirlines(getActivity());
		
		Collections.sort(airlines, new AirlineNameComparator());
		
		for (Airline airline : airlines) {
			adapter.addAirline(airline);
		}
		
	}
	
	/**
	 * airline must be non-null. A Done search that finds no match would fail on getCode here.
	 */
	private void finishWithAirline(Airline airline) {
		Intent result = new Intent();
		result.putExtra("AIRLINE_CODE_ON_MAP", airline.getCode());
		result.putExtra("AIRLINE_NAME_ON_MAP", airline.getName());
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}
	
	private void finishWithAirport(Airport airport) {
		Intent result = new Intent();
		result.putExtra("AIRPORT_NAME_ON_MAP", airport.getName());
		result.putExtra("AIRPORT_CODE_ON_MAP", airport.getCode());
		
		// COORDINATE is put only when the airport has one, so the receiver must handle its
		// absence.
		if(airport.getCoordinate() != null)
			result.putExtra("COORDINATE", airport.getCoordinate());
			
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);
		
		rootView = inflater.inflate(R.layout.airports_airlines_list, null);
		listView = (ListView)rootView.findViewById(R.id.lvAirportAirlines);
		listView.setOnItemClickListener(itemClickListener);
		searchField = (EditText)rootView.findViewById(R.id.etSearch);
		// Input is forced to upper case and cut to three characters, so typing "jfkx" yields
		// "JFK".
		searchField.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});
		doneButton = (Button)rootView.findViewById(R.id.btnDone);
		doneButton.setOnClickListener(doneClickListener);
		byCityButton = (Button)rootView.findViewById(R.id.btnByCity);
		byDistanceButton = (Button)rootView.findViewById(R.id.btnByDistance);
		
		chooseLocationControls = (LinearLayout)rootView.findViewById(R.id.llControlChooseLocation) ;
		captionView = (TextView)rootView.findViewById(R.id.tvCaption);
		
		mapActivity = MyMapActivity.getInstance();
		
		return rootView;
	}
	
	/**
	 * Appends to airportAdapter, whatever the argument, and never removes rows, so each caller
	 * clears the adapter first. The "by distance" choice reads AppUtils.airports and the other
	 * reads AppUtils.allAirports. Only one change notification is sent, after the loop.
	 */
	public void loadAirports(AirportAdapter adapter, boolean sortByDistance) {
		if (sortByDistance) {
			for (Airport airport : AppUtils.airports) {
				airportAdapter.addAirport(airport);
			}
		} else {
			for (Airport airport : AppUtils.allAirports) {
				airportAdapter.addAirport(airport);	
			}
		}
		airportAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The typed code is resolved through the current adapter's find method. Empty text stops in
	 * validateInput, which shows a dialog.
	 */
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(validateInput()) {
				String name = searchField.getText().toString();
				
				if (type == 2100)
					finishWithAirport(airportAdapter.findAirport(name));
				else
					finishWithAirline(airlineAdapter.findAirline(name));
			}
		}
	};

	/**
	 * Only checks that the field is non-empty. The dialog wording follows type, and false means
	 * nothing is returned to the caller.
	 */
	public boolean validateInput() {
		if(searchField.getText().toString().equals("")) {
			if (type == 2100)
				AppUtils.showMessageDialog(getActivity(), "Choose Airport",
					getString(R.string.enter_airport_code), null);
			else
				AppUtils.showMessageDialog(getActivity(), "Choose Airline",
						getString(R.string.enter_airline_code), null);
			return false;
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		appSettings = RideCache.getInstance(getActivity());

		// The host intent must carry an extras bundle, or getExtras() is null here. A missing key
		// falls back to 2100 (airports) and 1100 (pickup).
		type = getActivity().getIntent().getExtras()
				.getInt("TYPE_AIRPORTS_OR_AIRLINES",	2100);
		
		mapType = getActivity().getIntent().getExtras()
				.getInt("TYPE_MAP",	1100);
		
		String title = "";
		
		if (type == 2100) {
			airportCode = getActivity().getIntent().getExtras()
							.getString("AIRPORT_CODE_ON_MAP");
			airportAdapter = new AirportAdapter(getActivity(),airportCode);
			
			byDistanceButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					byDistanceButton.setBackgroundColor(getResources().getColor(R.color.white));
					byDistanceButton.setTextColor(Color.parseColor("#787878"));
					byCityButton.setBackgroundResource(R.drawable.tabs_location_type_background);
					byCityButton.setTextColor(Color.parseColor("#ffffff"));
					airportAdapter.clear();
					loadAirports(airportAdapter, true);
				}
			});
				
			byCityButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					byCityButton.setBackgroundColor(getResources().getColor(R.color.white));
					byCityButton.setTextColor(Color.parseColor("#787878"));
					byDistanceButton.setBackgroundResource(R.drawable.tabs_location_type_background);
					byDistanceButton.setTextColor(Color.parseColor("#ffffff"));
					airportAdapter.clear();
					loadAirports(airportAdapter, false);
				}
			});
		
			// Runs the by-distance listener now, so the first list is AppUtils.airports with that
			// tab styled as selected.
			byDistanceButton.performClick();
			
			listView.setAdapter(airportAdapter);
			
			// An unknown mapType leaves the title empty.
			switch(mapType) {

		    case 1100 :
		    	title = getString(R.string.pickup_airport);
		    	break;

		    case 1101 :
		    	title = getString(R.string.dropoff_airport);
		    	break;

		    case 1102 :
		    	title = getString(R.string.favorite_location_pickup);
		    	break;
			}
			
			// Prefills the code that was passed in, so pressing Done right away returns the
			// current selection.
			searchField.setText(airportCode);
		} else {
			airlineCode = getActivity().getIntent().getExtras().getString("AIRLINE_CODE_ON_MAP");
			
			// Airlines have no city or distance views, so the tab controls are hidden.
			chooseLocationControls.setVisibility(View.GONE);
			captionView.setText(getResources().getString(R.string.select_from_airline_list));
			
			airlineAdapter = new AirlineAdapter(getActivity(),airlineCode);
			loadAirlines(airlineAdapter);
			listView.setAdapter(airlineAdapter);
			
			switch(mapType) {

		    case 1100 :
		    	title = getString(R.string.pickup_airline);
		    	break;

		    case 1101 :
		    	title = getString(R.string.dropoff_airline);
		    	break;

		    case 1102 :
		    	title = getString(R.string.favorite_location_dropoff);
		    	break;
			}
			
			searchField.setText(airlineCode);
		}
		
		// Called in both modes, possibly with the empty string.
		getActivity().setTitle(title);
	}
	
	@Override
	public String toString() {
		return fragmentTag;
	}
}
