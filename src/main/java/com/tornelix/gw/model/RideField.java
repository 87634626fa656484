/*
 * Plain serializable holder; each setter stores its argument unchanged for the matching getter.
 */
package com.tornelix.gw.model;

import java.io.Serializable;

/**
 * A value given for one provider ride field (PRFValue): tag name, value and the key of a pick-list item.
 */
public class RideField implements Serializable {

	private String tagName;
	private String value;
	private String fieldKey;

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Despite its name this fills fieldKey, so getFieldKey returns whatever is passed here.
	 */
	public void setPickListId(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getFieldKey() {
		return fieldKey;
	}
}
