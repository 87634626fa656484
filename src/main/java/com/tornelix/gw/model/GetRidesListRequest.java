/*
 * Requests a list of rides of one list type, optionally narrowed by a filter, beside the API key
 * and session token.
 */
package com.tornelix.gw.model;

public class GetRidesListRequest {

	private String apiKey;
	private String sessionToken;
	/**
	 * An int filled by setRideType and read by getRideListType; it reads 0 until set.
	 */
	private int rideListType;
	/**
	 * Filled by setFilter and read by getRidesListFilter; it stays null when no filter is set.
	 */
	private RideFilter ridesListFilter;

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

	public void setRideType(int rideListType) {
		this.rideListType = rideListType;
	}

	public int getRideListType() {
		return rideListType;
	}

	public void setFilter(RideFilter ridesListFilter) {
		this.ridesListFilter = ridesListFilter;
	}

	public RideFilter getRidesListFilter() {
		return ridesListFilter;
	}
}
