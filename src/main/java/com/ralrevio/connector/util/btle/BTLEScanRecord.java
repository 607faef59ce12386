package com.ralrevio.connector.util.btle;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.util.BTLEService.Type;
import com.ralrevio.connector.util.Convert;

import java.util.Collection;
import java.util.HashSet;

/**
 * BTLE scan record parser.
 */
public class BTLEScanRecord
{
	/**
	 * Shared by both parse methods to report service UUIDs and service sets that don't map to a
	 * known type.
	 */
	private static final Logger	btleScanLogger	= new Logger(BTLEScanRecord.class);

	public enum AdvertisingDataType
	{
		FLAGS(0x01),
		INCOMPLETE_UUIDS_16(0x02),
		COMPLETE_UUIDS_16(0x03),
		INCOMPLETE_UUIDS_32(0x04),
		COMPLETE_UUIDS_32(0x05),
		INCOMPLETE_UUIDS_128(0x06),
		COMPLETE_UUIDS_128(0x07),
		SHORT_LOCAL_NAME(0x08),
		COMPLETE_LOCAL_NAME(0x09);

		private final byte							code;

		private final static SparseArray<AdvertisingDataType>	codeToType = new SparseArray<AdvertisingDataType>();
		static
		{
			for (AdvertisingDataType ad : values())
			{
				codeToType.put(ad.getCode(), ad);
			}
		}

		private AdvertisingDataType(int code)
		{
			// Every code here is below 0x80, so the byte narrowing keeps its value.
			this.code = (byte) code;
		}

		public int getCode()
		{
			return code;
		}

		public static AdvertisingDataType fromCode(int code)
		{
			return codeToType.get(code);
		}

	}

	/**
	 * Extract a unique set of advertised services.
	 * 
	 * @param scanRecord - full scan record
	 * @return collection of services advertised by the device
	 */
	public static Collection<Type> getServicesFromScanRecord(byte[] scanRecord)
	{
		Collection<Type> res = new HashSet<Type>();

		// Each chunk is a length byte, then that many bytes: the type byte followed by its data.
		for (int i = 0; i < scanRecord.length;)
		{
			// The byte is signed, so lengths of 128 to 255 read as negative and end parsing.
			int chunkLen = scanRecord[i];
			// A zero length ends the record, and a chunk reaching past the array is never read.
			// This also keeps every index below i + chunkLen in bounds.
			if (chunkLen <= 0 || chunkLen >= scanRecord.length - i)
				break;

			// Type codes above 0x7F read as negative and match no type, so the chunk is skipped.
			AdvertisingDataType adt = BTLEScanRecord.AdvertisingDataType.fromCode(scanRecord[i + 1]);
			int uuid = -1; // -1 means no usable service uuid in this chunk
			if (adt == null)
			{
				// ignore
			}
			else
			{
				switch (adt)
				{
				case FLAGS:
				case COMPLETE_LOCAL_NAME:
				case INCOMPLETE_UUIDS_32:
				case COMPLETE_UUIDS_32:
				case SHORT_LOCAL_NAME:
					// ignored
					break;
				case COMPLETE_UUIDS_16:
				case INCOMPLETE_UUIDS_16:
					// Only the first UUID in the list is read; this needs i + 3 inside the chunk.
					if (chunkLen >= 3)
					{
						uuid = Convert.decode2Bytes(scanRecord[i + 2], scanRecord[i + 3]);
					}
					break;
				case INCOMPLETE_UUIDS_128:
				case COMPLETE_UUIDS_128:
					// the 16 bit service code sits at bytes 12 and 13 of the 128 bit uuid
					if (chunkLen >= 15)
					{
						uuid = Convert.decode2Bytes(scanRecord[i + 14], scanRecord[i + 15]);
					}
					break;
				}

				if (uuid != -1)
				{
					Type service = Type.fromCode(uuid);
					if (service != null)
					{
						res.add(service);
					}
					else
					{
						btleScanLogger.e("getServicesFromScanRecord unrecognized service uuid", uuid);
					}
				}
			}

			// For example, the chunk {0x02, 0x01, x} at i = 0 moves i to 3.
			i += (1 + chunkLen); // skip length byte and len bytes
		}

		return res;
	}

	/**
	 * Derive the sensor type from the services advertised in a scan record.
	 * 
	 * @param scanRecord - full scan record
	 * @return the sensor type, or NONE if no known service is advertised
	 */
	public static SensorType getSensorTypeFromScanRecord(byte[] scanRecord)
	{
		Collection<Type> services = getServicesFromScanRecord(scanRecord);

		// These checks run in this order, so a device that also advertises power still reports
		// HEARTRATE.
		if (services.contains(Type.HEARTRATE))
		{
			return SensorType.HEARTRATE;
		}
		if (services.contains(Type.CYC_SPEED_CADENCE))
		{
			return SensorType.BIKE_SPEED_CADENCE;
		}
		if (services.contains(Type.CYC_POWER_METER))
		{
			return SensorType.BIKE_POWER;
		}
		if (services.contains(Type.DISPLAY))
		{
			return SensorType.DISPLAY;
		}

		StringBuilder sb = new StringBuilder();
		for (Type service : services)
		{
			sb.append(service).append(" ");
		}
		btleScanLogger.e("getSensorTypeFromScanRecord unusable service types", sb.toString());
		return SensorType.NONE;
	}
}
