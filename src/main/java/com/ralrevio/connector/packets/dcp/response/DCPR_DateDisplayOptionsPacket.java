/*
 * Decodes the display's date and time options from a get or set answer and builds both requests.
 * The wire bytes are the ordinals of four enums. Decoding indexes each enum's values() with bytes
 * 2 to 5, and encoding writes ordinal() in the same order. The two directions therefore agree only
 * while the constants keep their order.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * How the display shows the date and time: one byte each for the date format, the time format,
 * the first day of the week and the watch face style, each its constant's ordinal.
 */
public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

	/**
	 * Constant order is the wire code: 0 is DAY_MONTH and 1 is MONTH_DAY. Reordering or inserting
	 * constants changes what is sent and read.
	 */
	public enum DisplayDateFormat {
		DAY_MONTH,
		MONTH_DAY
	}

	public enum DisplayTimeFormat {
		HOURS_12,
		HOURS_24
	}

	/**
	 * SUNDAY is 0 and SATURDAY is 6; a byte of 7 or more has no constant.
	 */
	public enum DisplayDayOfWeek {
		SUNDAY,
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY
	}

	public enum DisplayWatchFaceStyle {
		DIGITAL,
		ANALOG
	}

	private final DisplayDateFormat dateFormat;
	private final DisplayTimeFormat timeFormat;
	private final DisplayDayOfWeek startDayOfWeek;
	private final DisplayWatchFaceStyle watchfaceStyle;

	public DCPR_DateDisplayOptionsPacket(byte[] value) {
		super(Packet.Type.DCPR_DateDisplayOptionsPacket, value);
		// The raw signed byte indexes values() directly. A 1 gives MONTH_DAY, while 2, or 0xFF
		// read as -1, throws an index exception that PacketFactory turns into null.
		dateFormat = DisplayDateFormat.values()[value[2]];
		timeFormat = DisplayTimeFormat.values()[value[3]];
		startDayOfWeek = DisplayDayOfWeek.values()[value[4]];
		watchfaceStyle = DisplayWatchFaceStyle.values()[value[5]];
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode() };
	}

	public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek,
			DisplayWatchFaceStyle watchfaceStyle) {
		// This sends five bytes: the op code, then the four ordinals in the order decoding reads
		// them. For example, DAY_MONTH, HOURS_24, MONDAY, ANALOG gives 0E 00 01 01 01.
		return new byte[] { DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode(), (byte) dateFormat.ordinal(), (byte) timeFormat.ordinal(),
				(byte) startDayOfWeek.ordinal(), (byte) watchfaceStyle.ordinal() };
	}

	public DisplayDateFormat getDateFormat() {
		return dateFormat;
	}

	public DisplayTimeFormat getTimeFormat() {
		return timeFormat;
	}

	public DisplayDayOfWeek getStartDayOfWeek() {
		return startDayOfWeek;
	}

	public DisplayWatchFaceStyle getWatchfaceStyle() {
		return watchfaceStyle;
	}
}
