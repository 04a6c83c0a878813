/*
 * Small working replacement of the camera maker's modified UVC library (served by no registry):
 * the device types the app tells apart by USB vendor / product id.
 */
package com.serenegiant.usb;

public enum DYDeviceType {
    NONE,
    S0_256,
    TINY1C_256,
    VISIBLE_CAMERA_FORMAT_1,
    VISIBLE_CAMERA_FORMAT_2;

    /** Type by vendor / product id, as the app maps them. */
    public static DYDeviceType fromIds(int vid, int pid) {
        if (vid == 5396 && pid == 1) return S0_256;
        if (vid == 3034 && (pid == 22592 || pid == 22576)) return TINY1C_256;
        if (vid == 12762 && pid == 22598) return VISIBLE_CAMERA_FORMAT_1;
        if (vid == 1409 && pid == 2816) return VISIBLE_CAMERA_FORMAT_2;
        return NONE;
    }

    public boolean isVisible() {
        return this == VISIBLE_CAMERA_FORMAT_1 || this == VISIBLE_CAMERA_FORMAT_2;
    }
}
