/*
 * Mutable profile holder filled through setters; isEmpty decides from the e-mail and the two names
 * alone whether anything has been loaded.
 */
package com.tornelix.gw.model;

import java.util.List;

/**
 * The signed-in user's profile (GetUserInfo2). phone is the device phone number, altPhone the other one.
 */
public class UserInfo {

	private String email;
	private String firstName;
	private String lastName;
	private String altPhone;
	private String defaultProviderId;
	/**
	 * False until setCanLoginWithoutPin is called.
	 */
	private boolean canLoginWithoutPin;
	private String phone;
	/**
	 * Kept by reference and null until set.
	 */
	private List<ProviderRideField> providerRideFields;

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setAltPhone(String altPhone) {
		this.altPhone = altPhone;
	}

	public String getAltPhone() {
		return altPhone;
	}

	public void setDefaultProviderId(String defaultProviderId) {
		this.defaultProviderId = defaultProviderId;
	}

	public String getDefaultProviderId() {
		return defaultProviderId;
	}

	public void setCanLoginWithoutPin(boolean canLoginWithoutPin) {
		this.canLoginWithoutPin = canLoginWithoutPin;
	}

	/**
	 * Returns the flag stored by setCanLoginWithoutPin; note the getter has no is or get prefix.
	 */
	public boolean canLoginWithoutPin() {
		return canLoginWithoutPin;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setProviderRideFields(List<ProviderRideField> providerRideFields) {
		this.providerRideFields = providerRideFields;
	}

	public List<ProviderRideField> getProviderRideFields() {
		return providerRideFields;
	}

	/** True while no profile has been loaded into this object. */
	public boolean isEmpty() {
		// Each of the three counts as blank when it is null or "". For example, an email of ""
		// with both names null gives true, while a firstName of "A" alone makes the result false.
		// altPhone, phone, defaultProviderId, the PIN flag and the ride fields are never looked
		// at, so a profile holding only a phone number still reports empty.
		return (email == null || email.equals("")) && (firstName == null || firstName.equals(""))
				&& (lastName == null || lastName.equals(""));
	}
}
