package com.ralrevio.stub;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Stands in for a sensor with a firmware bootloader on Bluetooth LE, played through BlePeripheral:
 * a Firmware Revision String (0x2A26, read), and in a vendor service the firmware control point
 * (0xE002, written, indicating) and the firmware debug data (0xE004, notifying). Its flash has two
 * sides, A at A_BASE and B at B_BASE, and it runs the image on one of them; its revision is that
 * image's version and the side's letter. Its bootloader takes a new image for the other side in
 * the blocks of FCP_Packet, checking each block's place and CRC and the whole image's length and
 * CRC, and REBOOT runs it. With debug enabled it notifies a line of debug text for each command.
 * <p>
 * A third-generation device (platform 3) has one bank: its revision is the version alone, REBOOT 1
 * restarts it into its DFU bootloader, which answers the protocol of Gen3Helper on its control
 * point and packet characteristics (listed always, answering only in the bootloader).
 * <p>
 * The images a test makes (image()) begin with their version, 0-terminated, which is what the
 * device reports once it runs them. A restart drops the link, as a real one does.
 */
public class FirmwarePeripheral extends BlePeripheral {

	public static final int CONTROL_POINT = 0xE002, DEBUG = 0xE004, REVISION = 0x2A26;
	public static final long A_BASE = 0x00012000L, B_BASE = 0x00042000L;
	private static final byte OK = 1, FAILED = 2;

	private final int productId, platform;
	private final BluetoothGattCharacteristic dfuControlPoint, dfuPacket;

	/** The image on each side (index 0 = A), the side run, and an image taken whole, to run next. */
	private final byte[][] flash = new byte[2][];
	private int side;
	private byte[] taken;
	private boolean debug, bootloader;
	/** The image being received, null when no transfer runs, and the block it's in. */
	private ByteArrayOutputStream received;
	private int target, blockOffset, blockLength, receiptInterval, packets;
	private boolean blocksOk;
	private long dfuLength, dfuCrc;

	public FirmwarePeripheral(String address, String name, int productId, int platform, String version) {
		super(address, name);
		this.productId = productId;
		this.platform = platform;
		flash[0] = image(version, 300);
		addCharacteristic(addService(0x180A), REVISION, PROPERTY_READ, null);
		BluetoothGattService firmware = addService(0xEE02);
		addCharacteristic(firmware, CONTROL_POINT, PROPERTY_WRITE | PROPERTY_INDICATE, null);
		addCharacteristic(firmware, DEBUG, PROPERTY_NOTIFY, null);
		if (platform == 3) {
			BluetoothGattService dfu = addService(0x1530);
			dfuControlPoint = addCharacteristic(dfu, BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT.getUuid(), PROPERTY_WRITE | PROPERTY_NOTIFY, null);
			dfuPacket = addCharacteristic(dfu, BTLECharacteristic.Type.NORDIC_DFU_PACKET.getUuid(), PROPERTY_WRITE_NO_RESPONSE, null);
		} else {
			dfuControlPoint = dfuPacket = null;
		}
		showRevision();
	}

