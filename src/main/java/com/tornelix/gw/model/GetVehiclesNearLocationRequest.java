/*
 * Asks for vehicles near a point. It carries the user's Coordinate and the wanted vehicle type
 * ids, beside the API key and session token.
 */
package com.tornelix.gw.model;

public class GetVehiclesNearLocationRequest {

	private String apiKey;
	private String sessionToken;
	private Coordinate userCoordinate;
	/**
	 * Held as one String rather than a collection of ids.
	 */
	private String vehicleTypeIds;

	/**
	 * setDeveloperKey fills apiKey, which getApiKey returns.
	 */
	public void setDeveloperKey(String apiKey) {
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

	public void setLocation(Coordinate userCoordinate) {
		this.userCoordinate = userCoordinate;
	}

	public Coordinate getUserCoordinate() {
		return userCoordinate;
	}

	public void setVehicleTypeIds(String vehicleTypeIds) {
		this.vehicleTypeIds = vehicleTypeIds;
	}

	public String getVehicleTypeIds() {
		return vehicleTypeIds;
	}
}
