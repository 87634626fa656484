/*
 * Holds the full state of one reservation as read back: the booked ride (time, places, stops,
 * vehicle, pricing, passengers, payment and card data, notes, provider fields, wait, passenger
 * mode and profile) plus charges, status and permission flags. Its getters mostly carry the setter
 * names of RideBookingDetails, such as getPickupDate, getCardNumber and getGeneralNotes, while its
 * setters follow the field names, so a reservation's values can be matched to a booking by name.
 * Unlike RideBookingDetails, stops and providerRideFields start null here.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One reservation in full (GetRideDetails).
 */
public class RideDetails {

	private Date pickupDateTime;
	private String vehicleTypeRequested;
	private Location2 pickup;
	private Location2 dropoff;
	private List<Location2> stops;
	private int meetGreetRequested;
	private int pricingMethod;
	private int hourlyRideMinutesRequested;
	private int numberOfPassengers;
	private int paymentMethod;
	private String accountNo;
	private String deptNo;
	private String passengerFirstName;
	private String passengerLastName;
	private String passengerPhoneNo;
	private String passengerEmailAddress;
	private String creditCardNo;
	private String creditCardHolderName;
	private int creditCardExpMonth;
	private int creditCardExpYear;
	private String creditCardSecurityCode;
	private int creditCardType;
	private String creditCardPostalCode;
	private String userComments;
	/**
	 * Charges are doubles with 0.0 as the unset value. The class only stores them and never adds
	 * them up, so getTotal returns the stored estimate, not a sum of the parts.
	 */
	private String currencyCode;
	private double estimatedTotalCharge;
	private double estimatedRatePerHour;
	private double flatRateCharge;
	private double parkingCharge;
	private double tollsCharge;
	private double airportFeeCharge;
	private double taxesCharge;
	private double gratuityPercent;
	private double gratuityCharge;
	/**
	 * resStatus is the text status and resStatusInt the numeric one, and the two are set
	 * separately.
	 */
	private String resStatus;
	private boolean canEditRide;
	private boolean canCancelRide;
	private boolean canRequestReceipt;
	private boolean canLocateMyDriver;
	private String vehicleNo;
	private String etaToPickup;
	private boolean rateAvailable;
	private boolean billed;
	private String rateDisclaimers;
	private boolean authorizedWait;
	private int authorizedWaitMinutes;
	private ArrayList<RideField> providerRideFields;
	private int selectedPassengerMode;
	private String selectedPassengerProfileId;
	private int resStatusInt;

	public void setPickupDateTime(Date pickupDateTime) {
		this.pickupDateTime = pickupDateTime;
	}

	/**
	 * getPickupDate returns pickupDateTime, and its name matches RideBookingDetails.setPickupDate.
	 */
	public Date getPickupDate() {
		return pickupDateTime;
	}

	public void setVehicleTypeRequested(String vehicleTypeRequested) {
		this.vehicleTypeRequested = vehicleTypeRequested;
	}

	public String getVehicleTypeId() {
		return vehicleTypeRequested;
	}

	public void setPickup(Location2 pickup) {
		this.pickup = pickup;
	}

	/**
	 * getPickupLocation and getDropoffLocation return the stored Location2 objects, so changes
	 * made to them also change this object.
	 */
	public Location2 getPickupLocation() {
		return pickup;
	}

	public void setDropoff(Location2 dropoff) {
		this.dropoff = dropoff;
	}

	public Location2 getDropoffLocation() {
		return dropoff;
	}

	public void setStops(List<Location2> stops) {
		this.stops = stops;
	}

	/**
	 * This is null until setStops is called, since the field has no initial list in this class.
	 */
	public List<Location2> getStops() {
		return stops;
	}

	public void setMeetGreetRequested(int meetGreetRequested) {
		this.meetGreetRequested = meetGreetRequested;
	}

	public void setPricingMethod(int pricingMethod) {
		this.pricingMethod = pricingMethod;
	}

	/**
	 * getRideType returns pricingMethod, not a ride-type field. In RideBookingDetails,
	 * pricingMethod is set by setHourlyFlag, and setRideType writes a separate rideTypeRequested.
	 */
	public int getRideType() {
		return pricingMethod;
	}

	public void setHourlyRideMinutesRequested(int hourlyRideMinutesRequested) {
		this.hourlyRideMinutesRequested = hourlyRideMinutesRequested;
	}

