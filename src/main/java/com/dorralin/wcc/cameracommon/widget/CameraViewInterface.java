/*
 * Defines what the camera handler needs from the preview. The view hands out a SurfaceTexture and
 * reports its lifecycle through Callback. It receives each rendered frame with its temperatures,
 * renders the preview for photos, and is told where a photo was saved.
 */
package com.dorralin.wcc.cameracommon.widget;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * The preview view as the camera handler sees it.
 */
public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);

    SurfaceTexture getSurfaceTexture();

    /** One rendered frame and its temperatures (°C, row-major, width x height); main thread. */
    void onFrame(Bitmap image, float[] temps, int width, int height);

    /** The preview as shown, as a software bitmap of width x height. */
    Bitmap captureBitmap(int width, int height);

    /** A captured photo was written to path. */
    void onPhotoSaved(String path);
}
