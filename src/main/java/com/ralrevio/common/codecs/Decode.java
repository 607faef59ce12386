package com.ralrevio.common.codecs;

import java.math.BigInteger;

/**
 * A static class used to decode some raw byte[] data.<br>
 * <br>
 * These methods do NOT check the validity of the parameters.<br>
 * The requirement is to check that data.length is large enough before calling any of these methods.<br>
 */
public class Decode {

    /**
     * All multi-byte methods are little-endian: data0 is always the least significant byte.
     */
    public static int sint8(byte data0) {
        // BigInteger sign-extends a single byte, so 0xFF gives -1.
        return new BigInteger(new byte[]{data0}).intValue();
    }

    public static int uint8(byte data0) {
        return data0 & 0xff;
    }

    public static int uint16(byte data0, byte data1) {
        // (0x34, 0x12) gives 0x1234, which is 4660.
        return uint8(data0) | (uint8(data1) << 8);
    }

    public static int sint16(byte data0, byte data1) {
        // BigInteger reads big-endian two's complement, hence the reversed order; (0xFF, 0xFF)
        // gives -1.
        return new BigInteger(new byte[]{data1, data0}).intValue();
    }

    public static int uint24(byte data0, byte data1, byte data2) {
        return uint8(data0) | (uint8(data1) << 8) | (uint8(data2) << 16);
    }

    public static int sint24(byte data0, byte data1, byte data2) {
        return new BigInteger(new byte[]{data2, data1, data0}).intValue();
    }

    public static long uint32(byte data0, byte data1, byte data2, byte data3) {
        // Returns long because values up to 0xFFFFFFFF do not fit an int; the casts before
        // shifting keep data3 << 24 from turning negative.
        return uint8(data0) | ((long) uint8(data1) << 8) | ((long) uint8(data2) << 16) | ((long) uint8(data3) << 24);
    }

    public static long sint32(byte data0, byte data1, byte data2, byte data3) {
        return new BigInteger(new byte[]{data3, data2, data1, data0}).longValue();
    }
}
