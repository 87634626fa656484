/*
 * An ApiResponse that also carries one RideDetails, stored and returned as given.
 */
package com.tornelix.gw.model;

public class RideDetailsResult extends ApiResponse {

	private RideDetails rideDetails;

	public void setRideDetails(RideDetails rideDetails) {
		this.rideDetails = rideDetails;
	}

	public RideDetails getRideDetails() {
		return rideDetails;
	}
}
