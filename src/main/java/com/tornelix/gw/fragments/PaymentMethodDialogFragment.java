/*
 * The method list is rebuilt on every onCreateDialog. It starts from RideCache and is replaced by
 * AppUtils.settings methods when those exist. Three arrays are filled index-aligned with
 * paymentMethods, and the "position" argument preselects a row. The listener comes from the
 * constructor or from setListener, and the OK handler reads the same paymentMethods and
 * paymentDefaults built here.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.tornelix.companycar.R;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideCache;

import java.util.ArrayList;

/**
 * A single-choice dialog of payment methods. OK passes the chosen method's ids, name and credit-card
 * flag to the listener.
 */
@SuppressLint("ValidFragment")
public class PaymentMethodDialogFragment extends DialogFragment {
	
	private String[] paymentLabels = null;
	private int[] paymentIds = null;
	private boolean[] paymentDefaults = null;
	
	private RideCache appSettings = null;
	private ArrayList<PaymentMethod> paymentMethods = null;
	
	@SuppressLint("ValidFragment")
	private OnPaymentMethodChosenListener listener = null;
	
	public PaymentMethodDialogFragment() {
	}
	
	public PaymentMethodDialogFragment(OnPaymentMethodChosenListener listener) {
		this.listener = listener;
	}
	
	/** Sets the listener again on a dialog the system restored, which it builds without one. */
	public void setListener(OnPaymentMethodChosenListener listener) {
		this.listener = listener;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		appSettings = RideCache.getInstance(getActivity());
		paymentMethods = new ArrayList<PaymentMethod>();
		// Cached methods are the fallback when no settings are loaded.
		paymentMethods.addAll(appSettings.getPaymentMethods());
		
		try {
			// The settings list takes precedence; clearing first keeps the two sources from being
			// mixed.
			if(AppUtils.settings != null && AppUtils.settings.getPaymentMethods() != null) {
				paymentMethods.clear();
				paymentMethods.addAll(AppUtils.settings.getPaymentMethods());
			}
		} catch(NullPointerException e) {
			paymentMethods.addAll(appSettings.getPaymentMethods());
		}
		
		// The arrays are sized to the list, so index i in each matches paymentMethods.get(i).
		paymentLabels = new String[paymentMethods.size()];
		paymentIds = new int[paymentMethods.size()];
		paymentDefaults = new boolean[paymentMethods.size()];
		
		for (int i = 0; i < paymentMethods.size(); i++) {
			paymentLabels[i] = paymentMethods.get(i).getName();
			paymentIds[i] = paymentMethods.get(i).getId();
			paymentDefaults[i] = paymentMethods.get(i).requiresCardDetails();
		}
		
		// The argument bundle must be present. A position of -1 preselects nothing.
		int position = getArguments().getInt("position");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.current_payment_method));
        builder.setSingleChoiceItems(paymentLabels, position, null);
        builder.setPositiveButton("OK", okClickListener);
        builder.setNegativeButton("Cancel", null);
        
        return builder.create();
    }
	
	private android.content.DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
			
			try {
				// Sends the method's own id as the type id, an id resolved by name through
				// PaymentHelper, the name, and the card-details flag. Any exception, such as a -1
				// position or a missing listener, is swallowed, so the dialog closes without a
				// callback.
				listener.onPaymentMethodChosen(
						paymentMethods.get(selectedPosition).getId(), 
						PaymentHelper.getPaymentIdByName(getActivity(),paymentMethods.get(selectedPosition).getName()), 
						paymentMethods.get(selectedPosition).getName(), 
						paymentDefaults[selectedPosition]
				);
			} catch (Exception e) {
			}
			
			
		}
	};
	
	/**
	 * isCreditCard carries the method's requiresCardDetails value.
	 */
	public interface OnPaymentMethodChosenListener {
		void onPaymentMethodChosen(int paymentTypeId, int paymentId, String paymentName, boolean isCreditCard);
	}
}
