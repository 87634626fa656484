/*
 * setItemId writes the id that getId reads, which ties the rating to one item; rating is 0 until
 * set.
 */
package com.tornelix.gw.model;

/**
 * The rating given to one review item.
 */
public class ReviewAnswer {

	private String id;
	private int rating;

	public void setItemId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getRating() {
		return rating;
	}
}
