/*
 * Holds one rateable entry listed in a ReviewSection, with an id and a display title; both are
 * null until set.
 */
package com.tornelix.gw.model;

public class ReviewItem {

	private String id;
	private String title;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
