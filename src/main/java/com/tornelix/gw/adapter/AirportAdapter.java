/*
 * List adapter over airports. Each row shows the name, a "city, state" line, the code and a radio
 * image that is active for the airport whose code equals the code given at construction.
 * addAirport appends a row and redraws the list. clear empties the list without calling
 * notifyDataSetChanged itself; the next addAirport triggers the redraw. findAirport resolves a
 * code to a stored airport or to a placeholder, never to null.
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
import com.tornelix.gw.entity.Airport;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class AirportAdapter extends BaseAdapter {

	private ArrayList<Airport> airports = null;
	private LayoutInflater inflater = null;
	private String selectedCode = null;
	
	public AirportAdapter(Context context, String selectedCode) {
		
		airports = new ArrayList<Airport>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedCode = selectedCode;
		
	}

	public Airport getAirport(int position) { return airports.get(position); }
	
	/**
	 * Matches the upper-cased code exactly against each stored code. When none matches, it returns
	 * a new Airport carrying the upper-cased code, empty strings and a null last argument. A null
	 * argument throws, and so does a stored airport whose code is null, because the comparison
	 * calls equals on the stored code.
	 */
	public Airport findAirport(String code) {

		Airport airportToFind = new Airport(code.toUpperCase(), "", "", "", "", "", "", null);
		
		for (Airport airport : airports) {
			
			if (airport.getCode().equals(code.toUpperCase())) {
				airportToFind = airport;
				break;
			}
			
		}
		
		return airportToFind;
		
	}

	public void clear() {
		
		airports.clear();
		
	}
	
	public void addAirport(Airport airport) {
		
		airports.add(airport);
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() { return airports.size(); }

	@Override
	public Object getItem(int position) { return getAirport(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AirportViewHolder holder = null;
		
		if (convertView==null) {
			
			holder = new AirportViewHolder();
			convertView = inflater.inflate(R.layout.item_airport, null);
			
			holder.nameView = (TextView)convertView.findViewById(R.id.tvAirportName);
			holder.cityStateView = (TextView)convertView.findViewById(R.id.tvAirportCityState);
			holder.codeView = (TextView)convertView.findViewById(R.id.tvAirportCode);
			holder.radioView = (ImageView)convertView.findViewById(R.id.ivRadio);
			
			convertView.setTag(holder);
			
		} else {
			
			holder = (AirportViewHolder)convertView.getTag();
			
		}
		
		// When the list is empty, the recycled row is returned as it is.
		if (this.airports.size() > 0) {
			
			holder.nameView.setText(airports.get(position).getName());
			String city = "";
			if (airports.get(position).getCity() != null) { city = airports.get(position).getCity(); }
			String state = "";
			if (airports.get(position).getState() != null) { state = airports.get(position).getState(); }
			// A null city or state is treated as empty, and the line is blank only when both are
			// empty. If just one side is missing, the comma still shows: city "Austin" with no
			// state gives "Austin, ".
			if (city.isEmpty() && state.isEmpty()) {
				holder.cityStateView.setText("");
			} else {
				holder.cityStateView.setText(city + ", " + state);
			}
			holder.codeView.setText(airports.get(position).getCode());
			
			holder.radioView.setImageResource(R.drawable.tick);
			
			String airportCode = airports.get(position).getCode();
			// The code is null-checked first, so an airport without a code is simply shown as not
			// selected.
			if (airportCode != null && airportCode.equals(selectedCode)) {
				holder.radioView.setImageResource(R.drawable.radio_active);
			} else {
				holder.radioView.setImageResource(R.drawable.radio_not_active);
			}
		
		}	
		
		return convertView;
		
	}
	
	/**
	 * Caches the four child views of one airport row and is stored as the row's tag.
	 */
	public class AirportViewHolder {
		
		public TextView nameView;
		public TextView cityStateView;
		public TextView codeView;
		public ImageView radioView;
		
	}

}
