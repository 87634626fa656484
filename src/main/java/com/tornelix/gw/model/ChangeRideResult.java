/*
 * Holds the parsed reply of a ride change: the new quote as separate amounts, the hourly minimum
 * and the changed ride, beside the inherited code. Its fields match the booking reply, with two
 * additions: the hourly minimum and the ride.
 */
package com.tornelix.gw.model;

/**
 * Reply of ChangeRide: the new quote and the changed ride.
 */
public class ChangeRideResult extends ApiResponse {

	private String currencyCode;
	/**
	 * The amounts are plain doubles with no currency of their own, and currencyCode is kept beside
	 * them. Each reads 0.0 until set, which cannot be told apart from a real zero charge.
	 */
	private double estimatedTotalCharge;
	private double estimatedRatePerHour;
	/**
	 * A whole number of minutes held as an int, unlike the double amounts, and 0 until set.
	 */
	private int hourlyRideMinimumMinutes;
	private String rateDisclaimers;
	private String pickupInstructions;
	private double flatRateCharge;
	private double parkingCharge;
	private double tollsCharge;
	private double airportFeeCharge;
	private double taxesCharge;
	/**
	 * The percent and the charge are stored separately and nothing here computes one from the
	 * other.
	 */
	private double gratuityPercent;
	private double gratuityCharge;
	/**
	 * An int stored as received and given no meaning here.
	 */
	private int pricingMethod;
	/**
	 * The Ride is held by reference, so it is the same object the caller passed to setRide.
	 */
	private Ride ride;

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setEstimatedTotalCharge(double estimatedTotalCharge) {
		this.estimatedTotalCharge = estimatedTotalCharge;
	}

	public void setEstimatedRatePerHour(double estimatedRatePerHour) {
		this.estimatedRatePerHour = estimatedRatePerHour;
	}

	public void setHourlyRideMinimumMinutes(int hourlyRideMinimumMinutes) {
		this.hourlyRideMinimumMinutes = hourlyRideMinimumMinutes;
	}

	public void setRateDisclaimers(String rateDisclaimers) {
		this.rateDisclaimers = rateDisclaimers;
	}

	public void setPickupInstructions(String pickupInstructions) {
		this.pickupInstructions = pickupInstructions;
	}

	public void setFlatRateCharge(double flatRateCharge) {
		this.flatRateCharge = flatRateCharge;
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

	public void setPricingMethod(int pricingMethod) {
		this.pricingMethod = pricingMethod;
	}

	public void setRide(Ride ride) {
		this.ride = ride;
	}
}
