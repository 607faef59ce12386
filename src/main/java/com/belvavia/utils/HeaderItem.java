package com.belvavia.utils;

/**
 * A section title row in the sectioned list adapters.
 */
public class HeaderItem {

	private String text;

	public HeaderItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
