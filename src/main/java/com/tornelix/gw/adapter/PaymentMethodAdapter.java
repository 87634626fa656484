/*
 * Shows payment methods for a list with a drop-down. It keeps its own list of PaymentMethod2 items
 * rather than ArrayAdapter's storage, and getCount, getItem and clear all read or reset that list.
 * addPaymentMethod appends an item and moves the radio selection to the newest default entry.
 * getView and getDropDownView both build rows through getItemView, differing only in the title's
 * layout size, and rows reuse a PaymentViewHolder kept in the view's tag.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

public class PaymentMethodAdapter
extends ArrayAdapter
{
    private LayoutInflater inflater = null;
    private ArrayList<PaymentMethod2> paymentMethods = null;
    /**
     * holder and itemView are overwritten on every getItemView call, so they describe only the
     * most recently built row.
     */
    private PaymentViewHolder holder = null;
    private View itemView = null;
    private int layoutResId = 0;
    /**
     * This starts at 0, so the first row shows as selected until a default method is added. Only
     * addPaymentMethod and clear change it.
     */
    private int selectedIndex;
    
    public PaymentMethodAdapter(
            Context context,
            int txtViewResourceId) {
        
        super(context, txtViewResourceId);
        paymentMethods = new ArrayList<PaymentMethod2>();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = txtViewResourceId;
    }
    
    public View getItemView(
            int position, 
            View convertView,
            ViewGroup parent, boolean matchParent) {
    	
        itemView = convertView;
        try {
	        if (itemView == null) {
	            holder = new PaymentViewHolder();
	            // Rows are inflated from the resource id given to the constructor. That layout
	            // must contain tvPaymentType, tvPaymentTypeDetails, tvExpDate and ivRadio.
	            itemView = inflater.inflate(layoutResId, null);
	            holder.title = (TextView)itemView.findViewById(R.id.tvPaymentType);
	            holder.details = (TextView)itemView.findViewById(R.id.tvPaymentTypeDetails);
	            holder.expDate = (TextView)itemView.findViewById(R.id.tvExpDate);
	            holder.radio = (ImageView)itemView.findViewById(R.id.ivRadio);
	            itemView.setTag(holder);
	        } else {
	            holder = (PaymentViewHolder)itemView.getTag();
	        }
	        // Every row sets its radio image, either active or not, because a recycled view would
	        // otherwise keep its previous mark.
	        if (selectedIndex == position) {
	        	holder.radio.setImageResource(R.drawable.radio_active);
	        } else {
	        	holder.radio.setImageResource(R.drawable.radio_not_active);
	        }

	        LinearLayout.LayoutParams params;
	        if (matchParent) {
	        	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        }
	        else {
	        	// The drop-down title gets a fixed height of 48, which LayoutParams takes in
	        	// pixels, not dp.
	        	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 48);
	        }
	        
	        holder.title.setLayoutParams(params);
	        holder.title.setText(PaymentHelper.getPaymentNameById(getContext(), getPaymentMethod(position).getPaymentMethodType()) + "");
	        // The expiry is built from the raw ints, so month 3 and year 2027 give (3/2027) with
	        // no zero padding.
	        holder.expDate.setText("(" + getPaymentMethod(position).getExpMonth() + "/" + getPaymentMethod(position).getExpYear() + ")");
	        try {
		        // Appends the last four characters of the card number to the type name. For
		        // 4111111111111234, the text is the type name followed by ***1234.
		        holder.details.setText(AppUtils.cardTypeName(getPaymentMethod(position).getCardType()) + " ***" + 
		        		getPaymentMethod(position).getCardNumber().charAt(getPaymentMethod(position).getCardNumber().length() - 4) +
		        		getPaymentMethod(position).getCardNumber().charAt(getPaymentMethod(position).getCardNumber().length() - 3) +
		        		getPaymentMethod(position).getCardNumber().charAt(getPaymentMethod(position).getCardNumber().length() - 2) +
		        		getPaymentMethod(position).getCardNumber().charAt(getPaymentMethod(position).getCardNumber().length() - 1));
	        }
	        catch (Exception ex) {
		        // This is reached when the number is null or shorter than four characters, since
		        // charAt then throws, and only the masked prefix is shown.
		        holder.details.setText(AppUtils.cardTypeName(getPaymentMethod(position).getCardType()) + " ***");	        	
	        }
        } catch (NullPointerException ex) {
        	
        }
        return itemView;
    }
    
    public PaymentMethod2 getPaymentMethod(int position) {
        return paymentMethods.get(position);
    }
    
    public void addPaymentMethod(PaymentMethod2 paymentMethod) {
        paymentMethods.add(paymentMethod);
        // With several default methods, the last one added wins. Adding A, then default B, then
        // default C sets selectedIndex to 1 and then to 2.
        if (paymentMethod.isDefault()) {
        	selectedIndex = paymentMethods.size() - 1;
        }
        notifyDataSetChanged();
    }
    
    /**
     * Empties this adapter's own list (ArrayAdapter.clear alone leaves it untouched), so callers
     * that clear and refill do not get every row twice.
     */
    @Override
    public void clear() {
        paymentMethods.clear();
        selectedIndex = 0;
        super.clear();
    }

    @Override
    public int getCount() {
        return paymentMethods.size();
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, false);
    }
    
    @Override
    public Object getItem(int position) {
        return getPaymentMethod(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, true);
    }
    
    public class PaymentViewHolder {
        public TextView title;
        public TextView details;
        public TextView expDate;
        public ImageView radio;
    }
}
