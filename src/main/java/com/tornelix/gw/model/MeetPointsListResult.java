/*
 * Extends ApiResponse with the meet points, each held as a Favorite; the list is null until
 * setMeetPoints is called.
 */
package com.tornelix.gw.model;

import java.util.List;

public class MeetPointsListResult extends ApiResponse {

	private List<Favorite> meetPoints;

	public void setMeetPoints(List<Favorite> meetPoints) {
		this.meetPoints = meetPoints;
	}

	public List<Favorite> getMeetPoints() {
		return meetPoints;
	}
}
