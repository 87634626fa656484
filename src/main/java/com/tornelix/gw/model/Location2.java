/*
 * Describes one place, either a street address or an airport, with optional flight, train, meet
 * point and coordinate details. Two static helpers turn it into text. formatAddress joins address
 * parts into a display string through AppUtils. toXml writes a location's fields as XML elements
 * for a SOAP request and escapes text through SoapRequestBuilder. Several fields, such as
 * airlineName, terminal, gate, placeId and the String latitude and longitude, are kept only on the
 * object and are not written by toXml.
 */
package com.tornelix.gw.model;

import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.SoapRequestBuilder;

import java.io.Serializable;

/**
 * A place: street address or airport (pickup, drop-off, stop, favourite location). The type is 0
 * for a street address, 1 for an airport and -1 while nothing has been entered. Notes travel as
 * the service's AddressLine2.
 */
public class Location2 implements Serializable {

	private String label;
	/**
	 * A primitive int, so a new Location2 reads 0 until setAddressType is called; toXml writes
	 * that 0 as the LocationGeoType.
	 */
	private int type;
	private String landmarkName;
	private String buildingNumber;
	private String street;
	private String roomNumber;
	private String notes;
	private String addressLine3;
	private String addressLine4;
	private String city;
	private String state;
	private String postalCode;
	private String countryCode;
	private String airportCode;
	private String airportName;
	private String airlineCode;
	private String airlineName;
	private String flightNumber;
	private String trainStationName;
	private String trainNumber;
	private String phoneNumber;
	/**
	 * A primitive int that defaults to 0, so toXml always writes a MeetPointCode element, even
	 * when no meet point was chosen.
	 */
	private int meetPoint;
	/**
	 * The only position that toXml writes; it is separate from the String latitude and longitude
	 * fields further down.
	 */
	private Coordinate coordinate;
	private String addressLine;
	private String terminal;
	private String gate;
	private String description;
	private String placeId;
	private String timeZone;
	/**
	 * Latitude and longitude kept as text. They are not kept in step with coordinate, so setting
	 * one pair leaves the other unchanged.
	 */
	private String latitude;
	private String longitude;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setAddressType(int type) {
		this.type = type;
	}

	public int getAddressType() {
		return type;
	}

	public void setLandmarkName(String landmarkName) {
		this.landmarkName = landmarkName;
	}

	public String getLandmarkName() {
		return landmarkName;
	}

	public void setBuildingNumber(String buildingNumber) {
		this.buildingNumber = buildingNumber;
	}

