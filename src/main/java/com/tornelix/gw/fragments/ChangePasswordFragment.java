/*
 * Takes a new password twice, checks it locally and, if it passes, sends an update request through
 * RideApiClient with the stored session token. The Done menu item is the only path to
 * submitPassword. onActivityCreated supplies passwordService and sessionToken, so a submit needs
 * that to have run first. The result callback shows a success dialog whose OK finishes the
 * activity, or a failure dialog that leaves the screen open.
 */
package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.UpdateUserPasswordRequest;

public class ChangePasswordFragment extends Fragment {

	private final String fragmentTag = "ChangePasswordFragment";

	private View rootView = null;

	private EditText newPasswordField = null;
	private EditText repeatPasswordField = null;

	private RideApiClient passwordService = null;
	private String sessionToken = null;

	public ChangePasswordFragment() {
	}

	/**
	 * Checks run in order and only the first failure shows its dialog. Lengths under four fail, so
	 * "abc" triggers the first message. The repeat length is tested before equality, so "abcd"
	 * with "abc" gets the re-enter message, not the mismatch one. The final AppUtils pattern check
	 * uses the activity title as the dialog title.
	 */
	private boolean validatePasswords(String newPassword, String repeatPassword) {
		if (newPassword.length() >= 0 && newPassword.length() < 4) {
			AppUtils.showMessageDialog(getActivity(), "Change Password",
					getString(R.string.enter_new_password), null);
		} else if (repeatPassword.length() >= 0 && repeatPassword.length() < 4) {
			AppUtils.showMessageDialog(getActivity(), "Change Password",
					getString(R.string.enter_re_new_password), null);
		} else if (!newPassword.equals(repeatPassword)) {
			AppUtils.showMessageDialog(getActivity(), "Change Password",
					getString(R.string.equals_password), null);
		} else if (!AppUtils.isNotSequentialOrRepeated(newPassword)) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_stronger_password), null);
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Only status 999 counts as success. Any other code shows the failure dialog and keeps the
	 * activity open, so the user can retry.
	 */
	private RideApiClient.ResultCallback passwordCallback = new RideApiClient.ResultCallback() {

		@Override
		public void onResult(ApiResponse apiResponse) {
			int statusCode = apiResponse.getCode();
			// 999 means the password was changed
			if (statusCode == 999) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {
		            	getActivity().finish();
		            }
		        };
				AppUtils.showMessageDialog(getActivity(), "Change Password", getString(R.string.password_change), listener);
			} else {
				AppUtils.showMessageDialog(getActivity(), "Change Password", getString(R.string.password_not_change), null);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentTag);

		rootView = inflater
				.inflate(R.layout.change_password, null);

		// Lets a touch outside the fields dismiss the soft keyboard.
		AppUtils.setupHideKeyboardOnTouch(rootView,getActivity());

		newPasswordField = (EditText) rootView.findViewById(R.id.etNewPassword);
		repeatPasswordField = (EditText) rootView.findViewById(R.id.etReEnterPswd);

		return rootView;
	}

	public void submitPassword() {
		String newPassword = newPasswordField.getText().toString();
		String reNewPassword = repeatPasswordField.getText().toString();
		if (validatePasswords(newPassword, reNewPassword)) {
			final UpdateUserPasswordRequest request = new UpdateUserPasswordRequest();
			request.setApiKey("YOUR_API_KEY");
			// Empty when no token was stored, because of the default in onActivityCreated.
			request.setSessionToken(sessionToken);
			request.setNewPassword(newPassword);
			passwordService.updateUserPassword(getActivity(), passwordCallback, request);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reset_password_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Done is consumed with true after submitting; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_done:
			submitPassword();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.change_password);
		// Without this call onCreateOptionsMenu is never invoked and the Done item never appears.
		setHasOptionsMenu(true);

		passwordService = RideApiClient.getInstance();
		// Read once per activity creation from PREFS_FILE, defaulting to "".
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE",Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");
	}

	@Override
	public String toString() {
		return fragmentTag;
	}
}
