package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * The images of a firmware file (.wffirmware) for one side of the flash. The file is text:
 *
 * <pre>
 * WFFIRMWARE
 * # a comment
 * A PLAIN 00012000 600 1c291ca3
 * 0a1b2c... (the image in hex, any number of digits a line)
 * B PLAIN 00042000 600 5e0fa6b1
 * ...
 * </pre>
 *
 * The first line is the magic word. Each image starts with a line of its side (A or B), PLAIN or
 * ENCRYPTED, the flash address it is written to (hex), its length in bytes and its CRC-32 (hex);
 * the lines after it, up to the next image, hold its bytes. A file may hold a plain and an
 * encrypted image for each side; a third-generation device (one bank) takes side A's plain image.
 */
public class WBFirmwarePackage {

	private static final Logger logger = new Logger(WBFirmwarePackage.class);
	private static final String MAGIC = "WFFIRMWARE";

	private WBFirmware firmwarePlain;
	private WBFirmware firmwareEncrypted;

	/**
	 * The images of the side (A or B) from the file; null when the file can't be read or parsed, or
	 * an image's length or CRC doesn't match its bytes.
	 */
	public static WBFirmwarePackage fromFile(File file, boolean aSide) {
		WBFirmwarePackage firmwarePackage = new WBFirmwarePackage();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("US-ASCII")));
			if (!MAGIC.equals(reader.readLine())) {
				logger.e("fromFile not a firmware file", file);
				return null;
			}
			String[] header = null;
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			String line;
			do {
				line = reader.readLine();
				if (line != null && (line.trim().isEmpty() || line.startsWith("#"))) {
					continue;
				}
				if (line == null || line.startsWith("A ") || line.startsWith("B ")) {
					if (header != null && !firmwarePackage.add(header, image.toByteArray(), aSide)) {
						return null;
					}
					header = line != null ? line.trim().split("\\s+") : null;
					image.reset();
				} else if (header == null) {
					return null;
				} else {
					String hex = line.replaceAll("\\s", "");
					for (int i = 0; i < hex.length(); i += 2) {
						image.write(Integer.parseInt(hex.substring(i, i + 2), 16));
					}
				}
			} while (line != null);
			return firmwarePackage;
		} catch (IOException e) {
			logger.e("fromFile", file, e);
			return null;
		} catch (RuntimeException e) {
			// Bad hex, an odd digit count, or a header with missing fields.
			logger.e("fromFile", file, e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.e("fromFile close", e);
				}
			}
		}
	}

	/**
	 * The image that the device decrypts itself, or null.
	 */
	public WBFirmware getFirmwareEncrypted() {
		return firmwareEncrypted;
	}

	public WBFirmware getFirmwarePlain() {
		return firmwarePlain;
	}

	private boolean add(String[] header, byte[] data, boolean aSide) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		if (header.length != 5 || !(header[1].equals("PLAIN") || header[1].equals("ENCRYPTED"))
				|| Integer.parseInt(header[3]) != data.length || Long.parseLong(header[4], 16) != crc.getValue()) {
			logger.e("fromFile image does not match its header", header[0], header.length > 1 ? header[1] : null);
			return false;
		}
		if (header[0].equals(aSide ? "A" : "B")) {
			WBFirmware firmware = new WBFirmware(data, Long.parseLong(header[2], 16), header[1].equals("ENCRYPTED"));
			if (firmware.getEncryptedByte() != 0) {
				firmwareEncrypted = firmware;
			} else {
				firmwarePlain = firmware;
			}
		}
		return true;
	}
}
