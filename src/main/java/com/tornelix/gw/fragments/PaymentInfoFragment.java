/*
 * Drives a screen for adding or editing a user's payment method, and sends the result to the ride
 * API as an insert or an update. onCreateView inflates and wires the form. onActivityCreated then
 * loads the cached payment methods, reads the session token from preferences, and fills a
 * PaymentMethod2 from the launching intent's extras. Listeners for the card field, the card-type
 * buttons and the expiry picker write into that shared PaymentMethod2 and the cardNumber field.
 * The Save menu item copies the remaining inputs across, validates them, and submits; on a success
 * code the hosting activity finishes with RESULT_OK.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.InsertUserPaymentMethodRequest;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.UpdateUserPaymentMethodRequest;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PaymentInfoFragment extends android.support.v4.app.Fragment {
	/**
	 * Name recorded in crash reports and returned by toString.
	 */
	private final String tag = "PaymentInfoFragment";
	private View rootView = null;

	private EditText cardDataInput = null;
	private EditText holderNameInput = null; 
	private EditText zipCodeInput = null;
	private TextView expDateText = null;

	private RideApiClient paymentService = null;
	private RideCache paymentMethodStore = null;

	private Switch defaultSwitch = null;
	private ImageView tickImage = null;

	private LinearLayout paymentMethodLayout = null;
	private LinearLayout expDateLayout = null;
	private LinearLayout cardNoLayout = null;
	private LinearLayout nameLayout = null;

	private Button cardTypeAmexButton = null;
	private Button cardTypeMcButton = null;
	private Button cardTypeDinerButton = null;
	private Button cardTypeDiscButton = null;
	private Button cardTypeVisaButton = null;

	/**
	 * When true, the card number, holder name and expiry rows are shown and isInputValid checks
	 * them; when false, validation always passes.
	 */
	private boolean cardSectionVisible = false;
	/**
	 * Chooses between submitAddPaymentMethod and submitEditPaymentMethod on save; taken from the
	 * intent's is_new_payment_method extra, which defaults to true.
	 */
	private boolean isNewPaymentMethod = true;

	private ArrayList<PaymentMethod> paymentMethods = null;
	/**
	 * Single object that all listeners edit and that is sent as the request payload; built in
	 * onActivityCreated, so listeners that touch it must not run before then.
	 */
	private PaymentMethod2 paymentMethod = null;

	/**
	 * Number of enabled cached payment methods; when exactly one is enabled, onActivityCreated
	 * uses it in place of the intent's type.
	 */
	private int activeCount = 0;
	/**
	 * Position in paymentMethods of the last enabled entry found by the scan in onActivityCreated.
	 */
	private int lastActiveIndex = 0;

	private TextView currentPaymentMethodText = null;
	/**
	 * These three arrays are sized to the full cached list, not to the enabled count, so entries
	 * for disabled methods keep their default values.
	 */
	private String[] methodNames = null;	
	private int[] methodIds = null;
	private boolean [] methodDefaults = null;

	/**
	 * Raw card text as last typed, or the unmasked number from the intent; the masked text shown
	 * in the field is never copied here unless the user edits it.
	 */
	private String cardNumber = "";
	private String sessionToken = null;

	/**
	 * Calendar month is 0-based here, while PaymentMethod2 stores a 1-based month; it also serves
	 * as the picker's starting value.
	 */
	private GregorianCalendar expiryDate = null;

	private DateTimePickerDialog expiryDialog = null;

	/**
	 * Stops at the first failing check and shows its message in a dialog. The card checks run only
	 * while cardSectionVisible is true. It reads cardNumber from the field but the holder name and
	 * expiry from paymentMethod, so the form values must be copied into paymentMethod first.
	 */
	private boolean isInputValid() {
		if (cardSectionVisible) {
			if ((cardNumber == null) || (cardNumber.equals(""))) {
				AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_credit_card_number), null);
				return false;
			}

			// AppUtils.validateCardNumber signals failure with a map holding the key false, whose
			// value is the message to display.
			HashMap<Boolean, String> isValid = new HashMap<Boolean, String>();
			isValid = AppUtils.validateCardNumber(cardNumber, paymentMethod.getCardType());
			if (isValid.containsKey(false)) {
				AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", isValid.get(false), null);
				return false;
			}

			if (paymentMethod.getHolderName().equals("")) {
				AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_first_and_last_name), null);
				return false;
			}

			// Rejects only when both parts are zero, which is the unset state a new method starts
			// with.
			if ((paymentMethod.getExpMonth() == 0) && (paymentMethod.getExpYear() == 0)){
				AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_date), null);
				return false;
			}
		}

		return true;
	}

	private View.OnClickListener paymentMethodClickListener = new View.OnClickListener() {
		// Payment method selection is read-only
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * A new dialog is built on each open, so it always starts from the current expiryDate.
	 */
	private DateTimePickerDialog createExpiryDialog(GregorianCalendar date) {
		DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity(), date);
		dialog.setup(R.layout.card_expired_dialog, expiryDialogListener);

		return dialog;
	}

	private View.OnClickListener expDateClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) { 
			expiryDialog = createExpiryDialog(expiryDate);

			expiryDialog.open();
		}
	};

	private DialogInterface.OnClickListener expiryDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The picker returns a 1-based month. A year after the current one is accepted as is.
			// Otherwise the month is compared with the current 1-based month: in March, picking 2
			// fails because 2 < 3, while picking 3 is accepted.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				int year = -1;
				int month = -1;


				year = expiryDialog.getYear();
				month = expiryDialog.getMonth();

				if (year > Calendar.getInstance().get(GregorianCalendar.YEAR)) {
					// Converts to the 0-based Calendar month; for example, year 2027 and month 5
					// gives 1 June 2027, shown as "June 2027".
					expiryDate = buildCalendar(year, month - 1);

					paymentMethod.setExpMonth(month); 			 	
					paymentMethod.setExpYear(year);

					setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expiryDate.getTime()));
				}
				else {
					if (month < (Calendar.getInstance().get(GregorianCalendar.MONTH) + 1)) {
						AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.invalid_date), null);
					}
					else {
						expiryDate = buildCalendar(year, month - 1);

						paymentMethod.setExpMonth(month); 			 	
						paymentMethod.setExpYear(year);

						setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expiryDate.getTime()));				 	
					}
				}
			}

			// Only the negative button closes the dialog explicitly here.
			if (which == DialogInterface.BUTTON_NEGATIVE) if (expiryDialog != null) expiryDialog.close();
		}
	};

	/**
	 * Stores the type and its display name, then shows the chosen button in white text on black
	 * and the other four in black on white. Mapping: 1 Amex, 2 MasterCard, 3 Visa, 4 Diners, 5
	 * Discover. Any other value, such as the 0 set when the card section is hidden, leaves the
	 * buttons' colors unchanged.
	 */
	private void selectCardType(int type) {
		paymentMethod.setCardType(type);
		paymentMethod.setCardTypeName(AppUtils.cardTypeName(type));

		// Highlight the selected card type button
		switch (type) {
		case 1:
			cardTypeAmexButton.setTextColor(getResources().getColor(R.color.white)); 
			cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.black));			  

			cardTypeMcButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white)); 

			cardTypeDinerButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDinerButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));			    			   
			break;
		case 2:
			cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));			  

			cardTypeMcButton.setTextColor(getResources().getColor(R.color.white)); 
			cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.black)); 

			cardTypeDinerButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDinerButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));			    			   
			break;
		case 3:
			cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));			  

			cardTypeMcButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white)); 

			cardTypeDinerButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDinerButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeVisaButton.setTextColor(getResources().getColor(R.color.white)); 
			cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.black));			    			   
			break;
		case 4:
			cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));			  

			cardTypeMcButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white)); 

			cardTypeDinerButton.setTextColor(getResources().getColor(R.color.white)); 
			cardTypeDinerButton.setBackgroundColor(getResources().getColor(R.color.black));

			cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));			    			   
			break; 
		case 5:
			cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));			  

			cardTypeMcButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white)); 

			cardTypeDinerButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeDinerButton.setBackgroundColor(getResources().getColor(R.color.white));

			cardTypeDiscButton.setTextColor(getResources().getColor(R.color.white)); 
			cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.black));

			cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black)); 
			cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));			    			   
			break; 
		}
	}

	private View.OnClickListener cardTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each card-type button's tag must hold a numeric string; a non-numeric tag makes
			// parseInt throw.
			int type = Integer.parseInt(v.getTag().toString());

			selectCardType(type);	    		    
		}
	};

	/**
	 * Validates again on its own, so it also guards calls made from outside onOptionsItemSelected.
	 * The update request carries the API key, the session token and the shared paymentMethod.
	 */
	public void submitEditPaymentMethod() {
		if (isInputValid()) {
			UpdateUserPaymentMethodRequest request = new UpdateUserPaymentMethodRequest();

			request.setApiKey("YOUR_CLIENT_TOKEN");
			request.setSessionToken(sessionToken);

			request.setPaymentMethod(paymentMethod);

			paymentService.updateUserPaymentMethod(getActivity(),
					saveCallback,
					request, 
					"YOUR_CLIENT_TOKEN", 
					sessionToken);
		}
	}

	/**
	 * Same flow as submitEditPaymentMethod, but sends an insert request, whose key goes through
	 * setClientToken.
	 */
	public void submitAddPaymentMethod() {
		if (isInputValid()) {
			InsertUserPaymentMethodRequest request = new InsertUserPaymentMethodRequest();
			request.setClientToken("YOUR_CLIENT_TOKEN");
			request.setSessionToken(sessionToken);
			request.setPaymentMethod(paymentMethod);

			paymentService.insertUserPaymentMethod(getActivity(),
					saveCallback,
					request,
					"YOUR_CLIENT_TOKEN", 
					sessionToken);
		}
	}


	/**
	 * Shared by insert and update. Code 999 is handled as success: the activity is finished with
	 * RESULT_OK and an update_data flag that tells the caller to reload. Any other code shows the
	 * server's message, or a generic error when that message is null or blank.
	 */
	private RideApiClient.ResultCallback saveCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response)
		{	    	    					
			if (response.getCode() == 999) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("update_data", true);	

				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			}
			else {
				if ((response.getMessage() == null)
						|| (response.getMessage().trim().length() == 0)) {

					AppUtils.showMessageDialog(getActivity(), "Edit Payment Method",
							"An error occured", null);	
				}
				else {
					AppUtils.showMessageDialog(getActivity(), "Edit Payment Method",
							response.getMessage(), null);	
				}	        	
			}	    	
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tags crash reports with the fragment that was active.
		Crashlytics.setString("Current Fragment", tag);

		// Inflated without a parent, so the layout's root layout parameters are not applied from a
		// container.
		rootView = inflater.inflate(R.layout.edit_add_payment_method, null);
		AppUtils.setupHideKeyboardOnTouch(rootView, getActivity()); 

		paymentMethodLayout = (LinearLayout)rootView.findViewById(R.id.llPaymentMethod);
		// The listener does nothing, so tapping the payment method row has no effect.
		paymentMethodLayout.setOnClickListener(paymentMethodClickListener);

		expDateLayout = (LinearLayout)rootView.findViewById(R.id.llExpDate);
		expDateLayout.setOnClickListener(expDateClickListener);

		cardNoLayout = (LinearLayout)rootView.findViewById(R.id.llCardNo);
		nameLayout = (LinearLayout)rootView.findViewById(R.id.llName);

		currentPaymentMethodText = (TextView)rootView.findViewById(R.id.tvCurrentPaymentMethod);

		cardDataInput = (EditText)rootView.findViewById(R.id.etCardData);	
		cardTypeAmexButton = (Button)rootView.findViewById(R.id.btnCardTypeAmex);
		cardTypeMcButton = (Button)rootView.findViewById(R.id.btnCardTypeMC);
		cardTypeDinerButton = (Button)rootView.findViewById(R.id.btnCardTypeDine);
		cardTypeDiscButton = (Button)rootView.findViewById(R.id.btnCardTypeDisc);
		cardTypeVisaButton = (Button)rootView.findViewById(R.id.btnCardTypeVisa);

		zipCodeInput = (EditText)rootView.findViewById(R.id.etZipCode);

		cardTypeAmexButton.setOnClickListener(cardTypeClickListener);
		cardTypeMcButton.setOnClickListener(cardTypeClickListener);
		cardTypeDinerButton.setOnClickListener(cardTypeClickListener);
		cardTypeDiscButton.setOnClickListener(cardTypeClickListener);
		cardTypeVisaButton.setOnClickListener(cardTypeClickListener);

		cardDataInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		// Focusing the card field wipes it, which also sets cardNumber to "" through the watcher
		// below. Once the field has been focused, the number must therefore be re-entered before
		// validation will pass.
		cardDataInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {          
			@Override
			public void onFocusChange(View view, boolean gotFocus) {
				if (gotFocus) {
					cardDataInput.setText("");
				}
			}
		});

		cardDataInput.addTextChangedListener(new TextWatcher() { 
			@Override
			public void afterTextChanged(Editable s) { 
				// Keeps cardNumber in step with every edit, including the masked text set in
				// onActivityCreated.
				cardNumber = cardDataInput.getText().toString();
			} 

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
				; 
			} 

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
				; 
			} 
		});	

		holderNameInput = (EditText)rootView.findViewById(R.id.etHolderName);	
		expDateText = (TextView)rootView.findViewById(R.id.tvExpDateData);	
		tickImage = (ImageView)rootView.findViewById(R.id.ivTick12);
		defaultSwitch = (Switch)rootView.findViewById(R.id.switchIsDefault);

		return rootView;
	}

	protected void setExpDateText(String text) {
		expDateText.setText(text);
	}

	/**
	 * Month is 0-based. clear() resets every field first, so the result is midnight on day 1 of
	 * that month: (2027, 0) gives 1 January 2027.
	 */
	public GregorianCalendar buildCalendar(int year, int month) {
		GregorianCalendar expireDate = new GregorianCalendar();			
		expireDate.clear();

		expireDate.set(GregorianCalendar.YEAR, year);
		expireDate.set(GregorianCalendar.MONTH, month);

		return expireDate;
	}

	/**
	 * Keeps only the last four characters behind a mask: "4111111111111111" becomes " ***1111". A
	 * string shorter than four characters, or a null, throws inside the try and comes back
	 * unchanged.
	 */
	public String maskCardNumber(String cardNo) {
		try {
			if (cardNo != "") {
				cardNo = " ***" + cardNo.substring(cardNo.length() - 4);
			}
		}
		catch(Exception e) {
		};

		return cardNo;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu,  menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hiding the section also sets the card type to 0, so paymentMethod must already exist before
	 * this is called.
	 */
	public void setCardSectionVisible(boolean isVisible) {
		cardSectionVisible = isVisible;

		if (cardSectionVisible == true) {
			cardNoLayout.setVisibility(View.VISIBLE);
			nameLayout.setVisibility(View.VISIBLE);
			expDateLayout.setVisibility(View.VISIBLE);		     		    	
		}
		else {
			cardNoLayout.setVisibility(View.GONE);
			nameLayout.setVisibility(View.GONE);
			expDateLayout.setVisibility(View.GONE);		     		    	

			paymentMethod.setCardType(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Save
		case R.id.menu_save:
			// The inputs are copied into paymentMethod before validating, because isInputValid
			// reads the holder name from it.
			paymentMethod.setCardNumber(cardNumber);
			paymentMethod.setHolderName(holderNameInput.getText().toString());
			paymentMethod.setDefault(defaultSwitch.isChecked());
			paymentMethod.setPostalCode(zipCodeInput.getText().toString());

			// With the card section hidden nothing is validated here, and the submit methods' own
			// check passes at once.
			if (cardSectionVisible) {
				if (isInputValid()) {
					if (isNewPaymentMethod) submitAddPaymentMethod();
					else submitEditPaymentMethod();
				}			   
			}
			else {
				if (isNewPaymentMethod) submitAddPaymentMethod();
				else submitEditPaymentMethod();	
			}

			break;

		default:
			break;
		}
		// Every item, including Save, still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.payment_info));	    	

		// Needs the views from onCreateView, which the framework runs before this callback.
		paymentService = RideApiClient.getInstance();
		paymentMethodStore = RideCache.getInstance(getActivity());

		paymentMethods = paymentMethodStore.getPaymentMethods();

		methodNames = new String[paymentMethods.size()];
		methodIds = new int[paymentMethods.size()];
		methodDefaults = new boolean[paymentMethods.size()];

		try {
			// Scans the cached list, recording each enabled method and counting them. Any
			// exception stops the scan and leaves the partial counts as they are.
			for (int i = 0; i < paymentMethods.size(); i++) {
				if (paymentMethods.get(i).isEnabled()) {
					methodNames[activeCount] = paymentMethods.get(i).getName();
					methodIds[i] = paymentMethods.get(i).getId();
					methodDefaults[i] = paymentMethods.get(i).requiresCardDetails();
					lastActiveIndex = i;
					activeCount++;
				} 	
			}    	
		}
		catch(Exception e) {
		}

		SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		// An empty string is used when no session token has been saved.
		sessionToken = settings.getString("SESSION_TOKEN", "");

		paymentMethod = new PaymentMethod2();
		// Read before the new/edit branch; in the new case this object is replaced right after.
		paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
		paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
		paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));

		isNewPaymentMethod = getActivity().getIntent().getBooleanExtra("is_new_payment_method", true);

		if (isNewPaymentMethod) getActivity().setTitle(R.string.add_payment_method);
		else getActivity().setTitle(R.string.edit_payment_method);


		if(isNewPaymentMethod) { 		 		
			currentPaymentMethodText.setText(PaymentHelper.getPaymentNameById(getActivity(), 
					PaymentHelper.getCreditCardId(getActivity()))); 
			// Called before the new paymentMethod below is built, so it works on the object
			// created from the extras above.
			setCardSectionVisible(true);


			paymentMethod = new PaymentMethod2();
			paymentMethod.setPaymentMethodType(PaymentHelper.getCreditCardId(getActivity()));
			paymentMethod.setPaymentMethodId(0);
			paymentMethod.setDefault(false);
			// New methods start with the card type mapped from "AmericanExpress" and with every
			// card field blank or zero.
			paymentMethod.setCardType(AppUtils.getCardType("AmericanExpress"));
			paymentMethod.setCardNumber("");
			paymentMethod.setHolderName("");
			paymentMethod.setExpYear(0);
			paymentMethod.setExpMonth(0);		
			paymentMethod.setPostalCode("");

			// The type was just set to the credit-card id, so this branch shows the card section.
			if (paymentMethod.getPaymentMethodType() != PaymentHelper.getCreditCardId(getActivity())) setCardSectionVisible(false);
			else setCardSectionVisible(true);	     		 			    		
		} 
		else  {
			// IS_DEFAULT is read again further down and overrides this value.
			paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));
			paymentMethod.setCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));
			paymentMethod.setCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));
			paymentMethod.setHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));	    	    
			paymentMethod.setExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));  	
			paymentMethod.setExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH")); 	
			paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
			paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
			paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));	
			paymentMethod.setPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));		    	    

			// The card fields are shown only for the credit-card payment type.
			if (paymentMethod.getPaymentMethodType() != PaymentHelper.getCreditCardId(getActivity())) setCardSectionVisible(false);
			else setCardSectionVisible(true);	     		    	
			currentPaymentMethodText.setText(PaymentHelper.getPaymentNameById(getActivity(), paymentMethod.getPaymentMethodType()));    
		}    



		// A stored expiry is shown only when both month and year are positive. Otherwise the
		// picker starts at the current month and the label keeps its layout text.
		if ((paymentMethod.getExpMonth() > 0) && (paymentMethod.getExpYear() > 0)) {
			expiryDate = buildCalendar(paymentMethod.getExpYear(), paymentMethod.getExpMonth() - 1);		    			

			setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expiryDate.getTime()));
		}
		else {
			Calendar now = Calendar.getInstance();
			expiryDate = buildCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH));
		}

		// The field shows the masked number while cardNumber keeps the full value, so saving
		// without touching the field sends the original number.
		cardDataInput.setText(maskCardNumber(paymentMethod.getCardNumber()));
		zipCodeInput.setText(paymentMethod.getPostalCode());
		cardNumber = paymentMethod.getCardNumber();	
		// Sets the highlight for the loaded type; a type of 0 leaves the buttons as they are.
		selectCardType(paymentMethod.getCardType());
		defaultSwitch.setChecked(paymentMethod.isDefault());

		// Uses a reference comparison with "", so only that exact empty-string object is skipped.
		if (paymentMethod.getHolderName() != "") holderNameInput.setText(paymentMethod.getHolderName());

		holderNameInput.requestFocus();

		// With a single active payment method, use it directly
		if (activeCount == 1)
		{ 	    	
			// Overrides the type taken from the intent with the one enabled method. Whether the
			// card section shows now follows that method's requiresCardDetails flag.
			paymentMethod.setPaymentMethodType(PaymentHelper.getPaymentIdByName(getActivity(), paymentMethods.get(lastActiveIndex).getName()));    		
			currentPaymentMethodText.setText(paymentMethods.get(lastActiveIndex).getName());
			setCardSectionVisible(paymentMethods.get(lastActiveIndex).requiresCardDetails());	     		    		
			tickImage.setVisibility(View.INVISIBLE);
		}

		// For 250 ms, touching these two fields cannot give them focus. During that window the
		// card field's focus listener cannot clear the text set above.
		holderNameInput.setFocusableInTouchMode(false);
		cardDataInput.setFocusableInTouchMode(false);

		// The Handler is created on the calling thread, here the main thread, so the runnable
		// updates the views there.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				holderNameInput.setFocusableInTouchMode(true);
				cardDataInput.setFocusableInTouchMode(true);				
			}
		}, 250);
	}

	@Override
	public String toString() {
		return tag;
	}
}
