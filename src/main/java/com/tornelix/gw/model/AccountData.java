/*
 * Plain holder for the provider's session settings: values go in through setters and come out
 * through getters, many of which use a name different from their field, so pair them by the field
 * they return. Nothing is validated or copied; lists and objects are kept as passed, and each
 * field holds Java's default of 0, false or null until its setter runs.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's settings for this session (GetSessionProviderInfoForToken).
 */
public class AccountData {

	private String providerId;
	private String providerName;
	private String defaultVehicleTypeId;
	/**
	 * Both minute limits are whole minutes, kept as given with no range check; each is 0 until
	 * set.
	 */
	private int minimumMinutesAheadToBookRide;
	private int minimumMinutesAheadToChangeRide;
	private String websiteAddress;
	private String userProfileIntegrationMethod;
	/**
	 * Declared as List while the payment lists are ArrayList, so setVehicleTypes accepts any List
	 * implementation.
	 */
	private List<VehicleType> vehicleTypes;
	private ArrayList<PaymentMethod> paymentMethodConfigs;
	private String reservationsPhoneNumber;
	private int contactUsOption;
	/**
	 * Holds boxed integers, so the list can hold null elements; nothing here checks its contents.
	 */
	private ArrayList<Integer> paymentMethodTypes;
	private int maximumLocationsAllowedPerUser;
	/**
	 * The per-user maximums are plain ints with no range check and read 0 until set.
	 */
	private int maximumPaymentMethodsAllowedPerUser;
	private int locateMyDriverOption;
	private int addressGeocodeOption;
	private int creditCardNumberValidationOption;
	private int rateDisplayOption;
	private int flightInfoInputOption;
	private String bookingPickupTimeUnderThresholdMessage;
	private String driverFieldName;
	private int findACarOption;
	private RideReviewData rideReviewSettings;
	private int findACarVehicleDisplayMethod;
	private boolean findACarSetPreferredVehicle;
	private String providerRideFieldsName;
	private int authorizedWaitFieldActiveOption;
	private String authorizedWaitFieldHelpText;
	private String authorizedWaitFieldName;
	private int authorizedWaitFieldType;
	private int canEditPrfValuesOption;
	private int meetPointFieldActiveOption;
	private int pickupDateTimeInputOption;
	private String googlePlacesApiKey;
	private int vehicleTypeInputOption;
	/**
	 * Null until setProviderDefaultLocation runs; getProviderDefaultLocation passes that null on.
	 */
	private Coordinate providerDefaultLocation;
	private int numberOfPassengersFieldActiveOption;
	private String numberOfPassengersFieldName;
	private String numberOfPassengersFieldHelpText;
	private int numberOfPassengersFieldType;
	private int generalNotesFieldActiveOption;
	/**
	 * Both provider-specified flags are false until set.
	 */
	private boolean providerSpecifiedAirports;
	private boolean providerSpecifiedAirlines;
	/** Whether signing out keeps the saved session; no reply carries it, so it stays false. */
	private boolean persistentSession;
	// The account members RideCache reads; no reply fills them, so they keep their defaults.
	private boolean sessionActive;
	private boolean phoneVerified;
	private String email;
	private int creditsBalance;
	private int rideCount;
	private int userId;
	private int statusCode;
	private String name;
	private int level;
	private int pendingCount;
	private int type;
	private int score;
	private boolean active;

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * Returns the provider name as given; null until setProviderName runs.
	 */
	public String getProviderName() {
		return providerName;
	}

	public void setDefaultVehicleTypeId(String defaultVehicleTypeId) {
		this.defaultVehicleTypeId = defaultVehicleTypeId;
	}

	/**
	 * Returns the id as given; null until set.
	 */
	public String getDefaultVehicleTypeId() {
		return defaultVehicleTypeId;
	}

