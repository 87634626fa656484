/*
 * Extends ApiResponse with a fare estimate: currency, estimated total, hourly rate and minimum
 * minutes, disclaimers, a flat charge, and a message for a rate that is unavailable. Getters use
 * short names that differ from the fields, so match each one by the field it returns.
 */
package com.tornelix.gw.model;

/**
 * A quote (GetRate), also filled for code -100 with the reason the rate is not available.
 */
public class RateQuote extends ApiResponse {

	private String currencyCode;
	private double estimatedTotalCharge;
	private double estimatedRatePerHour;
	private int hourlyRideMinimumMinutes;
	private String rateDisclaimers;
	private double flatRateCharge;
	private String rateNotAvailableMessage;

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setEstimatedTotalCharge(double estimatedTotalCharge) {
		this.estimatedTotalCharge = estimatedTotalCharge;
	}

	/**
	 * getTotal returns estimatedTotalCharge. Doubles here default to 0.0 when unset, so a zero
	 * total can mean an unset value or a quoted zero.
	 */
	public double getTotal() {
		return estimatedTotalCharge;
	}

	public void setEstimatedRatePerHour(double estimatedRatePerHour) {
		this.estimatedRatePerHour = estimatedRatePerHour;
	}

	public double getRatePerHour() {
		return estimatedRatePerHour;
	}

	public void setHourlyRideMinimumMinutes(int hourlyRideMinimumMinutes) {
		this.hourlyRideMinimumMinutes = hourlyRideMinimumMinutes;
	}

	public int getMinimumMinutes() {
		return hourlyRideMinimumMinutes;
	}

	public void setRateDisclaimers(String rateDisclaimers) {
		this.rateDisclaimers = rateDisclaimers;
	}

	public String getNote() {
		return rateDisclaimers;
	}

	public void setFlatRateCharge(double flatRateCharge) {
		this.flatRateCharge = flatRateCharge;
	}

	/**
	 * getRate returns flatRateCharge, which is separate from getRatePerHour, which returns
	 * estimatedRatePerHour.
	 */
	public double getRate() {
		return flatRateCharge;
	}

	public void setRateNotAvailableMessage(String rateNotAvailableMessage) {
		this.rateNotAvailableMessage = rateNotAvailableMessage;
	}

	public String getReason() {
		return rateNotAvailableMessage;
	}
}
