/*
 * Parses indications of the trainer's control point into packets by looking at their first one or
 * two bytes. If byte 0 is not the RESPONSE marker, the value is read in command form, only three
 * op codes are accepted, and anything else yields null. A RESPONSE value carries the answered op
 * code in byte 1, which selects one of the response classes; each takes the whole array.
 * CPMCPW_OpCode maps enum constants to wire bytes for both paths and for the encodeRequest helpers
 * of the response classes.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetErgModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;

/**
 * The trainer's control point (characteristic 0xE005). The app writes a command: its op code,
 * then its arguments, multi-byte ones low byte first. The trainer answers each command with an
 * indication of RESPONSE, the op code answered, a status byte (RESULT_SUCCESS or an error) and
 * the values read, if any. Without the RESPONSE marker, a value is in a command's own form (op
 * code first): the spindown result the trainer reports when a spindown ends, or a grade or
 * rolling resistance set on the trainer.
 */
public class CPMCPW_Packet {

	/**
	 * This is the marker in byte 0 of a response. No op code in CPMCPW_OpCode is 0x01, so a
	 * response can't be read as a command-form value.
	 */
	public static final byte RESPONSE = 0x01;

	/**
	 * This is the byte 2 status meaning success, as CPMCPWR_Packet.success compares it. Any other
	 * value is an error.
	 */
	public static final byte RESULT_SUCCESS = 0x01;

	/**
	 * The op codes fall in two ranges, 0x10 to 0x19 and 0x40 to 0x4C, 23 constants in all, and
	 * each code is distinct.
	 */
	public enum CPMCPW_OpCode {
		ASSIGN_DEVICE_INFO(0x10),
		ENABLE_ANT_RADIO(0x11),
		FACTORY_CALIBRATE(0x12),
		READ_ACCELEROMETER(0x13),
		READ_TEMPERATURE(0x14),
		READ_CALIBRATION(0x15),
		READ_DEVICE_CAPABILITIES(0x16),
		READ_DEVICE_INFO(0x17),
		SET_SLOPE(0x18),
		SET_TEMP_SLOPE(0x19),
		TRAINER_SET_RESISTANCE_MODE(0x40),
		TRAINER_SET_STANDARD_MODE(0x41),
		TRAINER_SET_ERG_MODE(0x42),
		TRAINER_SET_SIM_MODE(0x43),
		TRAINER_SET_CRR(0x44),
		TRAINER_SET_WIND_RESISTANCE(0x45),
		TRAINER_SET_GRADE(0x46),
		TRAINER_SET_WIND_SPEED(0x47),
		TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
		TRAINER_INIT_SPINDOWN(0x49),
		TRAINER_READ_MODE(0x4A),
		TRAINER_TEST_OP(0x4B),
		TRAINER_SPINDOWN_RESULT(0x4C);

		private final byte code;

		CPMCPW_OpCode(int code) {
			// The code is stored as a byte so it compares directly with a value's bytes. Every
			// code here is below 0x80, so the cast keeps it positive.
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Null for an unknown code.
		 */
		public static CPMCPW_OpCode fromCode(byte code) {
			// This is a linear search over all constants. A byte that matches none of them falls
			// through to null.
			for (CPMCPW_OpCode opCode : values()) {
				if (opCode.code == code) {
					return opCode;
				}
			}
			return null;
		}
	}

	/**
	 * The packet for an indication of the trainer's control point, or null.
	 */
	public static Packet create(byte[] value) {
		// PacketFactory rejects empty arrays before calling this, so byte 0 exists. A one-byte
		// RESPONSE value makes value[1] throw, and PacketFactory catches that.
		if (value[0] != RESPONSE) {
			// In command form, byte 0 is the op code itself. For example, 0x4C gives
			// TRAINER_SPINDOWN_RESULT, while 0x20 matches no constant and yields null.
			CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(value[0]);
			if (opCode == null) {
				return null;
			}
			// Only the spindown result and the grade and Crr values are read in command form.
			// Every other known op code returns null.
			switch (opCode) {
			case TRAINER_SPINDOWN_RESULT:
				return new CPMCPW_SpindownResultPacket(value);
			case TRAINER_SET_GRADE:
				return new CPMCPW_SetGradePacket(value);
			case TRAINER_SET_CRR:
				return new CPMCPW_SetRollingResistancePacket(value);
			default:
				return null;
			}
		}

		// In response form, byte 1 is the op code answered. For 01 42 01, 0x42 is
		// TRAINER_SET_ERG_MODE, and success reads byte 2 (0x01) as true.
		CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(value[1]);
		if (opCode == null) {
			return null;
		}
		// Every op code except TRAINER_SPINDOWN_RESULT has a response class. A RESPONSE value
		// naming TRAINER_SPINDOWN_RESULT reaches the default case and returns null.
		switch (opCode) {
		case ASSIGN_DEVICE_INFO:
			return new CPMCPWR_AssignDeviceInfoPacket(value);
		case ENABLE_ANT_RADIO:
			return new CPMCPWR_EnableAntRadioPacket(value);
		case FACTORY_CALIBRATE:
			return new CPMCPWR_FactoryCalibratePacket(value);
		case READ_ACCELEROMETER:
			return new CPMCPWR_ReadAcceleromoterPacket(value);
		case READ_TEMPERATURE:
			return new CPMCPWR_ReadTemperaturePacket(value);
		case READ_CALIBRATION:
			return new CPMCPWR_ReadCalibrationPacket(value);
		case READ_DEVICE_CAPABILITIES:
			return new CPMCPWR_ReadDeviceCapabilitiesPacket(value);
		case READ_DEVICE_INFO:
			return new CPMCPWR_ReadDeviceInfoPacket(value);
		case SET_SLOPE:
			return new CPMCPWR_SetSlopePacket(value);
		case SET_TEMP_SLOPE:
			return new CPMCPWR_SetTempSlopePacket(value);
		case TRAINER_SET_RESISTANCE_MODE:
			return new CPMCPWR_SetResistanceModePacket(value);
		case TRAINER_SET_STANDARD_MODE:
			return new CPMCPWR_SetStandardModePacket(value);
		case TRAINER_SET_ERG_MODE:
			return new CPMCPWR_SetErgModePacket(value);
		case TRAINER_SET_SIM_MODE:
			return new CPMCPWR_SetSimModePacket(value);
		// The op code matches the command-form case above, but this branch builds the class from
		// the response package, which reads byte 2 as a status.
		case TRAINER_SET_CRR:
			return new CPMCPWR_SetRollingResistancePacket(value);
		case TRAINER_SET_WIND_RESISTANCE:
			return new CPMCPWR_SetWindResistancePacket(value);
		case TRAINER_SET_GRADE:
			return new CPMCPWR_SetGradePacket(value);
		case TRAINER_SET_WIND_SPEED:
			return new CPMCPWR_SetWindSpeedPacket(value);
		case TRAINER_SET_WHEEL_CIRCUMFERENCE:
			return new CPMCPWR_SetWheelCircumferencePacket(value);
		case TRAINER_INIT_SPINDOWN:
			return new CPMCPWR_InitSpindownPacket(value);
		case TRAINER_READ_MODE:
			return new CPMCPWR_ReadModePacket(value);
		case TRAINER_TEST_OP:
			return new CPMCPWR_TestOpPacket(value);
		default:
			return null;
		}
	}
}
