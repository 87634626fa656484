/*
 * Passes the results of screens started for a booking back to the listeners that fragments
 * register through the five setters. Each setter overwrites a plain field, so the last caller wins
 * and nothing is cleared in onDestroy. onActivityResult first gives every result, whatever its
 * code or outcome, to the payment-methods listener when one is set. Then, only for RESULT_OK, it
 * unpacks the intent extras for a known request code and calls the matching typed callback. The
 * screen's own content comes from createFragment as a new BookRideFragment.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.BookRideFragment;
import com.tornelix.gw.fragments.PaymentInfoFragment2;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

public class BookRideActivity extends SingleFragmentActivity {

    /**
     * Receives the results for 1001 to 1003. The switch calls it without a null check, so it must
     * be set before such a result arrives.
     */
    private MyMapActivity.BookingCallback mapListener = null;
    /**
     * Receives result 2104. Like the map, vehicle and field listeners, it is called without a null
     * check.
     */
    private PaymentInfoFragment2.PaymentSelectListener paymentSelectListener = null;
    private VehicleTypeFragment.VehicleSelectionCallback vehicleSelectListener = null;
    private ProviderRideFieldActivity.FieldsListener rideFieldListener = null;
    /**
     * This is the only null-checked listener, and the only one that also sees cancelled results
     * and unknown request codes.
     */
    private MyPaymentMethodsActivity.ResultListener paymentMethodsListener = null;

    public void setMapListener(MyMapActivity.BookingCallback listener) {
        mapListener = listener;
    }

    public void setPaymentMethodsListener(MyPaymentMethodsActivity.ResultListener listener) {
        paymentMethodsListener = listener;
    }

    public void setRideFieldListener(ProviderRideFieldActivity.FieldsListener listener) {
        rideFieldListener = listener;
    }

    public void setVehicleSelectionCallback(VehicleTypeFragment.VehicleSelectionCallback listener) {
        vehicleSelectListener = listener;
    }

    public void setPaymentSelectListener(PaymentInfoFragment2.PaymentSelectListener listener) {
        paymentSelectListener = listener;
    }

    @Override
    protected Fragment createFragment() {
        return new BookRideFragment();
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
        // This runs before the RESULT_OK test, so the listener gets every result, possibly with a
        // null intent, and must filter for itself.
        if (paymentMethodsListener != null) {
            paymentMethodsListener.onResult(requestCode, resultCode, intent);
        }

        // Any other result code stops here after the forward above. An unknown request code with
        // RESULT_OK falls through the switch with no effect.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2105:
                    // The chosen vehicle arrives as the string extra VEHICLE_ID, and getExtras
                    // must not be null here.
                    vehicleSelectListener.onVehicleSelected(intent.getExtras().getString("VEHICLE_ID"));
                    break;

                case 2104:
                    // Card details are forwarded only when PAYMENT_METHOD_ID equals
                    // PaymentHelper.getCreditCardId. For example, if both are 3, all nine extras
                    // are read; otherwise only the type and id come from the intent.
                    if (intent.getExtras().getInt("PAYMENT_METHOD_ID") == PaymentHelper.getCreditCardId(getApplicationContext())) {
                        paymentSelectListener.onPaymentSelected(intent.getExtras().getInt("PAYMENT_METHOD_TYPE"),
                                    intent.getExtras().getInt("PAYMENT_METHOD_ID"),
                                    intent.getExtras().getInt("CREDIT_CARD_TYPE"),
                                    intent.getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"),
                                    intent.getExtras().getString("CREDIT_CARD_NUMBER"),
                                    intent.getExtras().getString("CREDIT_CARD_HOLDER_NAME"),
                                    intent.getExtras().getInt("CREDIT_CARD_EXP_MONTH"),
                                    intent.getExtras().getInt("CREDIT_CARD_EXP_YEAR"),
                                    intent.getExtras().getString("CREDIT_CARD_POSTAL_CODE"));
                    }
                    else {
                        // A non-card method still goes through the same nine-argument callback.
                        // Its card arguments arrive as 0, false and empty strings rather than as
                        // whatever card extras the intent holds.
                        paymentSelectListener.onPaymentSelected(intent.getExtras().getInt("PAYMENT_METHOD_TYPE"),
                                intent.getExtras().getInt("PAYMENT_METHOD_ID"),
                                0,
                                false,
                                "",
                                "",
                                0,
                                0,
                                "");
                    }
                    break;

                // Requests 1001, 1002 and 1003 carry the same map extras and go to
                // onPickupSelected, onDropoffSelected and onStopSelected respectively.
                case 1001:
                    Coordinate coordinate = new Coordinate();
                    // The Coordinate built on the line above is replaced by the deserialized
                    // COORDINATE extra, which is null if the extra is absent.
                    coordinate = (Coordinate) intent.getExtras().getSerializable("COORDINATE");
                    // A missing string extra comes through as null and a missing MEET_POINT as 0,
                    // the Bundle getters' defaults.
                    mapListener.onPickupSelected(intent.getExtras().getInt("TYPE_ADDRESS_ON_MAP"),
                                intent.getExtras().getString("LANDMARK_NAME_ON_MAP"),
                                intent.getExtras().getString("STREET_ON_MAP"),
                                intent.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
                                intent.getExtras().getString("CITY_ON_MAP"),
                                intent.getExtras().getString("STATE_ON_MAP"),
                                intent.getExtras().getString("POSTAL_CODE_ON_MAP"),
                                intent.getExtras().getString("AIRPORT_NAME_ON_MAP"),
                                intent.getExtras().getString("AIRPORT_CODE_ON_MAP"),
                                intent.getExtras().getString("AIRLINE_CODE_ON_MAP"),
                                intent.getExtras().getString("AIRLINE_NAME_ON_MAP"),
                                intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
                                intent.getExtras().getString("NOTES"),
                                intent.getExtras().getInt("MEET_POINT"),
                                coordinate);
                    break;

                case 1002:
                    coordinate = new Coordinate();
                    coordinate = (Coordinate) intent.getExtras().getSerializable("COORDINATE");
                    mapListener.onDropoffSelected(intent.getExtras().getInt("TYPE_ADDRESS_ON_MAP"),
                            intent.getExtras().getString("LANDMARK_NAME_ON_MAP"),
                            intent.getExtras().getString("STREET_ON_MAP"),
                            intent.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
                            intent.getExtras().getString("CITY_ON_MAP"),
                            intent.getExtras().getString("STATE_ON_MAP"),
                            intent.getExtras().getString("POSTAL_CODE_ON_MAP"),
                            intent.getExtras().getString("AIRPORT_NAME_ON_MAP"),
                            intent.getExtras().getString("AIRPORT_CODE_ON_MAP"),
                            intent.getExtras().getString("AIRLINE_CODE_ON_MAP"),
                            intent.getExtras().getString("AIRLINE_NAME_ON_MAP"),
                            intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
                            intent.getExtras().getString("NOTES"),
                            intent.getExtras().getInt("MEET_POINT"),
                            coordinate);
                    break;

                case 1003:

                    coordinate = new Coordinate();
                    coordinate = (Coordinate) intent.getExtras().getSerializable("COORDINATE");
                    // The stop callback adds the int STOP_ID between FLIGHT_NUMBER_ON_MAP and
                    // NOTES. getInt yields 0 when that extra is missing.
                    mapListener.onStopSelected(intent.getExtras().getInt("TYPE_ADDRESS_ON_MAP"),
                            intent.getExtras().getString("LANDMARK_NAME_ON_MAP"),
                            intent.getExtras().getString("STREET_ON_MAP"),
                            intent.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
                            intent.getExtras().getString("CITY_ON_MAP"),
                            intent.getExtras().getString("STATE_ON_MAP"),
                            intent.getExtras().getString("POSTAL_CODE_ON_MAP"),
                            intent.getExtras().getString("AIRPORT_NAME_ON_MAP"),
                            intent.getExtras().getString("AIRPORT_CODE_ON_MAP"),
                            intent.getExtras().getString("AIRLINE_CODE_ON_MAP"),
                            intent.getExtras().getString("AIRLINE_NAME_ON_MAP"),
                            intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
                            intent.getExtras().getInt("STOP_ID"),
                            intent.getExtras().getString("NOTES"),
                            intent.getExtras().getInt("MEET_POINT"),
                            coordinate);
                    break;

                case 2106:
                    // The list under prfList is read as a raw ArrayList, so its element type is
                    // not checked here. An element of an unexpected type would only fail inside
                    // the listener.
                    ArrayList list = (ArrayList) intent.getExtras().getSerializable("prfList");
                    rideFieldListener.onFieldsSelected(list);
            }
        }
    }

}
