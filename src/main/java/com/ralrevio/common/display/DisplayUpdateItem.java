/*
 * Describes one pending display update: either one property of a page element or a whole global
 * string. Each instance uses one of the two constructors, and getUpdateData and getPageIndex
 * branch on whether the element is set to produce the right bytes and target page.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;

public class DisplayUpdateItem {

	public enum Type {
		VALUE(0),
		FRAME(1),
		ALIGN(2),
		FONT(3),
		FORMAT(4),
		MASK(5),
		SCROLL(6),
		DELAY(7),
		ENABLED(8),
		HIDDEN(9),
		VALUE_UINT8(10),
		VALUE_DECIMAL8(11);
		
		private final byte code;
		
		Type(int code) {
			// The code is stored as a byte, and each value here fits in one.
			this.code = (byte)code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	private static final Logger log = new Logger(DisplayUpdateItem.class);

	private final DisplayElement element;
	private final DisplayGlobalString globalString;
	private final Type type;
	
	public DisplayUpdateItem(DisplayElement element, Type type) {
		// Only the element form asserts non-null, and type may still be null.
		Assert.assertNotNull(element);
		this.element = element;
		this.type = type;
		this.globalString = null;
	}
	
	public DisplayUpdateItem(DisplayGlobalString globalString) {
		this.element = null;
		this.type = null;
		this.globalString = globalString;
	}

	public Type getType() {
		return type;
	}
	
	public DisplayElement getElement() {
		return element;
	}
	
	public int getPageIndex() {
		if (element != null) {
			return element.getParentPage().getPageIndex();
		} else {
			// Global strings belong to no page, so 255 stands in for the page index.
			return 255;
		}
	}

	public ByteArrayOutputStream getUpdateData() {
		try {
			if (element != null) {
				return element.updateDataForProperty(type);
			} else {
				return globalString.updateData();
			}
			
		} catch (Exception e) {
			log.e("getUpdateData", e.getMessage());
			// Any failure while building data is logged and returned as null, so callers must
			// check for it.
			return null;
		}
	}

	@Override
	public String toString() {
		// A global string item shows as element null and type null.
		return "DisplayUpdateItem [mElement=" + element + ", mType=" + type
				+ "]";
	}
}
