/*
 * Reads the cached vehicle types from RideCache in onActivityCreated, copies them one by one into
 * a VehicleTypeAdapter built with the preselected id, and shows them; onCreateView only inflates
 * the list and its empty view. A tap reads the type at the tapped position back from that same
 * adapter, so list positions and adapter order always agree.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Intent;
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
import com.tornelix.gw.adapter.VehicleTypeAdapter;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.util.RideCache;

import java.util.ArrayList;

/**
 * Lists the provider's vehicle types, with the one passed in as "VEHICLE_ID" marked. A tap returns
 * the tapped type's id as "VEHICLE_ID" with RESULT_OK.
 */
public class VehicleTypeFragment extends Fragment {

	/**
	 * Receives the id of the chosen vehicle type; the host activities hand the 2105 result to it.
	 */
	public interface VehicleSelectionCallback {
		public void onVehicleSelected(String vehicleId);
	}

	private final String screenName = "VehicleTypeFragment";
	private View rootView = null;
	private ListView listView = null;
	private VehicleTypeAdapter adapter = null;

	public String toString() {
		return this.screenName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", screenName);
		rootView = inflater.inflate(R.layout.list_view, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		// Shown instead of the rows whenever the adapter has none, for example when RideCache
		// holds no vehicle types.
		listView.setEmptyView((TextView) rootView.findViewById(R.id.emptyResults));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.vehicle_types);
		// The extra is null when the caller sent none; the adapter then gets null as the marked
		// id.
		adapter = new VehicleTypeAdapter(getActivity(), getActivity().getIntent().getStringExtra("VEHICLE_ID"));
		ArrayList<VehicleType> vehicleTypes = RideCache.getInstance(getActivity()).getVehicleTypes();
		// A null list from the cache leaves the adapter empty, which brings up the empty view.
		if (vehicleTypes != null) {
			for (VehicleType vehicleType : vehicleTypes) {
				adapter.addVehicleType(vehicleType);
			}
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * A field initialiser, so it already exists when onActivityCreated registers it, even though
	 * it is declared below that method.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("VEHICLE_ID", adapter.getVehicleType(position).getId());
			// Set before finish; the chosen id goes back under the same key the marked id came in
			// with.
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		}
	};
}
