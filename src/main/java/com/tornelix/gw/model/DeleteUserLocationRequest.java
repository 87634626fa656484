/*
 * Names a saved location to delete by its label, beside the API key and session token.
 */
package com.tornelix.gw.model;

public class DeleteUserLocationRequest {

	private String apiKey;
	private String sessionToken;
	private String locationLabel;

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
	 * setLabel fills locationLabel, which getLocationLabel returns; this request identifies the
	 * location only by this text.
	 */
	public void setLabel(String locationLabel) {
		this.locationLabel = locationLabel;
	}

	public String getLocationLabel() {
		return locationLabel;
	}
}
