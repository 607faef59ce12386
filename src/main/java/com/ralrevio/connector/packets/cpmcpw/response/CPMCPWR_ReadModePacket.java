package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_READ_MODE: its mode, one byte (MODES gives the codes).
 */
public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

	/**
	 * The modes by code: 0 resistance, 1 standard, 2 ERG, 3 SIM.
	 */
	public static final BikeTrainerMode[] MODES = { BikeTrainerMode.RESISTANCE, BikeTrainerMode.STANDARD,
			BikeTrainerMode.ERG, BikeTrainerMode.SIM };

	public CPMCPWR_ReadModePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_ReadModePacket, value);
	}

	/**
	 * Null for an unknown code.
	 */
	public BikeTrainerMode getBikeTrainerMode() {
		int code = value[3] & 0xFF;
		return code < MODES.length ? MODES[code] : null;
	}
}
