/*
 * Collects what is needed to sign up and sign in a new user in one request: API key, first and
 * last names, email address and password, two phone numbers, device type, id and app version, a
 * default provider id, an activation code and an initial payment method. Each field has one setter
 * and one getter, and most setter names differ from the field names.
 */
package com.tornelix.gw.model;

public class LoginAsNewUserCheckProfileRequest {

	private String apiKey;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String userPassword;
	/**
	 * Two phone numbers are kept: devicePhoneNumber is filled by setPhone and otherPhoneNumber by
	 * setAltPhone.
	 */
	private String devicePhoneNumber;
	private String otherPhoneNumber;
	/**
	 * An int code filled by setPlatform, with values this class does not define; it reads 0 until
	 * set.
	 */
	private int deviceType;
	private String deviceId;
	private String clientAppVersion;
	/**
	 * Named defaultProviderId here, whereas the email login and registration requests hold a
	 * sessionProviderId; both are filled by a setter called setProviderId.
	 */
	private String defaultProviderId;
	private String deviceActivationCode;
	/**
	 * A single PaymentMethod2 held by reference, and null when the user signs up without a payment
	 * method.
	 */
	private PaymentMethod2 initialUserPaymentMethod;

	/**
	 * setAuthCode fills apiKey, setEmail fills emailAddress, setPassword fills userPassword,
	 * setAppVersion fills clientAppVersion and setVerificationCode fills deviceActivationCode.
	 */
	public void setAuthCode(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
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

	public void setPhone(String devicePhoneNumber) {
		this.devicePhoneNumber = devicePhoneNumber;
	}

	public String getDevicePhoneNumber() {
		return devicePhoneNumber;
	}

	public void setAltPhone(String otherPhoneNumber) {
		this.otherPhoneNumber = otherPhoneNumber;
	}

	public String getOtherPhoneNumber() {
		return otherPhoneNumber;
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

	public void setProviderId(String defaultProviderId) {
		this.defaultProviderId = defaultProviderId;
	}

	public String getDefaultProviderId() {
		return defaultProviderId;
	}

	public void setVerificationCode(String deviceActivationCode) {
		this.deviceActivationCode = deviceActivationCode;
	}

	public String getDeviceActivationCode() {
		return deviceActivationCode;
	}

	public void setPaymentMethod(PaymentMethod2 initialUserPaymentMethod) {
		this.initialUserPaymentMethod = initialUserPaymentMethod;
	}

	public PaymentMethod2 getInitialUserPaymentMethod() {
		return initialUserPaymentMethod;
	}
}
