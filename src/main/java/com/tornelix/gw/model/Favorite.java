/*
 * Pairs an int code with its description. setCode fills id and setDescription fills name, which
 * getId and getName read back.
 */
package com.tornelix.gw.model;

/**
 * A meet point of an airport (GetMeetPointsList): code and description.
 */
public class Favorite {

	private int id;
	private String name;

	public void setCode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setDescription(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
