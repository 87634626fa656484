/*
 * A screen with two email fields that asks the server to reset the user's password. The options
 * menu's done item runs submit, which checks that both fields are filled and equal and, if so,
 * sends a reset request through the shared RideApiClient. The result callback shows a success
 * dialog whose button finishes the activity, or a failure dialog that leaves the screen open.
 * Views are bound in onCreateView and the client and session token in onActivityCreated, so
 * submitting relies on both having run.
 */
package com.tornelix.gw.fragments;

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
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ResetUserPasswordRequest;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideApiClient.ResultCallback;

public class ResetPasswordFragment extends Fragment {
	/**
	 * Returns the same fixed name that onCreateView records as the current fragment.
	 */
	@Override
	public String toString() {
		return tag;
	}

	private final String tag = "ResetPasswordFragment";
	private View rootView = null;
	private EditText emailField = null;
	private EditText reEmailField = null;
	private RideApiClient apiClient = null;
	private String sessionToken = null;

	/**
	 * The success message quotes the email field as it reads when the response arrives, not when
	 * the request was sent.
	 */
	private ResultCallback resetCallback = new ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// Nothing is shown once the fragment is detached.
			if (getActivity() == null) {
				return;
			}
			// 999 is the status of a successful call
			if ((response.getCode() == 999)) {
				AppUtils.showMessageDialog(getActivity(), "Reset Password", "Password has been reset and emailed to\n" + emailField.getText().toString(), dismissListener);
			}
			else{
				// Any other code shows a fixed string; the response's own message is not shown.
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.password_not_reset), null) ;
			}
		}
	};
	/**
	 * Pressing the success dialog's button closes the whole activity, ending the reset flow.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getActivity().finish();
		}
	};

	/**
	 * The email is read once and passed both to validation and to the request, so they always
	 * agree.
	 */
	private void submit() {
		String email = emailField.getText().toString();
		if (validateEmails(email, reEmailField.getText().toString())) {
			ResetUserPasswordRequest resetRequest = new ResetUserPasswordRequest();
			resetRequest.setApiKey("YOUR_API_KEY");
			resetRequest.setEmail(email);
			resetRequest.setRequestType(4);
			resetRequest.setSessionToken(sessionToken);
			resetRequest.setDeviceId(AppUtils.getDeviceUuid(getActivity()));
			apiClient.resetUserPassword(getActivity(), resetCallback, resetRequest);
		}
	}

	private boolean validateEmails(String email, String reEmail) {
		boolean valid = false;
		if (email.length() == 0) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_email), null);
		} else if (reEmail.length() == 0) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_re_email), null);
		} else if (!email.equals(reEmail)) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.email_does_not_match), null);
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and the done item does
		// not appear.
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.reset_password);
		apiClient = RideApiClient.getInstance();
		// Read here rather than per submit, so the token is the one stored when the activity was
		// created.
		sessionToken = AppUtils.getSessionToken(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", tag);
		rootView = inflater.inflate(R.layout.reset_password, null);
		emailField = (EditText) rootView.findViewById(R.id.etEmail);
		reEmailField = (EditText) rootView.findViewById(R.id.etReEmail);
		// Touches outside the fields hide the keyboard, using the root view inflated above.
		AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reset_password_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Only the done item is consumed here; others go to the superclass.
		case R.id.menu_done:
			submit();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		// The keyboard is hidden before pausing so it does not stay up over the next screen.
		AppUtils.hideKeyboard(getActivity());
		super.onPause();
	}
}
