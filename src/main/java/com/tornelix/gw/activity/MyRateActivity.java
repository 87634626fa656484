/*
 * Hosts MyRateLookupFragment and turns the results of screens it launched into callback calls.
 * Request codes 1001, 1002 and 1003 carry an address picked on a map and go to the BookingCallback
 * as a pickup, dropoff or stop. Code 2105 carries a vehicle id for the VehicleSelectionCallback.
 * Both listeners are set from outside through the setters and are called without a null check, so
 * each must be registered before a matching result can arrive.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.MyRateLookupFragment;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.util.AppUtils;

public class MyRateActivity extends SingleFragmentActivity {
    /**
     * Serves request codes 1001 to 1003. Each setter just replaces the stored reference.
     */
    private MyMapActivity.BookingCallback addressListener = null;
    private VehicleTypeFragment.VehicleSelectionCallback vehicleListener = null;

    public void setAddressListener(MyMapActivity.BookingCallback l) {
        addressListener = l;
    }

    public void setVehicleListener(VehicleTypeFragment.VehicleSelectionCallback l) {
        vehicleListener = l;
    }

    @Override
    protected Fragment createFragment() {
        return new MyRateLookupFragment();
    }

    /**
     * Dispatches a successful result to the listener registered for its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so neither listener hears about them. Request
        // codes not in the switch fall through with no effect.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // Pickup and dropoff read the same fifteen extras in the same order: address
                    // type, landmark, street, building number, city, state, postal code, airport
                    // name and code, airline code and name, flight number, notes, meet point and
                    // the Coordinate. Bundle.getInt gives 0 for a missing key and getString gives
                    // null.
                    addressListener.onPickupSelected(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (Coordinate) data.getExtras().get("COORDINATE"));
                    break;
                case 1002:
                    addressListener.onDropoffSelected(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (Coordinate) data.getExtras().get("COORDINATE"));
                    break;
                case 1003:
                    // The stop call takes sixteen arguments, with STOP_ID placed between the
                    // flight number and NOTES. Its argument order therefore differs from the
                    // pickup and dropoff calls.
                    addressListener.onStopSelected(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getInt("STOP_ID"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (Coordinate) data.getExtras().get("COORDINATE"));
                    break;
                case 2105:
                    // VEHICLE_ID is the only extra read; if it is absent the listener receives
                    // null.
                    vehicleListener.onVehicleSelected(data.getExtras().getString("VEHICLE_ID"));
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate so the support action bar can be fetched to enable the up
        // arrow and be colored by AppUtils.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
