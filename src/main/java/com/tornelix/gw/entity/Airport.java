/*
 * Holds one airport's codes, names, place, coordinate and a float distance that is filled in
 * separately. It also provides a static formatter that builds the label for any airport-type place
 * from loose strings, so callers need no Airport instance.
 */
package com.tornelix.gw.entity;

import com.tornelix.gw.model.Coordinate;

/**
 * An airport: IATA code, name, place, position and (once sorted) its distance from the device.
 */
public class Airport {

	private String code;
	private String name;
	private String countryName;
	private String city;
	private String stateCode;
	private String countryCodeIso;
	private String timezone;
	private String icao;
	private Coordinate coordinate;
	/**
	 * Zero until setDistance is called.
	 */
	private float distance;

	public void setIataCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	/**
	 * Returns the state code stored by setStateCode or by the constructor.
	 */
	public String getState() {
		return stateCode;
	}

	public void setCountryCodeIso(String countryCodeIso) {
		this.countryCodeIso = countryCodeIso;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistance() {
		return distance;
	}

	public Airport() {
	}

	/**
	 * The constructor takes no ISO country code; only setCountryCodeIso sets it.
	 */
	public Airport(String code, String name, String country, String city, String state, String timezone,
			String icao, Coordinate coordinate) {
		this.code = code;
		this.name = name;
		this.countryName = country;
		this.city = city;
		this.stateCode = state;
		this.timezone = timezone;
		this.icao = icao;
		this.coordinate = coordinate;
	}

	/**
	 * The text shown for an airport place: "Name (CODE)", then the airline (its name, else its code)
	 * and the flight number after a comma when there are any.
	 */
	public static String formatAirport(String airportName, String airportCode, String airlineCode,
			String airlineName, String flightNumber) {
		// Example: ("Central", "CTL", "XA", "", "12") gives "Central (CTL), XA 12"; with no
		// airline and no flight it gives just "Central (CTL)", and a null airport name gives an
		// empty start.
		String text = (airportName == null ? "" : airportName)
				+ ((airportCode == null || airportCode.equals("")) ? "" : " (" + airportCode + ")");
		String airline = (airlineName == null || airlineName.equals("")) ? (airlineCode == null ? "" : airlineCode) : airlineName;
		// trim drops the single space when only one of airline or flight is present, e.g. only a
		// flight "12" gives "12".
		String flight = (airline + " " + (flightNumber == null ? "" : flightNumber)).trim();
		return flight.equals("") ? text : text + ", " + flight;
	}
}
