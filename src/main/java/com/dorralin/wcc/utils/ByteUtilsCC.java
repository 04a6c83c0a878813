/*
 * Decodes fixed offsets of a byte block into named floats, each made by getFloat from four bytes,
 * least significant first. The two layouts differ only in their offsets and produce the same five
 * keys.
 */
package com.dorralin.wcc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the camera's parameter blocks into the keys the settings page uses. Floats are
 * little-endian, as ByteUtil.putFloat packs them.
 */
public class ByteUtilsCC {

    /** S0's 128-byte block: reflect 4, ambient 8, humidity 12, emissivity 16, distance 20. */
    public static Map<String, Float> byte2Float(byte[] bytes) {
        // Needs at least 24 bytes; a shorter array throws ArrayIndexOutOfBoundsException. Bytes 0
        // to 3 are not read.
        Map<String, Float> map = new HashMap<>();
        map.put("setting_reflect", getFloat(bytes, 4));
        map.put("setting_environment", getFloat(bytes, 8));
        map.put("setting_humidity", getFloat(bytes, 12));
        map.put("setting_emittance", getFloat(bytes, 16));
        map.put("setting_distance", getFloat(bytes, 20));
        return map;
    }

    /** TinyC's 20-byte block: emissivity 0, reflect 4, ambient 8, humidity 12, distance 16. */
    public static Map<String, Float> tinyCByte2HashMap(byte[] bytes) {
        // Needs at least 20 bytes, or getFloat throws ArrayIndexOutOfBoundsException.
        Map<String, Float> map = new HashMap<>();
        map.put("setting_emittance", getFloat(bytes, 0));
        map.put("setting_reflect", getFloat(bytes, 4));
        map.put("setting_environment", getFloat(bytes, 8));
        map.put("setting_humidity", getFloat(bytes, 12));
        map.put("setting_distance", getFloat(bytes, 16));
        return map;
    }

    /** The little-endian float at bytes[index .. index + 3]. */
    public static float getFloat(byte[] bytes, int index) {
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            // The mask stops sign extension; without it, byte 0x80 would become -128 and set every
            // higher bit. For example, 00 00 80 3F assembles to 0x3F800000, which is 1.0f.
            bits |= (bytes[index + i] & 0xFF) << (8 * i);
        }
        return Float.intBitsToFloat(bits);
    }
}
