/*
 * Carries a password-reset request: API key, session token, the user's e-mail, device type and id,
 * and app version.
 */
package com.tornelix.gw.model;

public class ResetUserPasswordRequest {

	private String apiKey;
	private String sessionToken;
	private String emailAddress;
	private int deviceType;
	private String deviceId;
	private String clientAppVersion;

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setEmail(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * setRequestType writes deviceType, so the value given here is what getDeviceType returns; it
	 * is 0 when unset.
	 */
	public void setRequestType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getClientAppVersion() {
		return clientAppVersion;
	}
}
