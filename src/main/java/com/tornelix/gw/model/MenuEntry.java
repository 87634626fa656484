/*
 * Holds one menu row whose four strings are set once by the constructor and only read afterwards.
 */
package com.tornelix.gw.model;

/**
 * One row of the main menu or the settings list.
 */
public class MenuEntry {

	private String title;
	private String color;
	private String iconName;
	private String snippet;

	public String getTitle() {
		return title;
	}

	public String getColor() {
		return color;
	}

	public String getIconName() {
		return iconName;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * All four arguments are Strings, so swapping two of them still compiles; keep the order
	 * title, color, icon name, snippet.
	 */
	public MenuEntry(String title, String color, String iconName, String snippet) {
		this.title = title;
		this.color = color;
		this.iconName = iconName;
		this.snippet = snippet;
	}
}
