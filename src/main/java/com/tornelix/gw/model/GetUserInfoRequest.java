/*
 * Carries only the API key and session token for a user-information request.
 */
package com.tornelix.gw.model;

public class GetUserInfoRequest {

	private String apiKey;
	private String sessionToken;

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
}
