/*
 * Collects what is needed to book, change or price a ride: pickup time and places, stops, vehicle
 * type, pricing and ride type, passengers, payment and card data, notes, provider fields,
 * authorised wait, passenger mode and profile, and a preferred vehicle. Setters use form-style
 * names such as setPickupDate, setHourlyFlag and setCardNumber, while getters use the field names.
 * Most of these setter names match getter names on RideDetails, so values read from a reservation
 * can be paired with setters name by name.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ride asked for in BookRide, ChangeRide and GetRate. pricingMethod is 1 for an hourly ride.
 */
public class RideBookingDetails {

	/**
	 * Setters store dates, locations and lists by reference without copying them, so later edits
	 * to the passed objects change this request.
	 */
	private Date pickupDateTime;
	private String vehicleTypeRequested;
	private Location2 pickup;
	private Location2 dropoff;
	private int meetGreetRequested;
	private int pricingMethod;
	private int rideTypeRequested;
	private int hourlyRideMinutesRequested;
	private int numberOfPassengers;
	private int paymentMethod;
	private String passengerFirstName;
	private String passengerLastName;
	private String creditCardNo;
	private String creditCardHolderName;
	private int creditCardExpMonth;
	private int creditCardExpYear;
	private String creditCardSecurityCode;
	private int creditCardType;
	private String creditCardPostalCode;
	private String userComments;
	/**
	 * stops and providerRideFields start as empty lists, so their getters return non-null until a
	 * setter is given null.
	 */
	private List<Location2> stops = new ArrayList<Location2>();
	private ArrayList<RideField> providerRideFields = new ArrayList<RideField>();
	private boolean authorizedWait;
	private int authorizedWaitMinutes;
	private int selectedPassengerMode;
	private String selectedPassengerProfileId;
	private String preferredVehicleNo;

	/**
	 * setPickupDate stores the Date as given, and getPickupDateTime returns that same instance.
	 */
	public void setPickupDate(Date pickupDateTime) {
		this.pickupDateTime = pickupDateTime;
	}

	public Date getPickupDateTime() {
		return pickupDateTime;
	}

	public void setVehicleTypeId(String vehicleTypeRequested) {
		this.vehicleTypeRequested = vehicleTypeRequested;
	}

	public String getVehicleTypeRequested() {
		return vehicleTypeRequested;
	}

	public void setPickupLocation(Location2 pickup) {
		this.pickup = pickup;
	}

	public Location2 getPickup() {
		return pickup;
	}

	public void setDropoffLocation(Location2 dropoff) {
		this.dropoff = dropoff;
	}

	public Location2 getDropoff() {
		return dropoff;
	}

	public int getMeetGreetRequested() {
		return meetGreetRequested;
	}

	/**
	 * setHourlyFlag writes pricingMethod, an int rather than a boolean: setHourlyFlag(1) makes
	 * getPricingMethod return 1.
	 */
	public void setHourlyFlag(int pricingMethod) {
		this.pricingMethod = pricingMethod;
	}

	public int getPricingMethod() {
		return pricingMethod;
	}

	/**
	 * setRideType writes rideTypeRequested, which is separate from pricingMethod; setting one
	 * leaves the other unchanged.
	 */
	public void setRideType(int rideTypeRequested) {
		this.rideTypeRequested = rideTypeRequested;
	}

	public int getRideTypeRequested() {
		return rideTypeRequested;
	}

	public void setHourlyMinutes(int hourlyRideMinutesRequested) {
		this.hourlyRideMinutesRequested = hourlyRideMinutesRequested;
	}

	public int getHourlyRideMinutesRequested() {
		return hourlyRideMinutesRequested;
	}

	public void setPassengerCount(int numberOfPassengers) {
		this.numberOfPassengers = numberOfPassengers;
	}

	public int getNumberOfPassengers() {
		return numberOfPassengers;
	}

