/*
 * Adds a payment method for the user by carrying one PaymentMethod2 beside the API key and session
 * token.
 */
package com.tornelix.gw.model;

public class InsertUserPaymentMethodRequest {

	private String apiKey;
	private String sessionToken;
	private PaymentMethod2 newUserPaymentMethod;

	/**
	 * setClientToken fills apiKey and setPaymentMethod fills newUserPaymentMethod; the getters use
	 * the field names.
	 */
	public void setClientToken(String apiKey) {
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

	public void setPaymentMethod(PaymentMethod2 newUserPaymentMethod) {
		this.newUserPaymentMethod = newUserPaymentMethod;
	}

	public PaymentMethod2 getNewUserPaymentMethod() {
		return newUserPaymentMethod;
	}
}
