/*
 * Bundles one profile with its payment methods, ride fields, saved locations and user payment
 * methods, plus the inherited result code.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * A linked profile's details (GetLinkedProfileDetail); also the settings of the passenger chosen
 * for a ride (AppUtils.settings). A new object has no lists (null), so callers keep their own.
 */
public class AppSettings extends ApiResponse {

	/**
	 * setLinkedProfile and getLinkedProfile read and write this field, whose name differs from
	 * theirs.
	 */
	private EmptyRideInfo profile;
	private ArrayList<PaymentMethod> paymentMethods;
	/**
	 * Filled through setRideFields and read through getProviderFields, which are two names for the
	 * same list.
	 */
	private ArrayList<ProviderRideField> providerFields;
	private ArrayList<Location2> locations;
	/**
	 * A list separate from paymentMethods with a different element type, so a caller must pick the
	 * list that matches the type it needs.
	 */
	private ArrayList<PaymentMethod2> userPaymentMethods;

	public void setLinkedProfile(EmptyRideInfo profile) {
		this.profile = profile;
	}

	public EmptyRideInfo getLinkedProfile() {
		return profile;
	}

	/**
	 * The list is stored by reference, so later changes the caller makes to the list it passed in
	 * show through this object.
	 */
	public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	public ArrayList<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public void setRideFields(ArrayList<ProviderRideField> providerFields) {
		this.providerFields = providerFields;
	}

	public ArrayList<ProviderRideField> getProviderFields() {
		return providerFields;
	}

	public void setLocations(ArrayList<Location2> locations) {
		this.locations = locations;
	}

	public void setUserPaymentMethods(ArrayList<PaymentMethod2> userPaymentMethods) {
		this.userPaymentMethods = userPaymentMethods;
	}

	public ArrayList<PaymentMethod2> getUserPaymentMethods() {
		return userPaymentMethods;
	}
}
