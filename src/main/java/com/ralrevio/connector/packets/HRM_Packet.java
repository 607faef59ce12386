package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

/**
 * A heart rate measurement (characteristic 0x2A37). Bit 0 of the flags byte tells the form of the
 * heart rate that follows it: 0 for uint8, 1 for uint16 little-endian. The fields after it
 * (energy expended, RR intervals) are not decoded.
 */
public class HRM_Packet extends Packet {

	private final int heartrate;
	private final long receptionTimeMsSinceRef;

	public HRM_Packet(int heartrate, long receptionTimeMsSinceRef) {
		super(Packet.Type.HRM_Packet);
		this.heartrate = heartrate;
		this.receptionTimeMsSinceRef = receptionTimeMsSinceRef;
	}

	public HRM_Packet(byte[] value, long receptionTimeMsSinceRef) {
		this((value[0] & 0x01) == 0 ? Decode.uint8(value[1]) : Decode.uint16(value[1], value[2]), receptionTimeMsSinceRef);
	}

	public int getHeartrate() {
		return heartrate;
	}

	public long getReceptionTimeMsSinceRef() {
		return receptionTimeMsSinceRef;
	}

	@Override
	public String toString() {
		return "HRM_Packet [heartrate=" + heartrate + ", receptionTimeMsSinceRef=" + receptionTimeMsSinceRef + "]";
	}
}
