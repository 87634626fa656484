/*
 * Vehicle position record whose getters use different names from the fields they return.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * A vehicle near the user (GetVehiclesNearLocation).
 */
public class Vehicle {

	private String vehicleNo;
	private String vehicleTypeId;
	private Coordinate coordinate;
	private Date locationTimestamp;

	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}

	/**
	 * Returns the value stored by setVehicleNo.
	 */
	public String getVehicleNumber() {
		return vehicleNo;
	}

	public void setVehicleTypeId(String vehicleTypeId) {
		this.vehicleTypeId = vehicleTypeId;
	}

	/**
	 * Returns the id string stored by setVehicleTypeId, not a VehicleType.
	 */
	public String getVehicleType() {
		return vehicleTypeId;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * Returns the Coordinate passed to setCoordinate.
	 */
	public Coordinate getLocation() {
		return coordinate;
	}

	public void setLocationTimestamp(Date locationTimestamp) {
		this.locationTimestamp = locationTimestamp;
	}
}
