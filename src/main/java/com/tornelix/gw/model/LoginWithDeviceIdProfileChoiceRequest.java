/*
 * Holds a device sign-in together with a profile choice: API key, device type and id, password,
 * app version, provider id and the chosen profile. It has LoginRequest's fields and setter names
 * without the activation code, plus profileChoice, an int that defaults to 0.
 */
package com.tornelix.gw.model;

public class LoginWithDeviceIdProfileChoiceRequest {

	private String apiKey;
	private int deviceType;
	private String deviceId;
	private String userPassword;
	private String clientAppVersion;
	private String sessionProviderId;
	private int profileChoice;

	public void setAuthCode(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setPlatform(int deviceType) {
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

	/**
	 * setPasscode writes userPassword, which getUserPassword reads back.
	 */
	public void setPasscode(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setAppVersion(String clientAppVersion) {
		this.clientAppVersion = clientAppVersion;
	}

	public String getClientAppVersion() {
		return clientAppVersion;
	}

	public void setProviderId(String sessionProviderId) {
		this.sessionProviderId = sessionProviderId;
	}

	public String getSessionProviderId() {
		return sessionProviderId;
	}

	public void setProfileChoice(int profileChoice) {
		this.profileChoice = profileChoice;
	}

	public int getProfileChoice() {
		return profileChoice;
	}
}
