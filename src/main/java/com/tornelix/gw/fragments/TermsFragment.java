/*
 * Calls the parent's onActivityCreated first, then sets the title and, when the host asks for it,
 * opens the acceptance prompt over the page.
 */
package com.tornelix.gw.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tornelix.companycar.R;
import com.tornelix.gw.util.AppUtils;

/**
 * Shows the terms page named by the host's "url" extra (the WebPageFragment part). When the host's
 * "showDialog" extra is true the user is asked to accept them; accepting sets AppUtils.termsAccepted,
 * the flag LoginFragment reads as "terms accepted", and closes the screen.
 */
public class TermsFragment extends WebPageFragment {

	private final String tag = "TermsFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.terms_and_conditions);

		// Without the extra, the default false applies and only the page is shown; the decline
		// button has no listener, so it just closes the dialog and leaves the flag as it was.
		if (getActivity().getIntent().getBooleanExtra("showDialog", false)) {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.terms_and_conditions)
			.setMessage(R.string.accept_terms_question)
			.setPositiveButton(R.string.accept_terms, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set before finish, so the flag is already true when the screen that opened
					// this one takes over again.
					AppUtils.termsAccepted = true;
					getActivity().finish();
				}
			})
			.setNegativeButton(R.string.decline_terms, null)
			.show();
		}
	}

	@Override
	public String toString() {
		return tag;
	}
}
