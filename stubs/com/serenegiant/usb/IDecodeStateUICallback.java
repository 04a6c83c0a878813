/*
 * Small working replacement of the camera maker's modified UVC library (served by no registry):
 * the camera's decode-state call-back.
 */
package com.serenegiant.usb;

public interface IDecodeStateUICallback {
    /** true once the camera's frames decode. */
    void onDecodeStateUICallback(boolean isconnect);

    void onYUVtoJava(byte[] data);
}
