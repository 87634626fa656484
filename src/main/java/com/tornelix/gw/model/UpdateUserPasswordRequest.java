/*
 * Request body carrying credentials and the new password, each stored as given with no checks.
 */
package com.tornelix.gw.model;

public class UpdateUserPasswordRequest {

	private String apiKey;
	private String sessionToken;
	private String newUserPassword;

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
	 * Fills newUserPassword; empty or null values are stored unchanged.
	 */
	public void setNewPassword(String newUserPassword) {
		this.newUserPassword = newUserPassword;
	}

	public String getNewUserPassword() {
		return newUserPassword;
	}
}
