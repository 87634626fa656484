/*
 * Hosts PickupDropoffFragment and handles RESULT_OK results from screens it launched. Request code
 * 1000 reads a postal address from the returned contact URI and hands its parts to the
 * RideInfoCallback. Code 2103 passes an airline code and name to the RideListener, and 2102 passes
 * an airport name, code and Coordinate to it. The listener a code needs must be set before that
 * result comes back, since it is called without a null check.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.PickupDropoffFragment;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.util.AppUtils;

public class PickupDropoffLocationActivity extends SingleFragmentActivity {
    private PickupListener pickupListener = null;
    private MyMapActivity.RideInfoCallback contactAddressListener = null;
    private MyMapActivity.RideListener airportListener = null;

    public static interface PickupListener {
    }

    public void setAirportListener(MyMapActivity.RideListener l) {
        airportListener = l;
    }

    public void setContactAddressListener(MyMapActivity.RideInfoCallback l) {
        contactAddressListener = l;
    }

    @Override
    protected Fragment createFragment() {
        return new PickupDropoffFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    // managedQuery ties the cursor to this activity's lifecycle, so the cursor is
                    // not closed here.
                    Cursor cursor = this.managedQuery(data.getData(), null, null, null, null);
                    // If the URI yields no rows, no callback is made; only the first row is ever
                    // read.
                    if (cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor
                        // lacks any of these postal columns.
                        String city = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.CITY));
                        String street = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.STREET));
                        String postCode = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
                        String country = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
                        String state = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.REGION));
                        // The first argument is always an empty string. It is followed by city,
                        // street, postcode, country, and the REGION column passed as state.
                        contactAddressListener.onContactAddressSelected("", city, street, postCode, country, state);
                    }
                    break;
                case 2103:
                    String airlineCode = data.getExtras().getString("AIRLINE_CODE_ON_MAP");
                    String airlineName = data.getExtras().getString("AIRLINE_NAME_ON_MAP");
                    airportListener.onAirlineSelected(airlineCode, airlineName);
                    break;
                case 2102:
                    String airportCode = data.getExtras().getString("AIRPORT_CODE_ON_MAP");
                    String airportName = data.getExtras().getString("AIRPORT_NAME_ON_MAP");
                    Coordinate coordinate = (Coordinate) data.getExtras().get("COORDINATE");
                    // Here name comes before code, the reverse of the airline call above. The
                    // Coordinate is cast from the untyped extra.
                    airportListener.onAirportSelected(airportName, airportCode, coordinate);
                    break;
            }
        }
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
}