	public String getBuildingNumber() {
		return buildingNumber;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet() {
		return street;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	public void setAddressLine3(String addressLine3) {
		this.addressLine3 = addressLine3;
	}

	public void setAddressLine4(String addressLine4) {
		this.addressLine4 = addressLine4;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setAirportCode(String airportCode) {
		this.airportCode = airportCode;
	}

	public String getAirportCode() {
		return airportCode;
	}

	public void setAirportName(String airportName) {
		this.airportName = airportName;
	}

	public String getAirportName() {
		return airportName;
	}

	public void setAirlineCode(String airlineCode) {
		this.airlineCode = airlineCode;
	}

	public String getAirlineCode() {
		return airlineCode;
	}

	public void setAirlineName(String airlineName) {
		this.airlineName = airlineName;
	}

	public String getAirlineName() {
		return airlineName;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setTrainStationName(String trainStationName) {
		this.trainStationName = trainStationName;
	}

	public void setTrainNumber(String trainNumber) {
		this.trainNumber = trainNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setMeetPointId(int meetPoint) {
		this.meetPoint = meetPoint;
	}

	public int getMeetPointId() {
		return meetPoint;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void setAddressLine(String addressLine) {
		this.addressLine = addressLine;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/** Building number and street on one line, then city, state and postal code. */
	public static String formatAddress(String buildingNumber, String street, String city, String state, String postalCode) {
		// A null part becomes an empty string before the join, and trim removes the leftover
		// space. For example, a null building number and "Main St" give " Main St", which trims to
		// "Main St".
		String line = ((buildingNumber == null ? "" : buildingNumber) + " " + (street == null ? "" : street)).trim();
		// Passes two empty strings as the last two arguments, so only the joined line, city, state
		// and postal code reach AppUtils.formatAddress.
		return AppUtils.formatAddress(line, city, state, postalCode, "", "");
	}

	/** The children of a Location element of the ride service, in the order its replies use. */
	public static String toXml(Location2 location) {
		// A null location yields an empty string, so the enclosing Location element is written
		// with no children.
		if (location == null) {
			return "";
		}
		// Text fields go through SoapRequestBuilder.escapeXml, while the int fields type and
		// meetPoint are added as bare numbers. The order of the concatenation is the order of the
		// elements in the output, and notes is written under the AddressLine2 tag.
		String xml = "<LocationLabel>" + SoapRequestBuilder.escapeXml(location.label) + "</LocationLabel>"
				+ "<LocationGeoType>" + location.type + "</LocationGeoType>"
				+ "<LandmarkName>" + SoapRequestBuilder.escapeXml(location.landmarkName) + "</LandmarkName>"
				+ "<BuildingNumber>" + SoapRequestBuilder.escapeXml(location.buildingNumber) + "</BuildingNumber>"
				+ "<StreetName>" + SoapRequestBuilder.escapeXml(location.street) + "</StreetName>"
				+ "<RoomNumber>" + SoapRequestBuilder.escapeXml(location.roomNumber) + "</RoomNumber>"
				+ "<AddressLine2>" + SoapRequestBuilder.escapeXml(location.notes) + "</AddressLine2>"
				+ "<AddressLine3>" + SoapRequestBuilder.escapeXml(location.addressLine3) + "</AddressLine3>"
				+ "<AddressLine4>" + SoapRequestBuilder.escapeXml(location.addressLine4) + "</AddressLine4>"
				+ "<City>" + SoapRequestBuilder.escapeXml(location.city) + "</City>"
				+ "<StateProvince>" + SoapRequestBuilder.escapeXml(location.state) + "</StateProvince>"
				+ "<PostalCode>" + SoapRequestBuilder.escapeXml(location.postalCode) + "</PostalCode>"
				+ "<CountryCode>" + SoapRequestBuilder.escapeXml(location.countryCode) + "</CountryCode>"
				+ "<AirportCode>" + SoapRequestBuilder.escapeXml(location.airportCode) + "</AirportCode>"
				+ "<AirportName>" + SoapRequestBuilder.escapeXml(location.airportName) + "</AirportName>"
				+ "<AirlineCode>" + SoapRequestBuilder.escapeXml(location.airlineCode) + "</AirlineCode>"
				+ "<FlightNumber>" + SoapRequestBuilder.escapeXml(location.flightNumber) + "</FlightNumber>"
				+ "<TrainStationName>" + SoapRequestBuilder.escapeXml(location.trainStationName) + "</TrainStationName>"
				+ "<TrainNumber>" + SoapRequestBuilder.escapeXml(location.trainNumber) + "</TrainNumber>"
				+ "<PhoneNumber>" + SoapRequestBuilder.escapeXml(location.phoneNumber) + "</PhoneNumber>"
				+ "<MeetPointCode>" + location.meetPoint + "</MeetPointCode>";
		// The Coordinate element is added only when a coordinate is set. The doubles use Java's
		// default conversion, so 40.5 becomes "40.5" but 0.0001 becomes "1.0E-4".
		if (location.coordinate != null) {
			xml += "<Coordinate><Latitude>" + location.coordinate.getLatitude() + "</Latitude>"
					+ "<Longitude>" + location.coordinate.getLongitude() + "</Longitude></Coordinate>";
		}
		return xml;
	}
}