	public void setMinimumMinutesAheadToBookRide(int minimumMinutesAheadToBookRide) {
		this.minimumMinutesAheadToBookRide = minimumMinutesAheadToBookRide;
	}

	/**
	 * Returned in minutes as stored, so 30 stays 30, with no conversion to other units.
	 */
	public int getMinimumMinutesAheadToBookRide() {
		return minimumMinutesAheadToBookRide;
	}

	public void setMinimumMinutesAheadToChangeRide(int minimumMinutesAheadToChangeRide) {
		this.minimumMinutesAheadToChangeRide = minimumMinutesAheadToChangeRide;
	}

	public void setWebsiteAddress(String websiteAddress) {
		this.websiteAddress = websiteAddress;
	}

	/**
	 * Returns the address text as given, with no URL checking.
	 */
	public String getWebsiteAddress() {
		return websiteAddress;
	}

	public void setUserProfileIntegrationMethod(String userProfileIntegrationMethod) {
		this.userProfileIntegrationMethod = userProfileIntegrationMethod;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getVehicleTypes.
	 */
	public void setVehicleTypes(List<VehicleType> vehicleTypes) {
		this.vehicleTypes = vehicleTypes;
	}

	/**
	 * Returns the stored list, not a copy, or null if setVehicleTypes never ran.
	 */
	public List<VehicleType> getVehicleTypes() {
		return vehicleTypes;
	}

	public void setPaymentMethodConfigs(ArrayList<PaymentMethod> paymentMethodConfigs) {
		this.paymentMethodConfigs = paymentMethodConfigs;
	}

	/**
	 * Returns paymentMethodConfigs, the list given to setPaymentMethodConfigs, without copying it.
	 */
	public ArrayList<PaymentMethod> getPaymentMethods() {
		return paymentMethodConfigs;
	}

	public void setReservationsPhoneNumber(String reservationsPhoneNumber) {
		this.reservationsPhoneNumber = reservationsPhoneNumber;
	}

	/**
	 * Returns the number text as given; nothing normalises its format.
	 */
	public String getReservationsPhoneNumber() {
		return reservationsPhoneNumber;
	}

	public void setContactUsOption(int contactUsOption) {
		this.contactUsOption = contactUsOption;
	}

	public void setPaymentMethodTypes(ArrayList<Integer> paymentMethodTypes) {
		this.paymentMethodTypes = paymentMethodTypes;
	}

	public void setMaximumLocationsAllowedPerUser(int maximumLocationsAllowedPerUser) {
		this.maximumLocationsAllowedPerUser = maximumLocationsAllowedPerUser;
	}

	public void setMaximumPaymentMethodsAllowedPerUser(int maximumPaymentMethodsAllowedPerUser) {
		this.maximumPaymentMethodsAllowedPerUser = maximumPaymentMethodsAllowedPerUser;
	}

	public void setLocateMyDriverOption(int locateMyDriverOption) {
		this.locateMyDriverOption = locateMyDriverOption;
	}

	public void setAddressGeocodeOption(int addressGeocodeOption) {
		this.addressGeocodeOption = addressGeocodeOption;
	}

	/**
	 * Option codes such as this one are returned exactly as stored; this class gives the numbers
	 * no meaning.
	 */
	public int getAddressGeocodeOption() {
		return addressGeocodeOption;
	}

	public void setCreditCardNumberValidationOption(int creditCardNumberValidationOption) {
		this.creditCardNumberValidationOption = creditCardNumberValidationOption;
	}

	public void setRateDisplayOption(int rateDisplayOption) {
		this.rateDisplayOption = rateDisplayOption;
	}

	/**
	 * Returned as stored, like the other option codes, and 0 until set.
	 */
	public int getRateDisplayOption() {
		return rateDisplayOption;
	}

	public void setFlightInfoInputOption(int flightInfoInputOption) {
		this.flightInfoInputOption = flightInfoInputOption;
	}

	/**
	 * Returned as stored, and 0 until set.
	 */
	public int getFlightInfoInputOption() {
		return flightInfoInputOption;
	}

	public void setBookingPickupTimeUnderThresholdMessage(String bookingPickupTimeUnderThresholdMessage) {
		this.bookingPickupTimeUnderThresholdMessage = bookingPickupTimeUnderThresholdMessage;
	}

	public void setDriverFieldName(String driverFieldName) {
		this.driverFieldName = driverFieldName;
	}

	public void setFindACarOption(int findACarOption) {
		this.findACarOption = findACarOption;
	}

	public void setRideReviewSettings(RideReviewData rideReviewSettings) {
		this.rideReviewSettings = rideReviewSettings;
	}

	/**
	 * Returns rideReviewSettings, which is set through setRideReviewSettings; null until then.
	 */
	public RideReviewData getReviewSettings() {
		return rideReviewSettings;
	}

	public void setFindACarVehicleDisplayMethod(int findACarVehicleDisplayMethod) {
		this.findACarVehicleDisplayMethod = findACarVehicleDisplayMethod;
	}

	/**
	 * Returns the display method code as stored.
	 */
	public int getFindACarVehicleDisplayMethod() {
		return findACarVehicleDisplayMethod;
	}

	public void setFindACarSetPreferredVehicle(boolean findACarSetPreferredVehicle) {
		this.findACarSetPreferredVehicle = findACarSetPreferredVehicle;
	}

	public void setProviderRideFieldsName(String providerRideFieldsName) {
		this.providerRideFieldsName = providerRideFieldsName;
	}

	/**
	 * Returns providerRideFieldsName, the value given to setProviderRideFieldsName.
	 */
	public String getProviderFieldTitle() {
		return providerRideFieldsName;
	}

	public void setAuthorizedWaitFieldActiveOption(int authorizedWaitFieldActiveOption) {
		this.authorizedWaitFieldActiveOption = authorizedWaitFieldActiveOption;
	}

	/**
	 * Returns authorizedWaitFieldActiveOption, set by setAuthorizedWaitFieldActiveOption.
	 */
	public int getAuthorizedWaitPosition() {
		return authorizedWaitFieldActiveOption;
	}

	public void setAuthorizedWaitFieldHelpText(String authorizedWaitFieldHelpText) {
		this.authorizedWaitFieldHelpText = authorizedWaitFieldHelpText;
	}

	/**
	 * Returns authorizedWaitFieldHelpText.
	 */
	public String getAuthorizedWaitInfo() {
		return authorizedWaitFieldHelpText;
	}

	public void setAuthorizedWaitFieldName(String authorizedWaitFieldName) {
		this.authorizedWaitFieldName = authorizedWaitFieldName;
	}

	/**
	 * Returns authorizedWaitFieldName.
	 */
	public String getAuthorizedWaitTitle() {
		return authorizedWaitFieldName;
	}

	public void setAuthorizedWaitFieldType(int authorizedWaitFieldType) {
		this.authorizedWaitFieldType = authorizedWaitFieldType;
	}

	/**
	 * Returns authorizedWaitFieldType, an int that is 0 until set.
	 */
	public int getAuthorizedWaitType() {
		return authorizedWaitFieldType;
	}

	public void setCanEditPrfValuesOption(int canEditPrfValuesOption) {
		this.canEditPrfValuesOption = canEditPrfValuesOption;
	}

	/**
	 * Returns canEditPrfValuesOption, set by setCanEditPrfValuesOption.
	 */
	public int getProviderFieldMode() {
		return canEditPrfValuesOption;
	}

	public void setMeetPointFieldActiveOption(int meetPointFieldActiveOption) {
		this.meetPointFieldActiveOption = meetPointFieldActiveOption;
	}

	/**
	 * Returns meetPointFieldActiveOption as stored; 0 until set.
	 */
	public int getMeetPointFieldActiveOption() {
		return meetPointFieldActiveOption;
	}

	public void setPickupDateTimeInputOption(int pickupDateTimeInputOption) {
		this.pickupDateTimeInputOption = pickupDateTimeInputOption;
	}

	public void setGooglePlacesApiKey(String googlePlacesApiKey) {
		this.googlePlacesApiKey = googlePlacesApiKey;
	}

	public void setVehicleTypeInputOption(int vehicleTypeInputOption) {
		this.vehicleTypeInputOption = vehicleTypeInputOption;
	}

	/**
	 * Returns vehicleTypeInputOption, an int rather than a boolean, so it is tested against
	 * numbers; 0 until set.
	 */
	public int getHideVehicleType() {
		return vehicleTypeInputOption;
	}

	public void setProviderDefaultLocation(Coordinate providerDefaultLocation) {
		this.providerDefaultLocation = providerDefaultLocation;
	}

	public Coordinate getProviderDefaultLocation() {
		return providerDefaultLocation;
	}

	public void setNumberOfPassengersFieldActiveOption(int numberOfPassengersFieldActiveOption) {
		this.numberOfPassengersFieldActiveOption = numberOfPassengersFieldActiveOption;
	}

	/**
	 * Returns numberOfPassengersFieldActiveOption.
	 */
	public int getPassengerCountPosition() {
		return numberOfPassengersFieldActiveOption;
	}

	public void setNumberOfPassengersFieldName(String numberOfPassengersFieldName) {
		this.numberOfPassengersFieldName = numberOfPassengersFieldName;
	}

	/**
	 * Returns numberOfPassengersFieldName.
	 */
	public String getPassengerCountLabel() {
		return numberOfPassengersFieldName;
	}

	public void setNumberOfPassengersFieldHelpText(String numberOfPassengersFieldHelpText) {
		this.numberOfPassengersFieldHelpText = numberOfPassengersFieldHelpText;
	}

	/**
	 * Returns numberOfPassengersFieldHelpText.
	 */
	public String getPassengerCountInfo() {
		return numberOfPassengersFieldHelpText;
	}

	public void setNumberOfPassengersFieldType(int numberOfPassengersFieldType) {
		this.numberOfPassengersFieldType = numberOfPassengersFieldType;
	}

	public void setGeneralNotesFieldActiveOption(int generalNotesFieldActiveOption) {
		this.generalNotesFieldActiveOption = generalNotesFieldActiveOption;
	}

	/**
	 * Returns generalNotesFieldActiveOption, set by setGeneralNotesFieldActiveOption.
	 */
	public int getGeneralNotesMode() {
		return generalNotesFieldActiveOption;
	}

	public void setProviderSpecifiedAirports(boolean providerSpecifiedAirports) {
		this.providerSpecifiedAirports = providerSpecifiedAirports;
	}

	public void setProviderSpecifiedAirlines(boolean providerSpecifiedAirlines) {
		this.providerSpecifiedAirlines = providerSpecifiedAirlines;
	}

	public boolean isPersistentSession() {
		return persistentSession;
	}

	/**
	 * This getter and the ones below read fields that no setter in this class writes, so each
	 * returns its default of false, null or 0 while nothing else assigns the field.
	 */
	public boolean isSessionActive() {
		return sessionActive;
	}

	public boolean isPhoneVerified() {
		return phoneVerified;
	}

	/**
	 * Returns null until the field is assigned, so code that formats it has to handle null.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * An int, so the balance and the counts below are whole numbers; each reads 0 while
	 * unassigned.
	 */
	public int getCreditsBalance() {
		return creditsBalance;
	}

	public int getRideCount() {
		return rideCount;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Reads 0 while unassigned, the same as a status that really is 0, so 0 alone can't show
	 * whether a value arrived.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public int getType() {
		return type;
	}

	public int getScore() {
		return score;
	}

	public boolean isActive() {
		return active;
	}
}
