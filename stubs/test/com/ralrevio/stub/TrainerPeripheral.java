package com.ralrevio.stub;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a bike trainer on Bluetooth LE, played through BlePeripheral: the Cycling Power
 * service (0x1818) with the trainer's control point (0xE005, written to and indicating) and the
 * Device Information service (serial number 0x2A25, firmware revision 0x2A26). It keeps every
 * command written to its control point, takes the mode each mode command sets (refusing an ERG
 * target above MAX_ERG_WATTS), and answers each command with a response for its op code: the
 * response marker, the op code, a status byte and the values read. Once a spindown has started,
 * it reports the spindown's result when told the spindown has ended.
 */
public class TrainerPeripheral extends BlePeripheral {

	public static final int CONTROL_POINT = 0xE005;
	public static final int MAX_ERG_WATTS = 2000;
	private static final byte SUCCESS = 1, FAILURE = 2;

	/** Every command written to the control point, in order. */
	public final List<byte[]> commands = new ArrayList<byte[]>();

	/** The trainer's state and what it answers to reads. */
	public BikeTrainerMode mode = BikeTrainerMode.RESISTANCE;
	public int ergWatts, standardLevel, temperature = 23, capabilities = 0x000F, strainTicks = 1234;
	public boolean spindownRunning;
	/** Accelerometer x, y, z (sint16 each); calibration and device info records. */
	public byte[] accelerometer = { 10, 0, -20, -1, 0, 4 }, calibration = { 1, 2, 3, 4 }, deviceInfo = { 0x34, 0x12, 0, 0, 1, 0 };

	public TrainerPeripheral(String address, String name, String serialNumber, String firmwareRevision) {
		super(address, name);
		addCharacteristic(addService(0x1818), CONTROL_POINT, PROPERTY_WRITE | PROPERTY_INDICATE, null);
		BluetoothGattService deviceInformation = addService(0x180A);
		addCharacteristic(deviceInformation, 0x2A25, PROPERTY_READ, serialNumber.getBytes(StandardCharsets.UTF_8));
		addCharacteristic(deviceInformation, 0x2A26, PROPERTY_READ, firmwareRevision.getBytes(StandardCharsets.UTF_8));
		startAdvertising(0x1818);
	}

	/**
	 * The running spindown ends: reports its time (ms), temperature (0.1 degrees C) and offset
	 * (0.001 units). False, and nothing sent, when no spindown runs.
	 */
	public boolean endSpindown(int timeMs, int tempTenths, int offsetThousandths) {
		if (!spindownRunning) {
			return false;
		}
		spindownRunning = false;
		return notify(CONTROL_POINT, new byte[] { CPMCPW_OpCode.TRAINER_SPINDOWN_RESULT.getCode(), (byte) timeMs, (byte) (timeMs >> 8),
				(byte) tempTenths, (byte) (tempTenths >> 8), (byte) offsetThousandths, (byte) (offsetThousandths >> 8) });
	}

	@Override
	protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (!characteristic.getUuid().equals(uuid(CONTROL_POINT))) {
			return;
		}
		commands.add(value.clone());
		CPMCPW_OpCode op = CPMCPW_OpCode.fromCode(value[0]);
		byte status = SUCCESS;
		byte[] values = new byte[0];
		if (op == null) {
			notify(CONTROL_POINT, new byte[] { CPMCPW_Packet.RESPONSE, value[0], FAILURE });
			return;
		}
		switch (op) {
		case TRAINER_SET_ERG_MODE:
			int watts = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
			if (watts <= MAX_ERG_WATTS) {
				ergWatts = watts;
				mode = BikeTrainerMode.ERG;
			} else {
				status = FAILURE;
			}
			break;
		case TRAINER_SET_SIM_MODE:
			mode = BikeTrainerMode.SIM;
			break;
		case TRAINER_SET_RESISTANCE_MODE:
			mode = BikeTrainerMode.RESISTANCE;
			break;
		case TRAINER_SET_STANDARD_MODE:
			standardLevel = value[1];
			mode = BikeTrainerMode.STANDARD;
			break;
		case TRAINER_READ_MODE:
			values = new byte[] { (byte) Arrays.asList(CPMCPWR_ReadModePacket.MODES).indexOf(mode) };
			break;
		case TRAINER_INIT_SPINDOWN:
			status = spindownRunning ? FAILURE : SUCCESS;
			spindownRunning = true;
			break;
		case READ_TEMPERATURE:
			values = new byte[] { (byte) temperature, (byte) (temperature >> 8) };
			break;
		case READ_DEVICE_CAPABILITIES:
			values = new byte[] { (byte) capabilities, (byte) (capabilities >> 8) };
			break;
		case FACTORY_CALIBRATE:
			values = new byte[] { (byte) strainTicks, (byte) (strainTicks >> 8) };
			break;
		case READ_ACCELEROMETER:
			values = accelerometer;
			break;
		case READ_CALIBRATION:
			values = calibration;
			break;
		case READ_DEVICE_INFO:
			values = deviceInfo;
			break;
		default:
			break;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(CPMCPW_Packet.RESPONSE);
		answer.write(op.getCode());
		answer.write(status);
		answer.write(values, 0, values.length);
		notify(CONTROL_POINT, answer.toByteArray());
	}
}
