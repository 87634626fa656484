/*
 * Holds one latitude and longitude pair as doubles. It is Serializable so that a Location2, which
 * holds one, can be serialized as well.
 */
package com.tornelix.gw.model;

import java.io.Serializable;

public class Coordinate implements Serializable {

	private double latitude;
	private double longitude;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
