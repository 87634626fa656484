/*
 * Holds one section of a review form with an id, a title and its ReviewItem list; the list is null
 * until setItems runs.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

public class ReviewSection {

	private String id;
	private String title;
	private ArrayList<ReviewItem> items;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setItems(ArrayList<ReviewItem> items) {
		this.items = items;
	}

	public ArrayList<ReviewItem> getItems() {
		return items;
	}
}
