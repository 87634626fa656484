/*
 * Request body for changing a saved location: credentials, the label it had before, and the new
 * Location2.
 */
package com.tornelix.gw.model;

public class UpdateUserLocationRequest {

	private String apiKey;
	private String sessionToken;
	private String oldLocationLabel;
	private Location2 updatedLocation;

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
	 * Fills oldLocationLabel, which getOldLocationLabel returns.
	 */
	public void setOriginalLabel(String oldLocationLabel) {
		this.oldLocationLabel = oldLocationLabel;
	}

	public String getOldLocationLabel() {
		return oldLocationLabel;
	}

	/**
	 * Fills updatedLocation, kept by reference and returned by getUpdatedLocation.
	 */
	public void setLocation(Location2 updatedLocation) {
		this.updatedLocation = updatedLocation;
	}

	public Location2 getUpdatedLocation() {
		return updatedLocation;
	}
}
