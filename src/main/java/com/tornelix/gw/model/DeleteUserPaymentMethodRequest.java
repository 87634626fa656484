/*
 * Names a payment method to delete by its int id, beside the API key and session token.
 */
package com.tornelix.gw.model;

public class DeleteUserPaymentMethodRequest {

	private String apiKey;
	private String sessionToken;
	/**
	 * A primitive int, so a request built without setPaymentMethodId carries 0.
	 */
	private int paymentMethodId;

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

	public void setPaymentMethodId(int paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}

	public int getPaymentMethodId() {
		return paymentMethodId;
	}
}
