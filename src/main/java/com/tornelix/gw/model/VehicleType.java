/*
 * Vehicle type record whose getter names are shifted against its fields.
 */
package com.tornelix.gw.model;

/**
 * A vehicle type of the provider: id (key), short name (value) and details.
 */
public class VehicleType {

	private String id;
	private String description;
	private String details;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns description, the short name.
	 */
	public String getName() {
		return description;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * Returns details, not description; use getName to read the description field.
	 */
	public String getDescription() {
		return details;
	}
}
