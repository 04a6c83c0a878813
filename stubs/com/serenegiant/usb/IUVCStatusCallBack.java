/*
 * Small working replacement of the camera maker's modified UVC library (served by no registry):
 * the camera's status call-back (carries the user SN).
 */
package com.serenegiant.usb;

public interface IUVCStatusCallBack {
    void onUVCCurrentStatus(int command, int parameter, boolean isC, char[] userSN);
}
