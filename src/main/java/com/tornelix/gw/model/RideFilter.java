/*
 * Mutable filter whose text fields start as empty strings, so their getters return "" rather than
 * null until a setter runs.
 */
package com.tornelix.gw.model;

/**
 * Which rides GetRidesList returns: passenger search type and a date range (preformatted text).
 */
public class RideFilter {

	private int passengerSearchType;
	/**
	 * No method of this class sets it, so it stays "" on every instance.
	 */
	private String passengerProfileId = "";
	private String startDate = "";
	private String endDate = "";

	/**
	 * Stores the value that getPassengerSearchType returns.
	 */
	public void setFilterType(int passengerSearchType) {
		this.passengerSearchType = passengerSearchType;
	}

	public int getPassengerSearchType() {
		return passengerSearchType;
	}

	public String getPassengerProfileId() {
		return passengerProfileId;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getEndDate() {
		return endDate;
	}
}
