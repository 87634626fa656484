/*
 * Request body pairing credentials and an app version with the UserInfo to save.
 */
package com.tornelix.gw.model;

public class UpdateUserInfoRequest {

	private String apiKey;
	private String sessionToken;
	private UserInfo userCoreInfo;
	private String clientAppVersion;

	/**
	 * Fills apiKey, which getApiKey returns.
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

	/**
	 * Fills userCoreInfo; the object is kept by reference, not copied.
	 */
	public void setUserInfo(UserInfo userCoreInfo) {
		this.userCoreInfo = userCoreInfo;
	}

	public UserInfo getUserCoreInfo() {
		return userCoreInfo;
	}

	/**
	 * Fills clientAppVersion, which getClientAppVersion returns.
	 */
	public void setAppVersion(String clientAppVersion) {
		this.clientAppVersion = clientAppVersion;
	}

	public String getClientAppVersion() {
		return clientAppVersion;
	}
}
