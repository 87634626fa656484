/*
 * A reply that holds the airline list beside the inherited result code; the list stays null until
 * setAirlines is called.
 */
package com.tornelix.gw.model;

import com.tornelix.gw.entity.Airline;

import java.util.List;

public class AirlinesListResult extends ApiResponse {

	private List<Airline> airlines;

	public void setAirlines(List<Airline> airlines) {
		this.airlines = airlines;
	}

	public List<Airline> getAirlines() {
		return airlines;
	}
}
