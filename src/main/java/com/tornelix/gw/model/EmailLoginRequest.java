/*
 * Collects the data for an email sign-in: API key, address and password, the device's type, id and
 * app version, a session provider id and an activation code. Each field is written by one setter
 * and read by one getter.
 */
package com.tornelix.gw.model;

public class EmailLoginRequest {

	private String apiKey;
	private String emailAddress;
	/**
	 * The password is kept as a plain String for as long as this object is alive.
	 */
	private String userPassword;
	/**
	 * An int code filled by setPlatform, with values this class does not define; it reads 0 until
	 * set.
	 */
	private int deviceType;
	private String deviceId;
	private String clientAppVersion;
	private String sessionProviderId;
	private String deviceActivationCode;

	/**
	 * Setter names differ from the getters: setAuthCode fills apiKey, setEmail fills emailAddress,
	 * setPassword fills userPassword, setPlatform fills deviceType, setAppVersion fills
	 * clientAppVersion, setProviderId fills sessionProviderId and setVerificationCode fills
	 * deviceActivationCode.
	 */
	public void setAuthCode(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setEmail(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPassword() {
		return userPassword;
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

	public void setVerificationCode(String deviceActivationCode) {
		this.deviceActivationCode = deviceActivationCode;
	}

	public String getDeviceActivationCode() {
		return deviceActivationCode;
	}
}
