/*
 * Holds the id, names, email address and two access levels of one profile;
 * GetLinkedProfileDetailRequest and AppSettings carry it.
 */
package com.tornelix.gw.model;

/**
 * A linked profile (a passenger the user may book for).
 */
public class EmptyRideInfo {

	private String id;
	private String firstName;
	private String lastName;
	private String emailAddress;
	/**
	 * Both access levels are ints that are not interpreted here; each reads 0 until set.
	 */
	private int locationsAccessLevel;
	private int billingAccessLevel;

	/**
	 * setProfileId fills id, which getId returns; the id is a String, not a number.
	 */
	public void setProfileId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setLocationsAccessLevel(int locationsAccessLevel) {
		this.locationsAccessLevel = locationsAccessLevel;
	}

	public int getLocationsAccessLevel() {
		return locationsAccessLevel;
	}

	public void setBillingAccessLevel(int billingAccessLevel) {
		this.billingAccessLevel = billingAccessLevel;
	}

	public int getBillingAccessLevel() {
		return billingAccessLevel;
	}
}
