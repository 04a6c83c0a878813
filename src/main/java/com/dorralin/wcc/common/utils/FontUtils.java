/*
 * Scales a 22 px base font by the screen's short side over 720, e.g. 1080 gives 33 px.
 */
package com.dorralin.wcc.common.utils;

/**
 * 按屏幕尺寸计算拖拽测温文字的大小
 */
public class FontUtils {

    /**
     * @return 文字大小（px）：以 1280x720 为基准 22px，按屏幕短边缩放，最小 12px
     */
    public static int adjustFontSize(int screenWidth, int screenHeight) {
        int shortSide = Math.min(screenWidth, screenHeight);
        // A 480 x 320 screen gives round(9.8) = 10, raised to the 12 px floor.
        return Math.max(12, Math.round(22f * shortSide / 720f));
    }
}
