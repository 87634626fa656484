/*
 * Review settings whose setters and getters use different names; each getter returns exactly the
 * field its setter filled.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * The provider's ride-review settings: option, button title, description and the sections to rate.
 */
public class RideReviewData {

	private int reviewOption;
	private String reviewTitle;
	private String reviewDescription;
	private ArrayList<ReviewSection> sections;

	public void setReviewOption(int reviewOption) {
		this.reviewOption = reviewOption;
	}

	/**
	 * Returns the value given to setReviewOption.
	 */
	public int getMode() {
		return reviewOption;
	}

	public void setReviewTitle(String reviewTitle) {
		this.reviewTitle = reviewTitle;
	}

	/**
	 * Returns the value given to setReviewTitle.
	 */
	public String getButtonTitle() {
		return reviewTitle;
	}

	public void setReviewDescription(String reviewDescription) {
		this.reviewDescription = reviewDescription;
	}

	/**
	 * Returns the value given to setReviewDescription; there is no separate link field.
	 */
	public String getLink() {
		return reviewDescription;
	}

	public void setSections(ArrayList<ReviewSection> sections) {
		this.sections = sections;
	}

	public ArrayList<ReviewSection> getSections() {
		return sections;
	}
}
