/*
 * Holds the status reply's fields through setters, with several getters named differently from
 * their fields, so pair them by field. Nothing is converted or checked: the strings, the Date and
 * the Coordinate are kept as given and are null until set.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * Where the ride stands (GetActiveRideStatus): status, driver, vehicle position and how often to ask again.
 */
public class ActiveRideStatusResult extends ApiResponse {

	private String resStatus;
	private String driverNo;
	private String vehicleNo;
	private String driverFirstName;
	private String driverLastName;
	private String driverPhoneNo;
	private String etaToPickup;
	private Coordinate vehicleCoordinate;
	private Date vehicleLocationTimestamp;
	/**
	 * The status also comes as a number, separate from the resStatus string; the two are stored
	 * independently and nothing keeps them in step.
	 */
	private int resStatusInt;
	/**
	 * Stays in seconds: getRefreshInterval returns it unchanged, so a value of 30 means 30
	 * seconds, and anything that schedules in milliseconds has to multiply by 1000.
	 */
	private int refreshRateSeconds;
	/**
	 * Both suppress flags are false until set.
	 */
	private boolean suppressBlankVehicleMessage;
	private boolean suppressBlankDriverMessage;

	public void setResStatus(String resStatus) {
		this.resStatus = resStatus;
	}

	/**
	 * Returns the resStatus string.
	 */
	public String getRideStatus() {
		return resStatus;
	}

	public void setDriverNo(String driverNo) {
		this.driverNo = driverNo;
	}

	public String getDriverNo() {
		return driverNo;
	}

	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}

	public String getVehicleNo() {
		return vehicleNo;
	}

	public void setDriverFirstName(String driverFirstName) {
		this.driverFirstName = driverFirstName;
	}

	public String getDriverFirstName() {
		return driverFirstName;
	}

	public void setDriverLastName(String driverLastName) {
		this.driverLastName = driverLastName;
	}

	public String getDriverLastName() {
		return driverLastName;
	}

	public void setDriverPhoneNo(String driverPhoneNo) {
		this.driverPhoneNo = driverPhoneNo;
	}

	public String getDriverPhone() {
		return driverPhoneNo;
	}

	public void setEtaToPickup(String etaToPickup) {
		this.etaToPickup = etaToPickup;
	}

	/**
	 * Returns etaToPickup as the text it was given, with no parsing.
	 */
	public String getEta() {
		return etaToPickup;
	}

	public void setVehicleCoordinate(Coordinate vehicleCoordinate) {
		this.vehicleCoordinate = vehicleCoordinate;
	}

	/**
	 * Returns the vehicle's coordinate under a driver-location name; null if setVehicleCoordinate
	 * never ran.
	 */
	public Coordinate getDriverLocation() {
		return vehicleCoordinate;
	}

	public void setVehicleLocationTimestamp(Date vehicleLocationTimestamp) {
		this.vehicleLocationTimestamp = vehicleLocationTimestamp;
	}

	public void setResStatusInt(int resStatusInt) {
		this.resStatusInt = resStatusInt;
	}

	public int getResStatusInt() {
		return resStatusInt;
	}

	public int getRefreshInterval() {
		return refreshRateSeconds;
	}

	public void setRefreshInterval(int refreshRateSeconds) {
		this.refreshRateSeconds = refreshRateSeconds;
	}

	public void setSuppressBlankVehicleMessage(boolean suppressBlankVehicleMessage) {
		this.suppressBlankVehicleMessage = suppressBlankVehicleMessage;
	}

	public boolean isSuppressBlankVehicleMessage() {
		return suppressBlankVehicleMessage;
	}

	public void setSuppressBlankDriverMessage(boolean suppressBlankDriverMessage) {
		this.suppressBlankDriverMessage = suppressBlankDriverMessage;
	}

	public boolean isSuppressBlankDriverMessage() {
		return suppressBlankDriverMessage;
	}
}
