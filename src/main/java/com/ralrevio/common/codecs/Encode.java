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
}
