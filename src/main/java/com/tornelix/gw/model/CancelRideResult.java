/*
 * A cancellation reply that holds the policy text, the cancellation number and the ride, beside
 * the inherited code.
 */
package com.tornelix.gw.model;

/**
 * Reply of CancelRide: the cancellation policy, the cancellation number and the ride.
 */
public class CancelRideResult extends ApiResponse {

	private String cancellationPolicy;
	/**
	 * getCancellationNo returns this value, which stays null until setCancellationNo is called.
	 */
	private String cancellationNo;
	private Ride ride;

	public void setCancellationPolicy(String cancellationPolicy) {
		this.cancellationPolicy = cancellationPolicy;
	}

	public void setCancellationNo(String cancellationNo) {
		this.cancellationNo = cancellationNo;
	}

	public String getCancellationNo() {
		return cancellationNo;
	}

	public void setRide(Ride ride) {
		this.ride = ride;
	}
}
