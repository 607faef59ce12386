package com.ralrevio.connector.util;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.util.btle.BTLEScanRecord;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Scan records to sensor types (discovery), and the byte, bit and timestamp helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectorUtilTest {

    @Test
    public void scanRecordGivesSensorType() {
        // flags, complete 16-bit service list {0x180D}, then the zero padding of a scan record
        assertEquals(SensorType.HEARTRATE, sensorType(0x02, 0x01, 0x06, 0x03, 0x03, 0x0D, 0x18));
        // a 128-bit service whose 16-bit code 0x1818 sits at bytes 12 and 13
        assertEquals(SensorType.BIKE_POWER, sensorType(0x11, 0x07,
                0xFB, 0x34, 0x9B, 0x5F, 0x80, 0x00, 0x00, 0x80, 0x00, 0x10, 0x00, 0x00, 0x18, 0x18, 0x00, 0x00));
        // heart rate wins over cycling power when both are advertised
        assertEquals(SensorType.HEARTRATE, sensorType(0x03, 0x02, 0x18, 0x18, 0x03, 0x03, 0x0D, 0x18));
        assertEquals(SensorType.NONE, sensorType(0x03, 0x03, 0x34, 0x12));
    }

    @Test
    public void byteAndBitHelpers() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{0x00, 0x34, 0x12});
        assertEquals(0x1234, WFUtility.getCharacteristicShort(c, 1));
        assertEquals(0, WFUtility.getCharacteristicShort(c, 2));

        assertEquals(0xFFFFFFFFL, WFUtility.ULONG(-1));

        byte[] bits = {(byte) 0xB4, 0x01};
        assertEquals(0x01B4, WFUtility.getBitValue(bits, 16, 0));
        assertEquals(0xD, WFUtility.getBitValue(bits, 4, 2));
        assertEquals(0x1B, WFUtility.getBitValue(bits, 8, 4));
    }

    @Test
    public void timestampCountsTicksAcrossRollover() {
        WFTimestamp ts = new WFTimestamp(5000, 1024);
        ts.updateTimestampMurraySpecialEdition(100);
        ts.updateTimestampMurraySpecialEdition(100 + 1024);
        assertEquals(1000, ts.timeSinceFirst());

        // the 16-bit counter wraps: 65530 -> 4 is 10 ticks, 9 ms at 1024 Hz
        WFTimestamp wrap = new WFTimestamp(5000, 1024);
        wrap.updateTimestamp(65530);
        long start = wrap.getDataTime();
        wrap.updateTimestamp(4);
        assertEquals(9, wrap.getDataTime() - start);
    }

    private static SensorType sensorType(int... data) {
        byte[] record = new byte[62];
        for (int i = 0; i < data.length; i++) {
            record[i] = (byte) data[i];
        }
        return BTLEScanRecord.getSensorTypeFromScanRecord(record);
    }
}
