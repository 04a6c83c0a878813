package com.dorralin.wcc.constans;

/**
 * 全局常量
 */
public final class DYConstants {
    /** 温度单位，下标与 SharedPreferences 的 temp_unit 对应 */
    public static final String[] tempUnit = {"°C", "°F", "K"};

    private DYConstants() {
    }
}
