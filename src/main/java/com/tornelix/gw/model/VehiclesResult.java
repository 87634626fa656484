/*
 * An ApiResponse that also carries the list of Vehicle entries, kept as given.
 */
package com.tornelix.gw.model;

import java.util.List;

public class VehiclesResult extends ApiResponse {

	private List<Vehicle> vehicles;

	public void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}

	public List<Vehicle> getVehicles() {
		return vehicles;
	}
}
