package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

/**
 * The result the trainer reports when a spindown ends: after the op code, the spindown time in
 * ms (uint16), the temperature in 0.1 degrees C (sint16) and the offset in 0.001 units (sint16).
 */
public class CPMCPW_SpindownResultPacket extends Packet implements BikeTrainer.SpinDownResult {

	private final float time;
	private final float temp;
	private final float offset;

	public CPMCPW_SpindownResultPacket(byte[] value) {
		super(Packet.Type.CPMCPW_SpindownResultPacket);
		time = Decode.uint16(value[1], value[2]);
		temp = Decode.sint16(value[3], value[4]) / 10.0f;
		offset = Decode.sint16(value[5], value[6]) / 1000.0f;
	}

	@Override
	public float getTime() {
		return time;
	}

	@Override
	public float getTemp() {
		return temp;
	}

	@Override
	public float getOffset() {
		return offset;
	}

	@Override
	public String toString() {
		return "CPMCPW_SpindownResultPacket [time=" + time + ", temp=" + temp + ", offset=" + offset + "]";
	}
}
