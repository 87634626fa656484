/*
 * List adapter over Location2 entries, each row showing the label and a detail line. For address
 * type 1 the detail line is the airport name, or the code when the name is empty. For any other
 * type it is an address that AppUtils.formatAddress builds from landmark, building number, street,
 * city, state and postal code. clear and addLocation both redraw the list.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter {

	private ArrayList<Location2> locations = null;
	private LayoutInflater inflater = null;
	private String selectedLocation;
	
	public LocationAdapter(Context context) {
		
		locations = new ArrayList<Location2>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	public Location2 getLocation(int position) { return locations.get(position); }
	
	public void clear() {
		
		locations.clear();
		notifyDataSetChanged();
		
	}
	
	public void addLocation(Location2 location) {
		
		locations.add(location);
		notifyDataSetChanged();
		
	}

	public void setSelectedLocation(String selectedLocation) {
		this.selectedLocation = selectedLocation;
	}

	@Override
	public int getCount() { return locations.size(); }

	@Override
	public Object getItem(int position) { return getLocation(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LocationViewHolder holder = null;
		
		if (convertView==null) {
			
			holder = new LocationViewHolder();
			convertView = inflater.inflate(R.layout.item_location, null);
			
			holder.labelView = (TextView)convertView.findViewById(R.id.tvLabelLocation);
			holder.detailsView = (TextView)convertView.findViewById(R.id.tvLocationDetails);
			
			convertView.setTag(holder);
			
		} else {
			
			holder = (LocationViewHolder)convertView.getTag();
			
		}
		
		holder.labelView.setText(locations.get(position).getLabel());
		
		// type 1 shows the airport details, every other type a formatted address
		if (locations.get(position).getAddressType() == 1)
		{
			// The fallback to the code happens only when the name is exactly "". A null name is
			// not equal to "", so it is still chosen over the code.
			if (!"".equals(locations.get(position).getAirportName())) {
				holder.detailsView.setText(locations.get(position).getAirportName());
			} else {
				holder.detailsView.setText(locations.get(position).getAirportCode());
			}
		}
		else
		{
			holder.detailsView.setText(AppUtils.formatAddress(locations.get(position).getLandmarkName(), locations.get(position).getBuildingNumber(), locations.get(position).getStreet(), locations.get(position).getCity(), locations.get(position).getState(), locations.get(position).getPostalCode()));
		}
		
		// Whichever branch ran, a detail line that is empty or only whitespace after trimming is
		// replaced by the literal text "blank". For example, an empty airport name together with
		// an empty code shows "blank".
		if ("".equals(holder.detailsView.getText().toString().trim())) {
			holder.detailsView.setText("blank");
		}

		return convertView;
		
	}
	
	/**
	 * Caches the label and detail views of one location row and is stored as the row's tag.
	 */
	public class LocationViewHolder {
		
		public TextView labelView;
		public TextView detailsView;
		
	}

}
