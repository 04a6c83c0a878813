/*
 * Converts °C readings to the unit at a given index and formats them for display, with indexes
 * matching tempUnit.
 */
package com.dorralin.wcc.constans;

import java.util.Locale;

/**
 * 全局常量
 */
public final class DYConstants {
    /** 温度单位，下标与 SharedPreferences 的 temp_unit 对应 */
    public static final String[] tempUnit = {"°C", "°F", "K"};

    /** °C in the unit of this index (0 °C, 1 °F, 2 K; any other index: °C). */
    public static float fromCelsius(float tempC, int unitIndex) {
        // Example: 20 °C gives 68 at index 1 and 293.15 at index 2.
        switch (unitIndex) {
            case 1:
                return tempC * 1.8f + 32;
            case 2:
                return tempC + 273.15f;
            default:
                return tempC;
        }
    }

    /** °C shown in the unit of this index with one decimal and its suffix, e.g. "97.9°F". */
    public static String formatTemp(float tempC, int unitIndex) {
        // An index outside the array falls back to 0, so 20 °C at index 5 gives "20.0°C";
        // Locale.US keeps the decimal separator a dot.
        int unit = unitIndex >= 0 && unitIndex < tempUnit.length ? unitIndex : 0;
        return String.format(Locale.US, "%.1f%s", fromCelsius(tempC, unit), tempUnit[unit]);
    }

    private DYConstants() {
    }
}
