/*
 * Extends ApiResponse with the pick-list entries, null until setItems is called.
 */
package com.tornelix.gw.model;

import java.util.List;

public class PickListResult extends ApiResponse {

	private List<PickListItem> items;

	public void setItems(List<PickListItem> items) {
		this.items = items;
	}

	public List<PickListItem> getItems() {
		return items;
	}
}
