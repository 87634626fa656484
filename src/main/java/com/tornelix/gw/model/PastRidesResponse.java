/*
 * Extends ApiResponse with a list of Ride entries, null until setRides is called.
 */
package com.tornelix.gw.model;

import java.util.List;

public class PastRidesResponse extends ApiResponse {

	private List<Ride> rides;

	public void setRides(List<Ride> rides) {
		this.rides = rides;
	}

	public List<Ride> getRides() {
		return rides;
	}
}
