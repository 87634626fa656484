/*
 * Names the ride whose details are wanted by its reservation number, beside the API key and
 * session token.
 */
package com.tornelix.gw.model;

public class GetRideDetailsRequest {

	private String apiKey;
	private String sessionToken;
	private String providerResNo;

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
	 * setReservationNumber fills providerResNo, which getProviderResNo returns.
	 */
	public void setReservationNumber(String providerResNo) {
		this.providerResNo = providerResNo;
	}

	public String getProviderResNo() {
		return providerResNo;
	}
}
