/*
 * Request body for submitting a ride review: credentials, the reservation number and the rated
 * sections, each held as set.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

public class RideReviewRequest {

	private String apiKey;
	private String sessionToken;
	private String providerResNo;
	private ArrayList<ReviewPayloadSection> ratingSections;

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
	 * Fills providerResNo, which getProviderResNo reads back.
	 */
	public void setReservationNumber(String providerResNo) {
		this.providerResNo = providerResNo;
	}

	public String getProviderResNo() {
		return providerResNo;
	}

	/**
	 * Fills ratingSections; the list is kept by reference, so later changes to it show through
	 * getRatingSections.
	 */
	public void setSections(ArrayList<ReviewPayloadSection> ratingSections) {
		this.ratingSections = ratingSections;
	}

	public ArrayList<ReviewPayloadSection> getRatingSections() {
		return ratingSections;
	}
}
