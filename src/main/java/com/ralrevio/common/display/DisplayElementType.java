package com.ralrevio.common.display;

/**
 * Type codes that start each encoded page, element and global object. PAGE, RECT, STRING, BITMAP
 * and INVALID carry the codes of DisplayElement.Type; the two global codes follow its last one.
 */
public enum DisplayElementType {

	WF_DISPLAY_ELEMENT_PAGE(1),
	WF_DISPLAY_ELEMENT_RECT(3),
	WF_DISPLAY_ELEMENT_STRING(4),
	WF_DISPLAY_ELEMENT_BITMAP(6),
	WF_DISPLAY_ELEMENT_GLOBAL_STRING(7),
	WF_DISPLAY_ELEMENT_GLOBAL_SOUND(8),
	WF_DISPLAY_ELEMENT_INVALID(0xFF);

	private final int code;

	private DisplayElementType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
