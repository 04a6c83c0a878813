/*
 * Receives the path of a photo file once it has been written.
 */
package com.dorralin.wcc.cameracommon.callback;

/**
 * Called once a captured photo has been written.
 */
public interface PhotoCallback {
    void onPhoto(String filePath);
}
