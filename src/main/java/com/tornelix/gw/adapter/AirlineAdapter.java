/*
 * List adapter over airlines that are added one at a time. Each row shows the name and the code,
 * plus a radio image that is active on the row whose code equals the code given at construction.
 * findAirport-style lookup by code is provided by findAirline, which never returns null: it builds
 * a placeholder airline when nothing matches.
 */
package com.tornelix.gw.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.entity.Airline;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class AirlineAdapter extends BaseAdapter {

	private ArrayList<Airline> airlines = null;
	private LayoutInflater inflater = null;
	private String selectedCode = null;
	
	public AirlineAdapter(Context context, String selectedCode) {
		
		airlines = new ArrayList<Airline>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedCode = selectedCode;
		
	}

	public Airline getAirline(int position) { return airlines.get(position); }
	
	/**
	 * Compares the upper-cased code exactly with each stored code, so stored codes must already be
	 * upper case to match. For example, "ab" finds a stored "AB" but not a stored "Ab". With no
	 * match it returns a new Airline holding the upper-cased code and an empty name. A null code
	 * throws.
	 */
	public Airline findAirline(String code) {

		Airline airlineToFind = new Airline(code.toUpperCase(), "");
		
		for (Airline airline : airlines) {
			
			if (airline.getCode().equals(code.toUpperCase())) {
				airlineToFind = airline;
				break;
			}
			
		}
		
		return airlineToFind;
		
	}

	public void addAirline(Airline airline) {
		
		airlines.add(airline);
		// Tells the attached list to redraw so the new row appears.
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() { return airlines.size(); }

	@Override
	public Object getItem(int position) { return getAirline(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AirlineViewHolder holder = null;
		
		// Reuses a recycled row and takes its holder from the tag, which avoids inflating the row
		// and looking up its views again.
		if (convertView==null) {
			
			holder = new AirlineViewHolder();
			convertView = inflater.inflate(R.layout.item_airline, null);
			
			holder.nameView = (TextView)convertView.findViewById(R.id.tvAirlineName);
			holder.codeView = (TextView)convertView.findViewById(R.id.tvAirlineCode);
			holder.radioView = (ImageView)convertView.findViewById(R.id.ivRadio);
			
			convertView.setTag(holder);
			
		} else {
			
			holder = (AirlineViewHolder)convertView.getTag();
			
		}
		
		holder.nameView.setText(airlines.get(position).getName());
		holder.codeView.setText(airlines.get(position).getCode());
		
		holder.radioView.setImageResource(R.drawable.tick);
		
		// This is an exact, case-sensitive match against the constructor's selectedCode, so a null
		// selectedCode selects no row.
		if (airlines.get(position).getCode().equals(selectedCode)) {
			holder.radioView.setImageResource(R.drawable.radio_active);
		} else {
			holder.radioView.setImageResource(R.drawable.radio_not_active);
		}
		
		return convertView;
		
	}
	
	/**
	 * Caches one row's child views and is stored as that row view's tag.
	 */
	public class AirlineViewHolder {
		
		public TextView nameView;
		public TextView codeView;
		public ImageView radioView;
		
	}

}