	/** An image of the version: its text, 0, then the given number of bytes in all. */
	public static byte[] image(String version, int length) {
		byte[] image = new byte[length];
		new Random(version.hashCode()).nextBytes(image);
		byte[] text = version.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, image, 0, text.length);
		image[text.length] = 0;
		return image;
	}

	/** The image on side A (0) or B (1). */
	public byte[] getImage(int side) {
		return flash[side];
	}

	public String getRevision() {
		return new String(getCharacteristic(REVISION).getValue(), StandardCharsets.US_ASCII);
	}

	@Override
	protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
		if (characteristic == dfuControlPoint && bootloader) {
			dfuCommand(v);
		} else if (characteristic == dfuPacket && bootloader && received != null) {
			dfuData(v);
		} else if (characteristic.getUuid().equals(uuid(CONTROL_POINT)) && !bootloader && FCP_OpCode.fromCode(v[0]) != null) {
			FCP_OpCode op = FCP_OpCode.fromCode(v[0]);
			byte[] data = command(op, v);
			if (data != null) {
				byte[] answer = new byte[data.length + 1];
				answer[0] = op.getCode();
				System.arraycopy(data, 0, answer, 1, data.length);
				notify(CONTROL_POINT, answer);
			}
			if (debug) {
				notify(DEBUG, (op + " " + (data != null && data[0] == OK ? "ok" : "-")).getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	/** Obeys a command of the firmware control point; returns the status and data to answer, or null. */
	private byte[] command(FCP_OpCode op, byte[] v) {
		boolean ok = true;
		switch (op) {
		case READ_DEVICE_INFO:
			ok = v.length == 3 && v[1] == (byte) 0xEE && v[2] == (byte) 0xFC;
			return new byte[] { ok ? OK : FAILED, (byte) productId, (byte) (productId >> 8), 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, (byte) platform };
		case ENABLE_DEBUG:
		case DISABLE_DEBUG:
			debug = op == FCP_OpCode.ENABLE_DEBUG;
			break;
		case INIT_DATA_TRANSFER:
			// Only the side not running can be written.
			target = 1 - side;
			ok = platform != 3 && uint32(v, 1) == (target == 0 ? A_BASE : B_BASE);
			received = ok ? new ByteArrayOutputStream() : null;
			blocksOk = true;
			// It takes encrypted images, and its command version is 1.
			return new byte[] { ok ? OK : FAILED, 1, 1 };
		case DATA_BLOCK_START:
			blockOffset = (int) uint32(v, 1);
			blockLength = (v[5] & 0xFF) | (v[6] & 0xFF) << 8;
			ok = received != null && blockOffset == received.size();
			break;
		case DATA_PACKET:
			ok = received != null && received.size() + v.length - 1 <= blockOffset + blockLength;
			if (ok) {
				received.write(v, 1, v.length - 1);
			}
			break;
		case DATA_BLOCK_END:
			ok = received != null && received.size() == blockOffset + blockLength
					&& crc(Arrays.copyOfRange(received.toByteArray(), blockOffset, received.size())) == uint32(v, 1);
			blocksOk &= ok;
			break;
		case END_TRANSFER:
			byte[] image = received != null ? received.toByteArray() : new byte[0];
			ok = received != null && blocksOk && image.length == uint32(v, 1) && crc(image) == uint32(v, 5);
			taken = ok ? image : null;
			received = null;
			break;
		case REBOOT:
			if (platform == 3 && v.length > 1 && v[1] == 1) {
				bootloader = true;
			} else if (taken != null) {
				flash[target] = taken;
				side = target;
			}
			taken = null;
			restart();
			return null;
		}
		return new byte[] { ok ? OK : FAILED };
	}

	private void dfuCommand(byte[] v) {
		switch (v[0]) {
		case 0x01: // START length, CRC-32
			dfuLength = uint32(v, 1);
			dfuCrc = uint32(v, 5);
			taken = null;
			dfuNotify(0x10, 0x01, OK);
			break;
		case 0x03: // RECEIVE receipt interval
			receiptInterval = v[1];
			packets = 0;
			received = new ByteArrayOutputStream();
			break;
		case 0x05: // ACTIVATE
			if (taken != null) {
				flash[0] = taken;
				bootloader = false;
				restart();
			}
			break;
		default:
			dfuNotify(0x10, v[0], FAILED);
		}
	}

	private void dfuData(byte[] v) {
		received.write(v, 0, v.length);
		int size = received.size();
		if (size >= dfuLength) {
			boolean ok = size == dfuLength && crc(received.toByteArray()) == dfuCrc;
			taken = ok ? received.toByteArray() : null;
			received = null;
			dfuNotify(0x10, 0x03, ok ? OK : FAILED);
		} else if (++packets % receiptInterval == 0) {
			dfuNotify(0x11, size, size >> 8, size >> 16, size >> 24);
		}
	}

	/** Restarts: the link drops, and the revision becomes that of the image run. */
	private void restart() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showRevision();
				BluetoothGatt gatt = getGatt();
				shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	private void showRevision() {
		byte[] image = flash[side];
		int end = 0;
		while (image[end] != 0) {
			end++;
		}
		String version = new String(image, 0, end, StandardCharsets.US_ASCII);
		getCharacteristic(REVISION).setValue(platform == 3 ? version : version + (side == 0 ? "A" : "B"));
	}

	/** Notifies the DFU control point, which has no 16-bit code. */
	private void dfuNotify(int... bytes) {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		notify(dfuControlPoint, value);
	}

	private static long uint32(byte[] v, int offset) {
		return (v[offset] & 0xFFL) | (v[offset + 1] & 0xFFL) << 8 | (v[offset + 2] & 0xFFL) << 16 | (v[offset + 3] & 0xFFL) << 24;
	}

	private static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}
}
