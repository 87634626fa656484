/*
 * Extends ApiResponse with the saved locations as a list of Location2. The list is stored as
 * passed, so its order is whatever setLocations received.
 */
package com.tornelix.gw.model;

import java.util.List;

/**
 * The user's saved locations (GetUserLocationsAll): Home first, Work second, then the others.
 */
public class PredictionsResult extends ApiResponse {

	private List<Location2> locations;

	public void setLocations(List<Location2> locations) {
		this.locations = locations;
	}

	public List<Location2> getLocations() {
		return locations;
	}
}
