/*
 * Extends ApiResponse with the sign-in result: the session token, a guest flag, the selected
 * profile, the booker id and the list of linked profiles.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * Reply of the sign-in calls. profileType is the selected profile index, bookerId the booker's id
 * and linkedProfiles the profiles the user may book for.
 */
public class LoginResponse extends ApiResponse {

	private String sessionToken;
	private boolean loggedInAsGuest;
	private int profileType;
	private String bookerId;
	private ArrayList<EmptyRideInfo> linkedProfiles;

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setLoggedInAsGuest(boolean loggedInAsGuest) {
		this.loggedInAsGuest = loggedInAsGuest;
	}

	/**
	 * isGuest reads loggedInAsGuest; as a primitive it is false until setLoggedInAsGuest is
	 * called.
	 */
	public boolean isGuest() {
		return loggedInAsGuest;
	}

	public void setProfileType(int profileType) {
		this.profileType = profileType;
	}

	public int getProfileType() {
		return profileType;
	}

	public void setBookerId(String bookerId) {
		this.bookerId = bookerId;
	}

	public String getBookerId() {
		return bookerId;
	}

	public void setLinkedProfiles(ArrayList<EmptyRideInfo> linkedProfiles) {
		this.linkedProfiles = linkedProfiles;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in this response; it is
	 * null if never set.
	 */
	public ArrayList<EmptyRideInfo> getLinkedProfiles() {
		return linkedProfiles;
	}
}
