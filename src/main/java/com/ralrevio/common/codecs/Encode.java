package com.ralrevio.common.codecs;

/**
 * A static class used to encode values into raw byte[] data, the counterpart of Decode.<br>
 * <br>
 * Multi-byte methods are little-endian: the least significant byte comes first.
 */
public class Encode {

    /**
     * Keeps the low 16 bits: 300 gives {0x2C, 0x01}.
     */
    public static byte[] uint16_LE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Keeps the low 32 bits: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] uint32_LE(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
