/*
 * Groups ReviewAnswer rows under a section id, and answers are appended in the order they are
 * added.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ratings of one review section, as sent with RideReviewSubmitRatings.
 */
public class ReviewPayloadSection {

	private String id;
	private List<ReviewAnswer> rows = new ArrayList<ReviewAnswer>();

	public void setSectionId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List<ReviewAnswer> getRows() {
		return rows;
	}

	/**
	 * There is no duplicate check: adding two answers with the same item id keeps both rows.
	 */
	public void addAnswer(ReviewAnswer answer) {
		rows.add(answer);
	}
}
