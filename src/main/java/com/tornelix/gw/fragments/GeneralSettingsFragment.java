package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GetUserInfo2Result;
import com.tornelix.gw.model.GetUserInfoRequest;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UserInfo;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

/**
 * Edits the user's name, phone numbers and the login-without-PIN flag. It loads the stored user
 * info when started and sends the edited object back on save.
 */
public class GeneralSettingsFragment extends Fragment {
	private final String tag = "GeneralSettingsFragment";

	// request manager and session
	private RideApiClient requestManager = null;
	private String sessionToken = "";

	// ui elements
	private View rootView = null;
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	private EditText phoneField = null;
	private EditText altPhoneField = null;
	private TextView emailView = null;
    private RelativeLayout autoLoginLayout;


	/**
	 * Assigned only by loadCallback on status 999. saveSettings writes into this object, so saving
	 * relies on that load having completed.
	 */
	private UserInfo userInfo = null;

	private Switch autoLoginSwitch = null;

	// constructor
	public GeneralSettingsFragment() {
		super();
		
		requestManager = null;
		sessionToken = "";
		
		rootView = null;
		firstNameField = null;
		lastNameField = null;
		phoneField = null;
		altPhoneField = null;
		emailView = null;
		
		userInfo = null;
        autoLoginSwitch = null;
        autoLoginLayout = null;
    }

	
	/*
	 * loadCallback
	 * 
	 * Callback to process the GetUserInfo2Result returned from the server.
	 * This callback stores the returned user information and
	 * shows it in the ui.
	 */
	private RideApiClient.ResultCallback loadCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
			// Nothing is touched once the fragment is detached.
			if ( getActivity() == null )
				return;
							
