package com.ralrevio.common.display;

/**
 * The sections that follow the pages in the version 3 layout, each headed by its code.
 */
public enum DisplaySection {

	WF_DISPLAY_SECTION_STRINGS(1),
	WF_DISPLAY_SECTION_SOUNDS(2),
	WF_DISPLAY_SECTION_BITMAPS(3);

	private final int code;

	private DisplaySection(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
