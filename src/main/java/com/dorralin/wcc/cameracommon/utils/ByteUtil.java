/*
 * Writes a float's IEEE 754 bits into a byte array at an offset, lowest byte first.
 */
package com.dorralin.wcc.cameracommon.utils;

/**
 * Byte packing for the camera's parameter memory. Floats are little-endian (lowest byte first),
 * the same order ByteUtilsCC and the camera read them in.
 */
public class ByteUtil {

    /** Packs x into bytes[index .. index + 3]. */
    public static void putFloat(byte[] bytes, float x, int index) {
        // Byte i gets bits >> 8 * i, so 1.0f (0x3F800000) becomes 00 00 80 3F; index + 3 must lie
        // inside bytes.
        int bits = Float.floatToIntBits(x);
        for (int i = 0; i < 4; i++) {
            bytes[index + i] = (byte) (bits >> (8 * i));
        }
    }
}
