/*
 * Wraps the READ_ACCELEROMETER response and offers it as BikeTrainer.AccelerometerInfo; it adds no
 * decoding beyond the bytes and status its parent holds.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to READ_ACCELEROMETER: its accelerometer's readings.
 */
public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {

	public CPMCPWR_ReadAcceleromoterPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_ReadAccelerometerPacket, value);
	}
}