	public void setPaymentMethodType(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	/**
	 * setFirstName and setLastName fill the passenger name fields, which getPassengerFirstName and
	 * getPassengerLastName read back.
	 */
	public void setFirstName(String passengerFirstName) {
		this.passengerFirstName = passengerFirstName;
	}

	public String getPassengerFirstName() {
		return passengerFirstName;
	}

	public void setLastName(String passengerLastName) {
		this.passengerLastName = passengerLastName;
	}

	public String getPassengerLastName() {
		return passengerLastName;
	}

	/**
	 * Card values are stored as given; nothing in this class checks the number, expiry or security
	 * code.
	 */
	public void setCardNumber(String creditCardNo) {
		this.creditCardNo = creditCardNo;
	}

	public String getCreditCardNo() {
		return creditCardNo;
	}

	public void setCardHolderName(String creditCardHolderName) {
		this.creditCardHolderName = creditCardHolderName;
	}

	public String getCreditCardHolderName() {
		return creditCardHolderName;
	}

	/**
	 * Month and year are separate ints that are 0 when unset, and nothing here checks the month
	 * range.
	 */
	public void setCardExpMonth(int creditCardExpMonth) {
		this.creditCardExpMonth = creditCardExpMonth;
	}

	public int getCreditCardExpMonth() {
		return creditCardExpMonth;
	}

	public void setCardExpYear(int creditCardExpYear) {
		this.creditCardExpYear = creditCardExpYear;
	}

	public int getCreditCardExpYear() {
		return creditCardExpYear;
	}

	public void setCardSecurityCode(String creditCardSecurityCode) {
		this.creditCardSecurityCode = creditCardSecurityCode;
	}

	public String getCreditCardSecurityCode() {
		return creditCardSecurityCode;
	}

	public void setCardType(int creditCardType) {
		this.creditCardType = creditCardType;
	}

	public int getCreditCardType() {
		return creditCardType;
	}

	public void setCardPostalCode(String creditCardPostalCode) {
		this.creditCardPostalCode = creditCardPostalCode;
	}

	public String getCreditCardPostalCode() {
		return creditCardPostalCode;
	}

	public void setGeneralNotes(String userComments) {
		this.userComments = userComments;
	}

	public String getUserComments() {
		return userComments;
	}

	/**
	 * Replaces the whole stop list with the passed one, so passing null makes getStops return
	 * null.
	 */
	public void setStops(List<Location2> stops) {
		this.stops = stops;
	}

	public List<Location2> getStops() {
		return stops;
	}

	/**
	 * setProviderFields replaces the RideField list, which getProviderRideFields reads back.
	 */
	public void setProviderFields(ArrayList<RideField> providerRideFields) {
		this.providerRideFields = providerRideFields;
	}

	public ArrayList<RideField> getProviderRideFields() {
		return providerRideFields;
	}

	public void setAuthorizedWait(boolean authorizedWait) {
		this.authorizedWait = authorizedWait;
	}

	/**
	 * Returns only the flag. The minutes are kept apart in authorizedWaitMinutes and are not
	 * cleared when the flag is false.
	 */
	public boolean getAuthorizedWait() {
		return authorizedWait;
	}

	/**
	 * setAuthorizedWaitTime writes authorizedWaitMinutes, which getAuthorizedWaitMinutes reads
	 * back.
	 */
	public void setAuthorizedWaitTime(int authorizedWaitMinutes) {
		this.authorizedWaitMinutes = authorizedWaitMinutes;
	}

	public int getAuthorizedWaitMinutes() {
		return authorizedWaitMinutes;
	}

	/**
	 * setBookerType writes selectedPassengerMode and setLinkedProfileId writes
	 * selectedPassengerProfileId; the two are stored independently.
	 */
	public void setBookerType(int selectedPassengerMode) {
		this.selectedPassengerMode = selectedPassengerMode;
	}

	public int getSelectedPassengerMode() {
		return selectedPassengerMode;
	}

	public void setLinkedProfileId(String selectedPassengerProfileId) {
		this.selectedPassengerProfileId = selectedPassengerProfileId;
	}

	public String getSelectedPassengerProfileId() {
		return selectedPassengerProfileId;
	}

	public void setPreferredVehicleNo(String preferredVehicleNo) {
		this.preferredVehicleNo = preferredVehicleNo;
	}

	public String getPreferredVehicleNo() {
		return preferredVehicleNo;
	}
}
