/*
 * Lists vehicle types and marks the radio on the one whose id equals the selectedId fixed at
 * construction. addVehicleType appends a type and refreshes the list. getView reuses a
 * VehicleViewHolder kept in each row's tag.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.model.VehicleType;

import java.util.ArrayList;

public class VehicleTypeAdapter extends BaseAdapter {
	
	private ArrayList<VehicleType> vehicleTypes = null;
	private LayoutInflater inflater = null;
	
	/**
	 * This never changes after construction. A null value leaves every radio inactive, since
	 * equals never matches null.
	 */
	private String selectedId = null;
	
	public VehicleTypeAdapter(Context context, String selectedId) {
		vehicleTypes = new ArrayList<VehicleType>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedId = selectedId;
	}
	
	public VehicleType getVehicleType(int position) {
		return vehicleTypes.get(position);
	}
	
	public void addVehicleType(VehicleType vehicleType) {
		vehicleTypes.add(vehicleType);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return vehicleTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return getVehicleType(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions. Rows are only ever appended, so an existing row keeps its id.
		return (long)position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		VehicleViewHolder holder;
		if (convertView == null) {
			holder = new VehicleViewHolder();
			// Rows are inflated from item_vehicle_type, which must contain tvTitle, tvDescription
			// and ivRadio.
			convertView = inflater.inflate(R.layout.item_vehicle_type, null);
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.description = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.radio = (ImageView) convertView.findViewById(R.id.ivRadio);
			convertView.setTag(holder);
		}
		else {
			holder = (VehicleViewHolder) convertView.getTag();
		}
		
		holder.title.setText(vehicleTypes.get(position).getName());
		holder.description.setText(vehicleTypes.get(position).getDescription());
		// If a row's id is "2" and selectedId is "2", that row shows radio_active. Both branches
		// set the image, so a recycled row drops its old mark.
		if (vehicleTypes.get(position).getId().equals(selectedId)) {
			holder.radio.setImageResource(R.drawable.radio_active);
		}
		else {
			holder.radio.setImageResource(R.drawable.radio_not_active);
		}
		
		return convertView;
	}
	
	public class VehicleViewHolder {
		public TextView title;
		public TextView description;
		public ImageView radio;
	}

}
