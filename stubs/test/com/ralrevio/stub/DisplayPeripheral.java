package com.ralrevio.stub;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet.DTCP_OpCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a display device (a bike computer display) on Bluetooth LE, played through
 * BlePeripheral: vendor service 0xEE01 with a display control point (0xE006) and a data transfer
 * control point (0xE007), both written to and indicating. It keeps one display configuration,
 * tells by its MD5 hash whether it already holds the one offered, takes a new one in data packets
 * checked by their sequence numbers, the hash sent ahead of the data and the CRC-16 sent at the
 * end, and shows the element updates written to it. It keeps its settings, answers each command
 * with its current value, and reports its page and the buttons held down whenever they change.
 */
public class DisplayPeripheral extends BlePeripheral {

	public static final int CONTROL_POINT = 0xE006;
	public static final int TRANSFER = 0xE007;
	private static final int HASH_LENGTH = 16;
	private static final byte SUCCESS = 1, FAILURE = 2;


	/** The configuration held, null when none. */
	private byte[] config;
	private int hashChecked;
	/** The hash and configuration being received, null when no transfer runs. */
	private ByteArrayOutputStream received;
	private int expected, sequence, dataPackets;
	/** What the elements show, by "page/key property" (e.g. "0/2 value"). */
	private final Map<String, String> shown = new HashMap<String, String>();

	/** The display's state and settings. */
	public int pageIndex, buttons, backlightPercent = 100, autoPageScrollDelay;
	public boolean colorInverted, sleepOnDisconnect;
	/** Year (little-endian), month, day, hour, minute, second. */
	public byte[] date = { (byte) 0xD0, 0x07, 1, 1, 0, 0, 0 };
	/** Date format, time format, first day of the week, watch face. */
	public byte[] displayOptions = { 0, 0, 0, 0 };

	public DisplayPeripheral(String address, String name) {
		super(address, name);
		BluetoothGattService service = addService(0xEE01);
		addCharacteristic(service, CONTROL_POINT, PROPERTY_WRITE | PROPERTY_INDICATE, null);
		addCharacteristic(service, TRANSFER, PROPERTY_WRITE | PROPERTY_INDICATE, null);
	}

	public byte[] getConfig() {
		return config;
	}

	/** DATA_PACKETs received since the display was made. */
	public int getDataPacketCount() {
		return dataPackets;
	}

	/** What an element shows: property "value", "frame" or "hidden"; null if never updated. */
	public String getShown(int page, int key, String property) {
		return shown.get(page + "/" + key + " " + property);
	}

	/** The user presses (or releases) a button. */
	public void setButton(DisplayButtonPosition pos, boolean pressed) {
		buttons = pressed ? buttons | pos.getMask() : buttons & ~pos.getMask();
		reportState();
	}

	/** The user turns to a page. */
	public void showPage(int page) {
		pageIndex = page;
		reportState();
	}

