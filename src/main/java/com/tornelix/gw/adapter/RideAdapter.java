/*
 * List adapter over rides. Each row shows the pickup and dropoff descriptions, the status text,
 * the reservation number and the pickup date and time. The status colour depends on the numeric
 * status: red, orange, the dark_blue colour resource, or green for any other code. addRide appends
 * and redraws; clear empties the list without triggering a redraw of its own.
 */
package com.tornelix.gw.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.model.Ride;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RideAdapter extends BaseAdapter {

	private ArrayList<Ride> rides = null;
	private LayoutInflater inflater = null;

	public RideAdapter(Context context) {
		
		rides = new ArrayList<Ride>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	public Ride getRide(int position) { return rides.get(position); }
	
	public void clear() {
		
		rides.clear();
		
	}

	public void addRide(Ride ride) {
		
		rides.add(ride);
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() { return rides.size(); }

	@Override
	public Object getItem(int position) { return getRide(position); }

	@Override
	public long getItemId(int position) { return position; }

	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The ride is fetched once and used for both the status colour and every text field of the
		// row.
		Ride selectedRide = rides.get(position);;
		RideViewHolder holder = null;
		
		if (convertView==null) {
			
			holder = new RideViewHolder();
			convertView = inflater.inflate(R.layout.item_my_rides, null);
			
			holder.statusView = (TextView)convertView.findViewById(R.id.tvRideStatus);
			holder.idView = (TextView)convertView.findViewById(R.id.tvRideId);
			holder.fromView = (TextView)convertView.findViewById(R.id.tvCityFrom);
			holder.toView = (TextView)convertView.findViewById(R.id.tvCityTo);
			holder.dateView = (TextView)convertView.findViewById(R.id.tvRideDate);
			holder.timeView = (TextView)convertView.findViewById(R.id.tvRideTime);
			
			convertView.setTag(holder);
			
		} else {
			
			holder = (RideViewHolder)convertView.getTag();
			
		}
		
        // status text colour by ride status code
        if (selectedRide.getStatus() == 11
        	|| selectedRide.getStatus() == 200) {
        	holder.statusView.setTextColor(Color.parseColor("#FF0000"));   //red
        } else if (selectedRide.getStatus() == 10 
        			|| selectedRide.getStatus() == 12
        			|| selectedRide.getStatus() == 13
        			|| selectedRide.getStatus() == 15 
        			|| selectedRide.getStatus() == 16
        			|| selectedRide.getStatus() == 40
        			|| selectedRide.getStatus() == 60
        			|| selectedRide.getStatus() == 210) {
        	holder.statusView.setTextColor(Color.parseColor("#FFA500"));   //orange
        } else if (selectedRide.getStatus() == 220) {
        	// Status 220 takes its colour from a resource rather than a literal. Codes not listed
        	// in any branch, such as 0, fall through to green.
        	holder.statusView.setTextColor(convertView.getResources().getColor(R.color.dark_blue));
        } else {
        	holder.statusView.setTextColor(Color.parseColor("#228B22"));   //green
        }
		
		holder.fromView.setText(selectedRide.getPickupDescription());
		// Prefixes the dropoff with a right arrow (U+2192), so a dropoff of "Airport" shows "→
		// Airport".
		holder.toView.setText("\u2192 " + selectedRide.getDropoffDescription());
		holder.statusView.setText(selectedRide.getStatusText());
		holder.idView.setText(selectedRide.getResNo());
		
		Date pickupTime = selectedRide.getPickupTime();
		// A null pickup time leaves both the date and the time empty. New formatters are made for
		// each row and use the device's default locale. "MMM dd, yyyy" gives a short month name, a
		// two-digit day and a four-digit year. "hh:mm a" gives a 12-hour clock with an AM/PM
		// marker, so 14:07 shows "02:07 PM".
		String dateText = pickupTime == null ? "" : new SimpleDateFormat("MMM dd, yyyy").format(pickupTime);
		String timeText = pickupTime == null ? "" : new SimpleDateFormat("hh:mm a").format(pickupTime);
		holder.dateView.setText(dateText);
		holder.timeView.setText(timeText);
		
		return convertView;
		
	}
	
	/**
	 * Caches the six text views of one ride row and is stored as the row's tag.
	 */
	public class RideViewHolder {
		
		public TextView statusView;
		public TextView idView;
		public TextView fromView;
		public TextView toView;
		public TextView dateView;
		public TextView timeView;
		
	}

}
