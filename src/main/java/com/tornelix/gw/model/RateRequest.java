/*
 * Bundles an API key and session token with the RideBookingDetails to be priced. The field holds a
 * reference to the details object, so later changes to that object show up in this request.
 */
package com.tornelix.gw.model;

public class RateRequest {

	private String apiKey;
	private String sessionToken;
	private RideBookingDetails rideDetails;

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

	public void setRideDetails(RideBookingDetails rideDetails) {
		this.rideDetails = rideDetails;
	}

	public RideBookingDetails getRideDetails() {
		return rideDetails;
	}
}
