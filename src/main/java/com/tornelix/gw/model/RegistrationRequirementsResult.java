/*
 * Extends ApiResponse with what sign-up demands: whether terms must be accepted, where they are,
 * and an int verification option.
 */
package com.tornelix.gw.model;

public class RegistrationRequirementsResult extends ApiResponse {

	private boolean mustAcceptTermsAndConditions;
	private String termsAndConditionsUrl;
	private int userVerificationOption;

	public void setMustAcceptTermsAndConditions(boolean mustAcceptTermsAndConditions) {
		this.mustAcceptTermsAndConditions = mustAcceptTermsAndConditions;
	}

	/**
	 * hasTermsAndConditions returns mustAcceptTermsAndConditions, so true means acceptance is
	 * required, not just that terms exist; it is false when unset.
	 */
	public boolean hasTermsAndConditions() {
		return mustAcceptTermsAndConditions;
	}

	public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
		this.termsAndConditionsUrl = termsAndConditionsUrl;
	}

	public String getTermsUrl() {
		return termsAndConditionsUrl;
	}

	public void setUserVerificationOption(int userVerificationOption) {
		this.userVerificationOption = userVerificationOption;
	}

	public int getUserVerificationOption() {
		return userVerificationOption;
	}
}
