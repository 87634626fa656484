/*
 * Turns two picker results into listener calls: a chosen contact's postal address goes to the
 * RideInfoCallback, and a chosen airport goes to the RideListener. Results other than RESULT_OK,
 * and request codes other than 1000 and 2102, are ignored. The setters just overwrite the fields,
 * so each listener must be set before its picker returns.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.EditLocationFragment;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.util.AppUtils;

public class EditLocationActivity extends SingleFragmentActivity {

	private MyMapActivity.RideInfoCallback locationListener = null;
	private MyMapActivity.RideListener airportListener = null;
	
	public void setAirportListener(MyMapActivity.RideListener listener) {
		airportListener = listener;
	}

	public void setLocationListener(MyMapActivity.RideInfoCallback listener) {
		locationListener = listener;
	}
	
	@Override
	protected Fragment createFragment() {
		return new EditLocationFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setActionBarColor(this, getSupportActionBar());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			case 1000:

		        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed
		        // here. intent.getData must hold the URI of the picked address row.
		        Cursor cursor =  managedQuery(intent.getData(), null, null, null, null);
		        
		        // Only the first row is read, and an empty cursor produces no callback.
		        // getColumnIndexOrThrow throws IllegalArgumentException if any of the five columns
		        // is missing.
		        if (cursor.moveToFirst()) { 
		        	String city = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.CITY));
		        	String street = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.STREET));
		        	String postCode = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
		        	String country = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
		        	String state = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.REGION));
		        	// The first argument is always empty, and REGION is handed on as the state.
		        	locationListener.onContactAddressSelected("" , city, street, postCode, country, state);
		    	}
            	break;
            	
			case 2102:
					String airportName = intent.getExtras().getString("AIRPORT_NAME_ON_MAP");
					String airportCode = intent.getExtras().getString("AIRPORT_CODE_ON_MAP");
					// COORDINATE is read with get rather than getSerializable, so the cast throws
					// ClassCastException if the extra holds another type.
					Coordinate coordinate = (Coordinate) intent.getExtras().get("COORDINATE");
					airportListener.onAirportSelected(airportName,
					airportCode,
					coordinate);
            	break;		        
			}
		}
	}
	
}
