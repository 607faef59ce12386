/*
 * Static helpers for 16-bit Bluetooth UUID prefixes, hex formatting and parsing, bit extraction,
 * unsigned widening of signed integers, unit conversions, calorie estimates and blocking HTTP
 * downloads. The UUID helpers all work on characters 4 to 7 of the canonical lowercase UUID
 * string, and getCharacteristicFromServiceByPrefix chains getUuidPrefixString with
 * isUUIDPrefixMatch. Apart from constants, the logger is the only shared state.
 */
package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class WFUtility {

	private static final Logger logger = new Logger(WFUtility.class);

	// Unit conversion factors
	public static final double FEET_PER_METER = 3.2808399;
	public static final float KILOGRAMS_PER_POUND = 0.453592f;
	public static final double METERS_PER_MILE = 1609.344;
	public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;
	public static final double MILES_PER_KILOMETER = 0.621371192;
	public static final float POUNDS_PER_KILOGRAM = 2.20462f;

	/**
	 * Accepts only digits and lowercase a to f, so 'c' gives 12; uppercase letters and any other
	 * character log a debug message and return 0.
	 */
	public static int toInt(char forCh) {
		if (forCh >= '0' && forCh <= '9') {
			return forCh - '0';
		} else if (forCh >= 'a' && forCh <= 'f') {
			return forCh - 'a' + 10;
		} else {
			logger.d("char to int logic is WRONG");
			return 0;
		}
	}

	/**
	 * Parses the four hex characters after the leading "0000":
	 * "0000180d-0000-1000-8000-00805f9b34fb" gives 0x180d = 6157. Non-hex text throws
	 * NumberFormatException.
	 */
	public static int getUuidPrefix(String forUuid) {
		return Integer.parseInt(forUuid.substring(4, 8), 16);
	}

	public static int getUuidPrefix(UUID forUuid) {
		return getUuidPrefix(forUuid.toString());
	}

	public static String getUuidPrefixString(String forUuid) {
		return forUuid.substring(4, 8);
	}

	public static String getUuidPrefixString(UUID forUuid) {
		return getUuidPrefixString(forUuid.toString());
	}

	public static UUID uuidFromPrefix(int uuidPrefix) {
		return UUID.fromString(toUuid128StringFormat(uuidPrefix));
	}

	public static UUID uuidFromPrefix(String hexUuidPrefix) {
		return UUID.fromString(toUuid128StringFormat(Integer.parseInt(hexUuidPrefix, 16)));
	}

	/**
	 * Prepends "0000" and appends the tail of the Bluetooth base UUID, so 0x180d gives
	 * "0000180d-0000-1000-8000-00805f9b34fb".
	 */
	public static String toUuid128StringFormat(int uuidHex) {
		String bleUuidBase = "0000-1000-8000-00805f9b34fb";
		String prefix = Integer.toHexString(uuidHex);
		return "0000" + prefix + "-" + bleUuidBase;
	}

	public static String toUuid16StringFormat(int uuidHex) {
		return Integer.toHexString(uuidHex);
	}

	/**
	 * Bytes are separated by one space and each group of eight by two, so nine bytes 00 to 08 give
	 * "00 01 02 03 04 05 06 07  08"; null gives an empty string.
	 */
	public static String getHexString(byte[] rawBytes) {
		if (rawBytes == null)
			return "";

		StringBuffer byteValue = new StringBuffer();
		for (int i = 0; i < rawBytes.length; i++) {
			if (i > 0) {
				byteValue.append(" ");
				if (i % 8 == 0) {
					byteValue.append(" ");
				}
			}
			byteValue.append(String.format("%02X", rawBytes[i] & 0xFF));
		}
		return byteValue.toString();
	}

	/**
	 * Bits count upward from the least significant bit of byteArray[0], so bitOffset 10 is bit 2
	 * of byteArray[1]. endOffset is the number of bytes the field spans, not an index. For
	 * example, {0xB4} with bitsLength 4 and bitOffset 2 reads one byte, keeps 0xB4, shifts it
	 * right by 2 to 0x2D and masks it to 0xD = 13.
	 */
	public static long getBitValue(byte[] byteArray, int bitsLength, int bitOffset) {

		int startOffset = bitOffset / 8;
		int endOffset = ((bitOffset % 8) + bitsLength + 7) / 8;
		int valueCoord = startOffset * 8;

		long retVal = 0;

		for (int i = startOffset; i < (startOffset + endOffset); i++) {
			byte tmp = byteArray[i];
			for (int bitPos = 1; bitPos < 0x0100; bitPos <<= 1) {
				if (valueCoord >= bitOffset) {
					retVal += (long) (tmp & bitPos) << (8 * (i - startOffset));
				}
				valueCoord++;
			}

		}

		return (retVal >>> (bitOffset % 8)) & ((1L << bitsLength) - 1);
	}

	/**
	 * Returns the first characteristic whose prefix matches uuidPrefix's unpadded hex, ignoring
	 * case, or null when none does.
	 */
	public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(BluetoothGattService service,
			int uuidPrefix) {
		BluetoothGattCharacteristic result = null;
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			String prefix = getUuidPrefixString(characteristic.getUuid().toString());
			if (isUUIDPrefixMatch(prefix, uuidPrefix)) {
				result = characteristic;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the bytes as text made of hex digit pairs in the platform default charset, so the
	 * bytes of "0aff" give {10, 255}. It expects an even number of lowercase hex characters; any
	 * other letter parses as 0.
	 */
	public static short[] byteToShortArray(byte[] byteArray) {
		short[] data = null;
		String dataStr = new String(byteArray);
		char[] chars = dataStr.toCharArray();

		data = new short[chars.length / 2];
		int index = 0;
		for (int i = 0; i < chars.length; i += 2) {
			data[index] = (short) (hexCharToInt(chars[i]) * 16 + hexCharToInt(chars[i + 1]));
			index++;
		}
		return data;

	}

	private static int hexCharToInt(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		logger.d("char to int logic is WRONG");
		return 0;
	}

	public static int getCharacteristicShort(BluetoothGattCharacteristic characteristic, int offset) {
		return getCharacteristicShort(characteristic, offset, 0);
	}

	/**
	 * Reads an unsigned little-endian 16-bit value at offset + dataTypeOffset only if both bytes
	 * exist. With 4 bytes, position 2 reads bytes 2 and 3, while position 3 fails the length test
	 * and returns 0.
	 */
	public static int getCharacteristicShort(BluetoothGattCharacteristic characteristic, int offset,
			int dataTypeOffset) {
		// check data length before reading
		if (characteristic.getValue().length > (offset + dataTypeOffset + 1))
			return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + dataTypeOffset);
		return 0;
	}

	public static boolean isUUIDPrefixMatch(String prefix, int testPrefix) {
		return prefix.equalsIgnoreCase(Integer.toHexString(testPrefix));
	}

	/**
	 * The file is created or truncated before the status is checked, so a non-200 reply leaves it
	 * empty yet the method still returns true; it returns false only when an exception is thrown.
	 */
	public static boolean downloadSync(String url, String filename) {
		logger.d("download", url, filename);
		try {
			HttpGet request = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();
			
			FileOutputStream fos = new FileOutputStream(filename);
			
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				entity.writeTo(fos);
			}

			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the body whatever the status code, with every line ending rewritten to "\n",
	 * including after the last line. It returns null if the request or the read throws.
	 */
	public static String downloadSync(String url) {
		HttpClient httpClient = new DefaultHttpClient();

		String text = "";

		// Execute HTTP Get Request
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			text = sb.toString();
		} catch (Exception e) {
			logger.e("Error getting HTTP response (" + url + "):" + e);
			return null;
		}
		return text;
	}
	
	/**
	 * ORs the bytes where both arrays have data and copies the rest of the longer one: {0x01,
	 * 0x02} with {0x10} gives {0x11, 0x02}, and {0x01} with {0x10, 0x20} gives {0x11, 0x20}.
	 */
	public static byte[] mergeByteArray(byte[] arr1, byte[] arr2) {
		byte[] mergedArr = new byte[Math.max(arr1.length, arr2.length)];
		for (int i = 0; i < arr1.length; i++) {
			mergedArr[i] = arr1[i];
			if (i + 1 <= arr2.length) {
				mergedArr[i] |= arr2[i];
			}
		}
		// copy the part of the longer second array that the first one doesn't cover
		for (int i = arr1.length; i < arr2.length; i++) {
			mergedArr[i] = arr2[i];
		}
		return mergedArr;
	}
	
	/**
	 * Writes lowercase pairs with no separators, so {0x0A, (byte) 0xFF} gives "0aff", the text
	 * form that byteToShortArray parses.
	 */
	public static String byteArrayToHexString(byte[] b) {
	    StringBuilder text = new StringBuilder();
	    for (byte i : b) {
	        text.append(String.format("%02x", 0xFF & i));
	    }
	    return text.toString();
	}				

	/**
	 * Combines little-endian bytes, so (0x34, 0x12) gives 0x1234. A high byte of 0x80 or more
	 * yields a negative short, which USHORT(short) widens back: (0x00, 0x80) gives -32768, then
	 * 32768.
	 */
	public static short MAKE_USHORT(byte leastSignificantByte, byte mostSignificantByte) {
		short aShort = (short) ((mostSignificantByte << 8) & 0x0000FF00);
		aShort |= leastSignificantByte & 0x000000FF;
		return aShort;
	}

	// Convert a byte into an unsigned int
	public static int UBYTE(byte value) {
		return value & 0xFF;
	}

	public static short UCHAR(byte num) {
		return (short) (num & 0xFF);
	}

	public static short UCHAR(short num) {
		return (short) (num & 0xFF);
	}

	public static int UINT(byte value) {
		return value & 0xFF;
	}

	public static long ULONG(byte value) {
		return value & 0xFF;
	}

	public static long ULONG(int value) {
		return value & 0xFFFFFFFFL;
	}

	public static int USHORT(byte num) {
		return num & 0xFF;
	}

	public static int USHORT(int num) {
		return num & 0xFFFF;
	}

	public static int USHORT(short num) {
		return num & 0xFFFF;
	}

	public static byte USHORT_LSB(short num) {
		return (byte) (num & 0xFF);
	}

	/**
	 * The shift sign-extends, so the mask keeps just the high byte: 0x1234 gives 0x12, and
	 * USHORT_LSB gives 0x34.
	 */
	public static byte USHORT_MSB(short num) {
		return (byte) ((num >> 8) & 0xFF);
	}

	/**
	 * Multiplies time by average power and divides by 1000, so 3600 and 200 give 720.
	 */
	public static float getCaloriesCyclingFromPower(int elapsedTime, float averagePower) {
		return elapsedTime * averagePower / 1000;
	}

	/**
	 * Converts miles per hour to metres per second with 0.44704, and seconds to minutes. At 20 mph
	 * the rate is about 3.09 per minute, so 3600 seconds gives about 185.6.
	 */
	public static float getCaloriesCyclingFromSpeed(int elapsedTime, float averageSpeed) {
		float speed = averageSpeed * 0.44704f;
		float caloriesBurnedPerMinute = (3.509f * speed + 0.2581f * speed * speed * speed) / 69.78f;
		float time = elapsedTime / 60.0f;
		return caloriesBurnedPerMinute * time;
	}

	/**
	 * Multiplies the weight by 2.20462262 and truncates it to a short, converts speed from metres
	 * per second to miles per hour, and picks a band factor that is multiplied by minutes and
	 * pounds. For 70 and 3 m/s this gives 154, 6.71 mph and a factor of 0.079, so 1800 seconds
	 * gives about 365.
	 */
	public static double getCaloriesRunning(int elapsedTime, short userWeight, float averageSpeed) {
		short weightInLbs = (short) (userWeight * 2.20462262);
		float metValue = 0;
		float speedInMph = (float) (averageSpeed * 3600 / WFUtility.METERS_PER_MILE);

		// Walking
		if (speedInMph < 2) // 3.2 kph
		{
			metValue = 0.01f;
		} else if (speedInMph >= 2 && speedInMph < 4) // < 6.4 kph
		{
			metValue = 0.04f;
		}

		// Running
		else if (speedInMph >= 4 && speedInMph < 6) // < 9.7 kph
		{
			metValue = 0.079f;
		} else if (speedInMph >= 6 && speedInMph < 10) // <16 kph
		{
			metValue = 0.079f;
		} else if (speedInMph >= 10 && speedInMph < 12) // < 19 kph
		{
			metValue = 0.1f;
		} else if (speedInMph >= 12) // > 19 kph
		{
			metValue = 0.13f;
		}

		double timeInMinutes = (elapsedTime / 60.0);
		return metValue * timeInMinutes * weightInLbs;
	}

	public static float kilogramsToPounds(float kilograms) {
		return POUNDS_PER_KILOGRAM * kilograms;
	}

	public static double kilometersToMiles(double kilometers) {
		return kilometers * MILES_PER_KILOMETER;
	}

	public static double metersToFeet(double meters) {
		return meters * FEET_PER_METER;
	}

	public static double metersToMiles(double meters) {
		return meters * 0.0006213711922373339;
	}

	public static float poundsToKilograms(float pounds) {
		return pounds * KILOGRAMS_PER_POUND;
	}

	public static String printBoolean(boolean value) {
		return value ? "true" : "false";
	}

	/**
	 * A null input gives an empty array rather than null.
	 */
	public static String[] parcelUuidsToStringArray(ParcelUuid[] uuids) {

		if (uuids == null)
			return new String[0];

		String[] strings = new String[uuids.length];

		for (int i = 0; i < uuids.length; i++) {
			strings[i] = uuids[i].toString();
		}

		return strings;
	}


}
