/*
 * Pairs an API key with a session token to ask for the meet-point list that MeetPointsListResult
 * carries; both fields are null until their setters run.
 */
package com.tornelix.gw.model;

public class MeetPointsListRequest {

	private String apiKey;
	private String sessionToken;

	public String getApiKey() {
		return apiKey;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
}