	/**
	 * getHourlyMinutes returns hourlyRideMinutesRequested, matching
	 * RideBookingDetails.setHourlyMinutes.
	 */
	public int getHourlyMinutes() {
		return hourlyRideMinutesRequested;
	}

	public void setNumberOfPassengers(int numberOfPassengers) {
		this.numberOfPassengers = numberOfPassengers;
	}

	public int getPassengerCount() {
		return numberOfPassengers;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	/**
	 * getPaymentMethodType returns paymentMethod, the int payment code.
	 */
	public int getPaymentMethodType() {
		return paymentMethod;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setDeptNo(String deptNo) {
		this.deptNo = deptNo;
	}

	public void setPassengerFirstName(String passengerFirstName) {
		this.passengerFirstName = passengerFirstName;
	}

	/**
	 * getFirstName and getLastName return passengerFirstName and passengerLastName, matching
	 * setFirstName and setLastName on RideBookingDetails.
	 */
	public String getFirstName() {
		return passengerFirstName;
	}

	public void setPassengerLastName(String passengerLastName) {
		this.passengerLastName = passengerLastName;
	}

	public String getLastName() {
		return passengerLastName;
	}

	public void setPassengerPhoneNo(String passengerPhoneNo) {
		this.passengerPhoneNo = passengerPhoneNo;
	}

	public void setPassengerEmailAddress(String passengerEmailAddress) {
		this.passengerEmailAddress = passengerEmailAddress;
	}

	public void setCreditCardNo(String creditCardNo) {
		this.creditCardNo = creditCardNo;
	}

	/**
	 * Card getters drop the creditCard prefix of their fields: getCardNumber returns creditCardNo,
	 * getCardHolderName returns creditCardHolderName, and so on.
	 */
	public String getCardNumber() {
		return creditCardNo;
	}

	public void setCreditCardHolderName(String creditCardHolderName) {
		this.creditCardHolderName = creditCardHolderName;
	}

	public String getCardHolderName() {
		return creditCardHolderName;
	}

	public void setCreditCardExpMonth(int creditCardExpMonth) {
		this.creditCardExpMonth = creditCardExpMonth;
	}

	/**
	 * Expiry month and year are ints that are 0 when unset, and no range check happens here.
	 */
	public int getCardExpMonth() {
		return creditCardExpMonth;
	}

	public void setCreditCardExpYear(int creditCardExpYear) {
		this.creditCardExpYear = creditCardExpYear;
	}

	public int getCardExpYear() {
		return creditCardExpYear;
	}

	public void setCreditCardSecurityCode(String creditCardSecurityCode) {
		this.creditCardSecurityCode = creditCardSecurityCode;
	}

	public void setCreditCardType(int creditCardType) {
		this.creditCardType = creditCardType;
	}

	public int getCardType() {
		return creditCardType;
	}

	public void setCreditCardPostalCode(String creditCardPostalCode) {
		this.creditCardPostalCode = creditCardPostalCode;
	}

	public String getCardPostalCode() {
		return creditCardPostalCode;
	}

	public void setUserComments(String userComments) {
		this.userComments = userComments;
	}

	/**
	 * getGeneralNotes returns userComments, the same free text that
	 * RideBookingDetails.setGeneralNotes fills.
	 */
	public String getGeneralNotes() {
		return userComments;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setEstimatedTotalCharge(double estimatedTotalCharge) {
		this.estimatedTotalCharge = estimatedTotalCharge;
	}

	public double getTotal() {
		return estimatedTotalCharge;
	}

	public void setEstimatedRatePerHour(double estimatedRatePerHour) {
		this.estimatedRatePerHour = estimatedRatePerHour;
	}

	public void setFlatRateCharge(double flatRateCharge) {
		this.flatRateCharge = flatRateCharge;
	}

	/**
	 * getRate returns flatRateCharge, not the hourly rate.
	 */
	public double getRate() {
		return flatRateCharge;
	}

	public void setParkingCharge(double parkingCharge) {
		this.parkingCharge = parkingCharge;
	}

	public void setTollsCharge(double tollsCharge) {
		this.tollsCharge = tollsCharge;
	}

	public void setAirportFeeCharge(double airportFeeCharge) {
		this.airportFeeCharge = airportFeeCharge;
	}

	public void setTaxesCharge(double taxesCharge) {
		this.taxesCharge = taxesCharge;
	}

	public void setGratuityPercent(double gratuityPercent) {
		this.gratuityPercent = gratuityPercent;
	}

	public void setGratuityCharge(double gratuityCharge) {
		this.gratuityCharge = gratuityCharge;
	}

	public void setResStatus(String resStatus) {
		this.resStatus = resStatus;
	}

	/**
	 * getStatus returns the text status, and getStatusCode at the end of the class returns the
	 * numeric one. This is the reverse of Ride, where getStatus returns the int.
	 */
	public String getStatus() {
		return resStatus;
	}

	public void setCanEditRide(boolean canEditRide) {
		this.canEditRide = canEditRide;
	}

	/**
	 * The permission getters use other names: isEditable reads canEditRide, isCancellable reads
	 * canCancelRide and isReceiptAvailable reads canRequestReceipt.
	 */
	public boolean isEditable() {
		return canEditRide;
	}

	public void setCanCancelRide(boolean canCancelRide) {
		this.canCancelRide = canCancelRide;
	}

	public boolean isCancellable() {
		return canCancelRide;
	}

	public void setCanRequestReceipt(boolean canRequestReceipt) {
		this.canRequestReceipt = canRequestReceipt;
	}

	public boolean isReceiptAvailable() {
		return canRequestReceipt;
	}

	public void setCanLocateMyDriver(boolean canLocateMyDriver) {
		this.canLocateMyDriver = canLocateMyDriver;
	}

	/**
	 * isLive returns canLocateMyDriver, the flag that Ride exposes as canLocateMyDriver().
	 */
	public boolean isLive() {
		return canLocateMyDriver;
	}

	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}

	/**
	 * getVehicleNumber returns vehicleNo as stored, or null until it is set.
	 */
	public String getVehicleNumber() {
		return vehicleNo;
	}

	public void setEtaToPickup(String etaToPickup) {
		this.etaToPickup = etaToPickup;
	}

	public String getEtaToPickup() {
		return etaToPickup;
	}

	public void setRateAvailable(boolean rateAvailable) {
		this.rateAvailable = rateAvailable;
	}

	public boolean isRateAvailable() {
		return rateAvailable;
	}

	public void setBilled(boolean billed) {
		this.billed = billed;
	}

	/**
	 * isFinal returns billed, so true means the stored billed flag is set; it is false when unset.
	 */
	public boolean isFinal() {
		return billed;
	}

	public void setRateDisclaimers(String rateDisclaimers) {
		this.rateDisclaimers = rateDisclaimers;
	}

	/**
	 * getAdditionalInfo returns rateDisclaimers, the text that RateQuote exposes through getNote.
	 */
	public String getAdditionalInfo() {
		return rateDisclaimers;
	}

	public void setAuthorizedWait(boolean authorizedWait) {
		this.authorizedWait = authorizedWait;
	}

	public void setAuthorizedWaitMinutes(int authorizedWaitMinutes) {
		this.authorizedWaitMinutes = authorizedWaitMinutes;
	}

	/**
	 * getAuthorizedWaitTime returns authorizedWaitMinutes, matching
	 * RideBookingDetails.setAuthorizedWaitTime.
	 */
	public int getAuthorizedWaitTime() {
		return authorizedWaitMinutes;
	}

	public void setProviderRideFields(ArrayList<RideField> providerRideFields) {
		this.providerRideFields = providerRideFields;
	}

	/**
	 * getProviderFields returns the stored list itself, or null if setProviderRideFields was never
	 * called.
	 */
	public ArrayList<RideField> getProviderFields() {
		return providerRideFields;
	}

	public void setSelectedPassengerMode(int selectedPassengerMode) {
		this.selectedPassengerMode = selectedPassengerMode;
	}

	/**
	 * getBookerType returns selectedPassengerMode and getLinkedProfileId returns
	 * selectedPassengerProfileId, matching setBookerType and setLinkedProfileId on
	 * RideBookingDetails.
	 */
	public int getBookerType() {
		return selectedPassengerMode;
	}

	public void setSelectedPassengerProfileId(String selectedPassengerProfileId) {
		this.selectedPassengerProfileId = selectedPassengerProfileId;
	}

	public String getLinkedProfileId() {
		return selectedPassengerProfileId;
	}

	public void setResStatusInt(int resStatusInt) {
		this.resStatusInt = resStatusInt;
	}

	/**
	 * getStatusCode returns resStatusInt, which is 0 if it was never set.
	 */
	public int getStatusCode() {
		return resStatusInt;
	}
}