			// Only status 999 with a GetUserInfo2Result fills the fields. Other statuses show the
			// server message, and 999 with any other result type changes nothing.
			if ( result.getCode() == 999 ) {
				if ( result instanceof GetUserInfo2Result ) {
					GetUserInfo2Result uResult = ( GetUserInfo2Result )result;
				
					// set the text values of the ui elements
					userInfo = uResult.getUserInfo();
					
					firstNameField.setText(uResult.getUserInfo().getFirstName());
					lastNameField.setText(uResult.getUserInfo().getLastName());
					phoneField.setText(uResult.getUserInfo().getPhone());
					altPhoneField.setText(uResult.getUserInfo().getAltPhone());
					emailView.setText(uResult.getUserInfo().getEmail());

					if(uResult.getUserInfo().canLoginWithoutPin()==true) {
						autoLoginSwitch.setChecked(true);
					}else{
						autoLoginSwitch.setChecked(false);
					}
                    
				} // if
			} else {
				String message = result.getMessage();
				// A null, empty or whitespace-only message falls back to a generic text.
				if ( message == null || message.trim().length() == 0 )
					message = "An error occured";
				AppUtils.showMessageDialog(getActivity(), "Settings", message, null);
			} // else getStatus()
		}
	};
	
	/*
	 * saveSettings
	 * 
	 * Method to perform the call to the server to save the values in the
	 * UI fields.
	 */
	private void saveSettings() {
		// get values from fields
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();
		String phone = phoneField.getText().toString();
		String email = emailView.getText().toString();
		String altPhone = altPhoneField.getText().toString();
			
		// validate fields
		if ( validateFields(firstName, lastName, phone, altPhone, email)) {
			// update userInfo
			userInfo.setFirstName(firstName);
			userInfo.setLastName(lastName);
			userInfo.setEmail(email);
			userInfo.setPhone(phone);
			userInfo.setAltPhone(altPhone);
			// Only these fields are overwritten on the loaded object. Any other values the server
			// returned are sent back unchanged.
			userInfo.setCanLoginWithoutPin(this.autoLoginSwitch.isChecked());
			
			// create UpdateUserInfoRequest
			UpdateUserInfoRequest updateRequest = new UpdateUserInfoRequest();
			updateRequest.setDeveloperKey("YOUR_DEVELOPER_KEY");
			updateRequest.setSessionToken( sessionToken );
			updateRequest.setUserInfo( userInfo );
			updateRequest.setAppVersion(AppUtils.getAppVersion(getActivity()));
	
			// execute the request through the request manager
			requestManager.updateUserInfo(getActivity(), saveCallback, updateRequest);
		} // if
	} // of saveSettings

	/*
	 * validateFields
	 * 
	 * Method to validate that our required fields are populated.
	 * 
	 * @return true if our fields are valid, false otherwise
	 */
	private boolean validateFields(String firstName, String lastName,
			String phone, String altPhone, String email) {
		// Checks stop at the first empty field, so at most one dialog is shown. The alternate
		// phone is optional and never checked. The length test lets whitespace-only values pass.
		boolean result = false;
		
		// check fields for valid values
		if (firstName.length() == 0)
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_first_name), null);
		else if (lastName.length() == 0)
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_last_name), null);
		else if (phone.length() == 0)
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_phone_number), null);
		else if (email.length() == 0)
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_email), null);
		else
			result = true;
		
		return result;
	}

	// saveCallback
	private RideApiClient.ResultCallback saveCallback = new RideApiClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
			// Nothing is touched once the fragment is detached.
			if ( getActivity() == null )
				return;
			if (result.getCode() == 999) {
				// store whether login without PIN is allowed
				RideCache rCache = RideCache.getInstance(getActivity());
				SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
				// The stored flag is read from RideCache's vehicle type data, not from the switch
				// state just sent.
				boolean canNoPin = rCache.getUserProfile().canLoginWithoutPin();
				prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", canNoPin).commit();

				// Both outcomes finish the activity when the dialog button is pressed, so the
				// screen closes after any save attempt that got a response.
				AppUtils.showMessageDialog(getActivity(), "Settings",
						"Settings successfully saved.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// end the activity
								getActivity().finish();
							}
						});
			} else {
				AppUtils.showMessageDialog(getActivity(), "Settings",
						"Settings did not save.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// end the activity
								getActivity().finish();
							}
						});
			} // else
		} // of onResult




	}; // of saveCallback


	
	/*
     * onCreateView
     * 
     * Called by the system to create the view of the fragment.
     * 
     * @param inflater the LayoutInflater for the fragment
     * @param container the parent container
     * @param savedInstanceState reference to bundle where saved values are being stored
     * 
     * @return View the View associated with the fragment
     */	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, 
	         Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", "GeneralSettingsFragment");
		
		// pan the window so the focused field stays visible above the keyboard
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
 
        // set the view associated with this fragment
	    rootView = inflater.inflate( R.layout.general_settings, null);
	    
	    // get ui elements
	    firstNameField = ( EditText ) rootView.findViewById(R.id.etFirstNameInfo);
	    lastNameField = ( EditText ) rootView.findViewById(R.id.etLastNameInfo);
	    phoneField = ( EditText ) rootView.findViewById(R.id.etPhoneInfo);
		emailView = ( TextView ) rootView.findViewById(R.id.tvEmailUserInfo);
		// Email is an enabled, scrollable TextView rather than an EditText, and its text is read
		// back and sent on save.
		emailView.setEnabled(true);
		emailView.setTextColor(Color.parseColor("#646464"));
	    altPhoneField = ( EditText ) rootView.findViewById(R.id.etAltPhoneInfo);
		autoLoginSwitch = (Switch) rootView.findViewById(R.id.switchAutoLogin);
		autoLoginLayout = (RelativeLayout) rootView.findViewById(R.id.rlAutomaticLogin);
		// The automatic-login row is forced visible whatever the layout declares.
		autoLoginLayout.setVisibility(View.VISIBLE);
		AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
		emailView.setMovementMethod(new ScrollingMovementMethod());
	    // return the rootView
	    return rootView;
	}
	
 	@Override
 	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		// inflate the save menu
 		inflater.inflate( R.menu.save_menu, menu );
         super.onCreateOptionsMenu(menu, inflater );
 	}
 	
 	@Override
 	public boolean onOptionsItemSelected( MenuItem item ) {
 		// Returning true marks the save item as handled; every other item is passed to the
 		// superclass.
 		boolean result = true;
         switch ( item.getItemId() ) {
         case R.id.menu_save:
     		saveSettings();    
             break;
         default:
             result = super.onOptionsItemSelected(item);
         } // switch
         return result;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// show the options menu
		setHasOptionsMenu(true);
		// set title
		getActivity().setTitle(getString(R.string.info_general));
		
		// get reference to request manager
		requestManager = RideApiClient.getInstance();
		
		// get session token
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");

		// perform request to get account info
		GetUserInfoRequest getUserInfoRequest = new GetUserInfoRequest();
		getUserInfoRequest.setApiKey("YOUR_DEVELOPER_KEY");
		getUserInfoRequest.setSessionToken(sessionToken);
		// The fields stay empty until loadCallback handles this response.
		requestManager.getUserInfo(getActivity(), loadCallback, getUserInfoRequest, true);	
	} // of onActivityCreated

	public String toString() {
		return tag;
	}
} // of GeneralSettingsFragment
