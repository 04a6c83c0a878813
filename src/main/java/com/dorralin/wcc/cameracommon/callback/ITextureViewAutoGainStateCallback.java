package com.dorralin.wcc.cameracommon.callback;

/**
 * Auto gain: the preview view asks for a gain switch when the scene leaves the current range.
 */
public interface ITextureViewAutoGainStateCallback {
    /**
     * @param open gain mode to switch to: 0 high gain, 1 low gain
     */
    void onGainChange(int open);
}
