/*
 * Holds a serializable key and label for one pick-list choice: setKey fills id and setValue fills
 * label.
 */
package com.tornelix.gw.model;

import java.io.Serializable;

/**
 * One entry of a provider ride field's pick list.
 */
public class PickListItem implements Serializable {

	private String id;
	/**
	 * label is initialised here, unlike id, so getLabel returns non-null unless setValue is given
	 * null.
	 */
	private String label = "";

	public void setKey(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setValue(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
