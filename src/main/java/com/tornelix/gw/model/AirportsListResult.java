/*
 * A reply that holds the airport list beside the inherited result code; the list stays null until
 * setAirports is called.
 */
package com.tornelix.gw.model;

import com.tornelix.gw.entity.Airport;

import java.util.List;

public class AirportsListResult extends ApiResponse {

	private List<Airport> airports;

	public void setAirports(List<Airport> airports) {
		this.airports = airports;
	}

	public List<Airport> getAirports() {
		return airports;
	}
}
