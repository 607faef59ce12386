package com.ralrevio.connector.packets.dcp;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;

/**
 * The display control point (characteristic 0xE006). The app writes a command: its op code, then
 * its arguments. The display answers each command with an indication of the op code, a status
 * byte (RESULT_SUCCESS or an error) and its current value of what the command reads or sets. It
 * indicates DISPLAY_STATE by itself whenever its page or a button changes.
 */
public class DCP_Packet {

	public static final byte RESULT_SUCCESS = 0x01;

	public enum DCP_OpCode {
		GET_CONFIG_VERSIONS(0x01),
		GET_PAGE(0x02),
		SET_PAGE(0x03),
		SET_PAGE_TIMEOUT(0x04),
		GET_BACKLIGHT(0x05),
		SET_BACKLIGHT(0x06),
		GET_COLOR_INVERTED(0x07),
		SET_COLOR_INVERTED(0x08),
		SET_SLEEP_ON_DISCONNECT(0x09),
		SET_AUTO_PAGE_SCROLL(0x0A),
		GET_DATE(0x0B),
		SET_DATE(0x0C),
		GET_DATE_DISPLAY_OPTIONS(0x0D),
		SET_DATE_DISPLAY_OPTIONS(0x0E),
		DISPLAY_STATE(0x0F);

		private final byte code;

		DCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Null for an unknown code.
		 */
		public static DCP_OpCode fromCode(byte code) {
			for (DCP_OpCode opCode : values()) {
				if (opCode.code == code) {
					return opCode;
				}
			}
			return null;
		}
	}

	/**
	 * The packet for an indication of the display control point, or null.
	 */
	public static Packet create(byte[] value) {
		DCP_OpCode opCode = DCP_OpCode.fromCode(value[0]);
		if (opCode == null) {
			return null;
		}
		switch (opCode) {
		case DISPLAY_STATE:
			return new DCP_DisplayStatePacket(value);
		case GET_CONFIG_VERSIONS:
			return new DCPR_ConfigVersionsPacket(value);
		case GET_PAGE:
		case SET_PAGE:
		case SET_PAGE_TIMEOUT:
			return new DCPR_PageIndexPacket(value);
		case GET_BACKLIGHT:
		case SET_BACKLIGHT:
			return new DCPR_BacklightPacket(value);
		case GET_COLOR_INVERTED:
		case SET_COLOR_INVERTED:
			return new DCPR_ColorInvertedPacket(value);
		case SET_SLEEP_ON_DISCONNECT:
			return new DCPR_SleepOnDisconnectPacket(value);
		case SET_AUTO_PAGE_SCROLL:
			return new DCPR_AutoPageScrollPacket(value);
		case GET_DATE:
		case SET_DATE:
			return new DCPR_DatePacket(value);
		case GET_DATE_DISPLAY_OPTIONS:
		case SET_DATE_DISPLAY_OPTIONS:
			return new DCPR_DateDisplayOptionsPacket(value);
		default:
			return null;
		}
	}
}
