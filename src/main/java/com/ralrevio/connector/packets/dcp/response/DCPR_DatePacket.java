/*
 * Decodes the display's clock from a control point response into a Calendar, and builds the get
 * command and the set command. The set command carries the date fields in the same layout the
 * response holds from byte 2 on.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

import java.util.Calendar;

/**
 * The display's clock: year (uint16, little-endian), month (1 to 12), day, hour, minute, second.
 */
public class DCPR_DatePacket extends DCPR_Packet {

	private final Calendar date = Calendar.getInstance();

	public DCPR_DatePacket(byte[] value) {
		super(Packet.Type.DCPR_DatePacket, value);
		// getInstance filled every field with the current time, and set() below leaves
		// milliseconds alone, so clearing first keeps them at zero.
		date.clear();
		// Calendar months run 0 to 11, so wire month 1 becomes 0 (January); encodeSetRequest adds
		// the 1 back.
		date.set(Decode.uint16(value[2], value[3]), value[4] - 1, value[5], value[6], value[7], value[8]);
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE.getCode() };
	}

	public static byte[] encodeSetRequest(Calendar date) {
		byte[] year = Encode.uint16_LE(date.get(Calendar.YEAR));
		return new byte[] { DCP_OpCode.SET_DATE.getCode(), year[0], year[1], (byte) (date.get(Calendar.MONTH) + 1),
				(byte) date.get(Calendar.DAY_OF_MONTH), (byte) date.get(Calendar.HOUR_OF_DAY), (byte) date.get(Calendar.MINUTE),
				(byte) date.get(Calendar.SECOND) };
	}

	public Calendar getDate() {
		return date;
	}
}
