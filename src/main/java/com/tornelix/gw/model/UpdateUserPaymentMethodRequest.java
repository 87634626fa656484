/*
 * Request body carrying credentials and the PaymentMethod2 to store for the user.
 */
package com.tornelix.gw.model;

public class UpdateUserPaymentMethodRequest {

	private String apiKey;
	private String sessionToken;
	private PaymentMethod2 updatedUserPaymentMethod;

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * Fills updatedUserPaymentMethod; the object is kept by reference, so changes made after this
	 * call are what a later read sees.
	 */
	public void setPaymentMethod(PaymentMethod2 updatedUserPaymentMethod) {
		this.updatedUserPaymentMethod = updatedUserPaymentMethod;
	}

	public PaymentMethod2 getUpdatedUserPaymentMethod() {
		return updatedUserPaymentMethod;
	}
}