	@Override
	protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
		int code = Integer.parseInt(characteristic.getUuid().toString().substring(4, 8), 16);
		if (code == CONTROL_POINT && DCP_OpCode.fromCode(value[0]) != null) {
			command(DCP_OpCode.fromCode(value[0]), value);
		} else if (code == TRANSFER && DTCP_OpCode.fromCode(value[0]) != null) {
			transfer(DTCP_OpCode.fromCode(value[0]), value);
		}
	}

	private void command(DCP_OpCode op, byte[] v) {
		byte status = SUCCESS;
		byte[] current;
		switch (op) {
		case GET_CONFIG_VERSIONS:
			current = new byte[] { 1, 2, 3 };
			break;
		case SET_PAGE_TIMEOUT:
			final int previous = pageIndex;
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPage(previous);
				}
			}, 1000L * ((v[2] & 0xFF) | (v[3] & 0xFF) << 8));
			// fall through
		case SET_PAGE:
			pageIndex = v[1] & 0xFF;
			// fall through
		case GET_PAGE:
			current = new byte[] { (byte) pageIndex };
			break;
		case SET_BACKLIGHT:
			if ((v[1] & 0xFF) <= 100) {
				backlightPercent = v[1];
			} else {
				status = FAILURE;
			}
			// fall through
		case GET_BACKLIGHT:
			current = new byte[] { (byte) backlightPercent };
			break;
		case SET_COLOR_INVERTED:
			colorInverted = v[1] != 0;
			// fall through
		case GET_COLOR_INVERTED:
			current = new byte[] { (byte) (colorInverted ? 1 : 0) };
			break;
		case SET_SLEEP_ON_DISCONNECT:
			sleepOnDisconnect = v[1] != 0;
			current = new byte[] { (byte) (sleepOnDisconnect ? 1 : 0) };
			break;
		case SET_AUTO_PAGE_SCROLL:
			autoPageScrollDelay = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
			current = new byte[0];
			break;
		case SET_DATE:
			date = Arrays.copyOfRange(v, 1, 8);
			// fall through
		case GET_DATE:
			current = date;
			break;
		case SET_DATE_DISPLAY_OPTIONS:
			displayOptions = Arrays.copyOfRange(v, 1, 5);
			// fall through
		case GET_DATE_DISPLAY_OPTIONS:
		default:
			current = displayOptions;
			break;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(op.getCode());
		answer.write(status);
		answer.write(current, 0, current.length);
		notify(CONTROL_POINT, answer.toByteArray());
	}

	private void transfer(DTCP_OpCode op, byte[] v) {
		boolean ok = true;
		switch (op) {
		case CONFIG_HASH:
			hashChecked = v[1] == 0 ? 0 : hashChecked;
			ok = config != null && Arrays.equals(Arrays.copyOfRange(md5(config), hashChecked, hashChecked + 16), Arrays.copyOfRange(v, 2, 18));
			hashChecked += 16;
			break;
		case INIT_DATA_TRANSFER:
			expected = HASH_LENGTH + ((v[2] & 0xFF) | (v[3] & 0xFF) << 8);
			received = new ByteArrayOutputStream();
			sequence = 0;
			break;
		case DATA_PACKET:
			dataPackets++;
			ok = received != null && v[1] == (byte) sequence++;
			if (ok) {
				received.write(v, 2, Math.min(v.length - 2, expected - received.size()));
			}
			break;
		case END_TRANSFER:
			byte[] all = received != null ? received.toByteArray() : new byte[0];
			byte[] data = Arrays.copyOfRange(all, Math.min(HASH_LENGTH, all.length), all.length);
			ok = all.length == expected && crc16(data) == ((v[1] & 0xFF) | (v[2] & 0xFF) << 8)
					&& Arrays.equals(md5(data), Arrays.copyOf(all, HASH_LENGTH));
			if (ok) {
				config = data;
				shown.clear();
			}
			received = null;
			break;
		case ELEMENTS_UPDATE:
			show(v[1] & 0xFF, v[2] & 0xFF, v);
			return;
		case CONFIG_DELETE:
			config = null;
			shown.clear();
			return;
		default:
			return;
		}
		notify(TRANSFER, new byte[] { op.getCode(), ok ? SUCCESS : FAILURE });
	}

	/** Items: key, property type (DisplayUpdateItem.Type codes), the property's bytes. */
	private void show(int page, int count, byte[] v) {
		int i = 3;
		for (int n = 0; n < count; n++) {
			String element = page + "/" + (v[i++] & 0xFF) + " ";
			int type = v[i++];
			if (type == 0) { // VALUE: length, UTF-8 text
				int length = v[i++] & 0xFF;
				shown.put(element + "value", new String(v, i, length, StandardCharsets.UTF_8));
				i += length;
			} else if (type == 10) { // VALUE_UINT8
				shown.put(element + "value", String.valueOf(v[i++] & 0xFF));
			} else if (type == 11) { // VALUE_DECIMAL8
				shown.put(element + "value", v[i++] + "." + v[i++]);
			} else if (type == 1) { // FRAME: x, y, width, height
				shown.put(element + "frame", (v[i++] & 0xFF) + "," + (v[i++] & 0xFF) + "," + (v[i++] & 0xFF) + "," + (v[i++] & 0xFF));
			} else if (type == 9) { // HIDDEN
				shown.put(element + "hidden", String.valueOf(v[i++] != 0));
			} else {
				return;
			}
		}
	}

	private void reportState() {
		notify(CONTROL_POINT, new byte[] { DCP_OpCode.DISPLAY_STATE.getCode(), (byte) pageIndex, (byte) buttons });
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** CRC-16/CCITT-FALSE. */
	private static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
