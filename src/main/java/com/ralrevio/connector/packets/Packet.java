package com.ralrevio.connector.packets;

/**
 * A decoded value from a sensor: a characteristic's notification, indication or read result, or a
 * test packet. Helpers receive every packet and pick theirs by getType().
 */
public abstract class Packet {

	public enum Type {
		// general, device and battery (characteristic reads and notifications)
		AppearencePacket,
		BatteryLevelPacket,
		FirmwareRevisionPacket,
		SerialNumberPacket,

		// sensor measurements
		HRM_Packet,
		CSCM_Packet,
		CPMMW_Packet,

		// firmware debug and firmware control point
		FD_Packet,
		FCP_PacketResponsePacket,
		FCPR_DisableDebugPacket,
		FCPR_EnableDebugPacket,
		FCPR_EndTransferPacket,
		FCPR_InitDataTansferPacket,
		FCPR_ReadDeviceInfoPacket,
		DFU_Packet,

		// bike trainer control point
		CPMCPW_SetGradePacket,
		CPMCPW_SetRollingResistancePacket,
		CPMCPW_SpindownResultPacket,
		CPMCPWR_AssignDeviceInfoPacket,
		CPMCPWR_EnableAntRadioPacket,
		CPMCPWR_FactoryCalibratePacket,
		CPMCPWR_InitSpindownPacket,
		CPMCPWR_ReadAccelerometerPacket,
		CPMCPWR_ReadCalibrationPacket,
		CPMCPWR_ReadDeviceCapabilitiesPacket,
		CPMCPWR_ReadDeviceInfoPacket,
		CPMCPWR_ReadModePacket,
		CPMCPWR_ReadTemperaturePacket,
		CPMCPWR_SetErgModePacket,
		CPMCPWR_SetGradePacket,
		CPMCPWR_SetResistanceModePacket,
		CPMCPWR_SetRollingResistancePacket,
		CPMCPWR_SetSimModePacket,
		CPMCPWR_SetSlopePacket,
		CPMCPWR_SetStandardModePacket,
		CPMCPWR_SetTempSlopePacket,
		CPMCPWR_SetWheelCircumferencePacket,
		CPMCPWR_SetWindResistancePacket,
		CPMCPWR_SetWindSpeedPacket,
		CPMCPWR_TestOpPacket,

		// display control point and data transfer
		DCPR_AutoPageScrollPacket,
		DCPR_BacklightPacket,
		DCPR_ColorInvertedPacket,
		DCPR_ConfigVersionsPacket,
		DCPR_DateDisplayOptionsPacket,
		DCPR_DatePacket,
		DCPR_PageIndexPacket,
		DCPR_SleepOnDisconnectPacket,
		DCP_DisplayStatePacket,
		DTCPR_ConfigHashPacket,
		DTCPR_EndTransferPacket,
		DTCPR_InitDataTransferPacket,
		DTCP_PacketResponsePacket,
	}

	private final Type type;

	protected Packet(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public boolean isType(Type type) {
		return this.type == type;
	}
}
