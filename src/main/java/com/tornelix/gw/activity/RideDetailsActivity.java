/*
 * Hosts RideDetailsFragment and routes RESULT_OK results from screens it launched to four
 * separately registered callbacks by request code. Code 2105 carries a vehicle id, 2104 a payment
 * method, 1001 to 1003 a map address as pickup, dropoff or stop, and 2106 a list of ride fields.
 * Each listener is called without a null check, so it must be registered through its setter before
 * its result can arrive. Other request codes and non-OK results do nothing.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.PaymentInfoFragment2;
import com.tornelix.gw.fragments.RideDetailsFragment;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

public class RideDetailsActivity extends SingleFragmentActivity {
    /**
     * Each of the four listeners serves only its own request codes. Setting one leaves the others
     * untouched, and a later call to the same setter replaces the earlier reference.
     */
    private MyMapActivity.BookingCallback addressListener = null;
    private VehicleTypeFragment.VehicleSelectionCallback vehicleListener = null;
    private PaymentInfoFragment2.PaymentSelectListener paymentListener = null;
    /**
     * Receives the RideField list for request code 2106; its type is declared in
     * ProviderRideFieldActivity.
     */
    private ProviderRideFieldActivity.FieldsListener fieldsListener = null;

    public void setAddressListener(MyMapActivity.BookingCallback l) {
        addressListener = l;
    }

    public void setFieldsListener(ProviderRideFieldActivity.FieldsListener l) {
        fieldsListener = l;
    }

    public void setVehicleListener(VehicleTypeFragment.VehicleSelectionCallback l) {
        vehicleListener = l;
    }

    public void setPaymentListener(PaymentInfoFragment2.PaymentSelectListener l) {
        paymentListener = l;
    }

    @Override
    protected Fragment createFragment() {
        return new RideDetailsFragment();
    }

    /**
     * Dispatches a successful result to the listener registered for its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2105: {
                    // VEHICLE_ID is the only extra read for a vehicle choice; if it is absent the
                    // listener gets null.
                    vehicleListener.onVehicleSelected(data.getExtras().getString("VEHICLE_ID"));
                    break;
                }
                case 2104:
                    // card details are only passed on for the credit card payment method
                    if (data.getExtras().getInt("PAYMENT_METHOD_ID") == PaymentHelper.getCreditCardId(getApplicationContext())) {
                        // The nine arguments are, in order: payment type, method id, card type,
                        // default flag, number, holder name, expiry month, expiry year and postal
                        // code.
                        paymentListener.onPaymentSelected(data.getExtras().getInt("PAYMENT_METHOD_TYPE"), data.getExtras().getInt("PAYMENT_METHOD_ID"), data.getExtras().getInt("CREDIT_CARD_TYPE"), data.getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"), data.getExtras().getString("CREDIT_CARD_NUMBER"), data.getExtras().getString("CREDIT_CARD_HOLDER_NAME"), data.getExtras().getInt("CREDIT_CARD_EXP_MONTH"), data.getExtras().getInt("CREDIT_CARD_EXP_YEAR"), data.getExtras().getString("CREDIT_CARD_POSTAL_CODE"));
                    } else {
                        // Non-card methods still fill all nine parameters, with card type 0, not
                        // default, empty number and holder, expiry 0 and 0, and an empty postal
                        // code. For example, a method id of 5 that differs from the credit card id
                        // yields onPaymentSelected(type, 5, 0, false, "", "", 0, 0, "").
                        paymentListener.onPaymentSelected(data.getExtras().getInt("PAYMENT_METHOD_TYPE"), data.getExtras().getInt("PAYMENT_METHOD_ID"), 0, false, "", "", 0, 0, "");
                    }
                    break;
                case 1001: {
                    // Uses the same fifteen extras in the same order as the dropoff call below. A
                    // missing int key reads as 0 and a missing string as null.
                    addressListener.onPickupSelected(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (Coordinate) data.getExtras().get("COORDINATE"));
                    break;
                }
                case 1002: {
                    addressListener.onDropoffSelected(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (Coordinate) data.getExtras().get("COORDINATE"));
                    break;
                }
                case 1003: {
                    // Only the stop call carries STOP_ID, placed between the flight number and
                    // NOTES.
                    addressListener.onStopSelected(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getInt("STOP_ID"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (Coordinate) data.getExtras().get("COORDINATE"));
                    break;
                }
                case 2106: {
                    // If "prfList" holds something other than an ArrayList, the cast throws
                    // ClassCastException. If it is absent, the listener receives null.
                    ArrayList<RideField> rideFields = (ArrayList<RideField>) data.getExtras().getSerializable("prfList");
                    fieldsListener.onFieldsSelected(rideFields);
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed after super.onCreate so the support action bar exists for the up arrow and the
        // AppUtils coloring.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
