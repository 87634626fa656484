/*
 * Requests the details of one linked profile by sending a whole EmptyRideInfo beside the API key
 * and session token. setLinkedProfile stores that object, and getLinkedProfileIdentifier returns
 * it.
 */
package com.tornelix.gw.model;

public class GetLinkedProfileDetailRequest {

	private String apiKey;
	private String sessionToken;
	private EmptyRideInfo linkedProfileIdentifier;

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

	public void setLinkedProfile(EmptyRideInfo linkedProfileIdentifier) {
		this.linkedProfileIdentifier = linkedProfileIdentifier;
	}

	public EmptyRideInfo getLinkedProfileIdentifier() {
		return linkedProfileIdentifier;
	}
}
