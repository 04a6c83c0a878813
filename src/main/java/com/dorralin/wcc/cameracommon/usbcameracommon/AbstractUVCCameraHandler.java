/*
 * Drives a thermal and/or visible-light UVCCamera from a Handler bound to the given
 * HandlerThread's looper. Starting preview sets mPreviewing and posts MSG_FRAME. Its handler reads
 * frames, flips and aligns them, has the subclass render a bitmap, feeds any recording under
 * mRecordLock, and posts the result to the main thread, re-posting itself 100 ms later. close
 * stops recording and the loop before closing cameras, and release also quits the thread.
 * Callbacks, frame delivery and the one-time decode and status reports run on the main thread
 * through mMainHandler.
 */
package com.dorralin.wcc.cameracommon.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.dorralin.wcc.cameracommon.encoder.MediaMuxerWrapper;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Runs the camera(s) on a camera thread: open / close / release, preview, the frame loop
 * (about 10 frames a second, rendered by the subclass and handed to the view and the measuring
 * overlay on the main thread), photo and recording, and the call-backs.
 */
public abstract class AbstractUVCCameraHandler extends Handler {
    private static final String TAG = "AbstractUVCCameraHandler";
    /**
     * The only message this handler acts on; each one schedules the next while preview runs.
     */
    private static final int MSG_FRAME = 1;
    private static final long FRAME_INTERVAL_MS = 100;

    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);

        void onSavePicFinished(boolean isSuccess, String savePath);
    }

    /**
     * Static, so every handler instance shares them; volatile, so a value set on any thread is
     * seen by deliverFrame.
     */
    private static volatile IDecodeStateUICallback sDecodeCallback;
    private static volatile IUVCStatusCallBack sStatusCallback;

    /** The decode-state call-back: called with true once the camera's frames decode. */
    public static void setJavaCallBack(IDecodeStateUICallback callback) {
        sDecodeCallback = callback;
    }

    /** The status call-back: called with the user SN once preview runs. */
    public static void setIUVCStatusCallBack(IUVCStatusCallBack callback) {
        sStatusCallback = callback;
    }

    protected final WeakReference<Activity> mWeakActivity;
    protected final CameraViewInterface mView;
    protected final MeasureTempContainerView mContainer;
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mThread;
    /**
     * The list is copy-on-write, so the loop in callCallbacks can run while callbacks are being
     * added.
     */
    private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final int mWidth, mHeight;
    /**
     * Volatile so every read sees the latest open or close. produceFrame copies them to locals
     * once per frame.
     */
    protected volatile UVCCamera mThermal, mVisible;
    private volatile boolean mPreviewing, mReleased;
    /**
     * beginFrames resets these so each preview start sends each report once.
     */
    private boolean mDecodeReported, mStatusReported;
    private Surface mSurface;
    /**
     * Guards mMuxer between the frame loop and start/stop recording.
     */
    private final Object mRecordLock = new Object();
    private MediaMuxerWrapper mMuxer;

    protected AbstractUVCCameraHandler(HandlerThread thread, Activity activity, CameraViewInterface view,
                                       MeasureTempContainerView container, int width, int height) {
        // Messages sent to this handler run on the camera thread, not on the caller's.
        super(thread.getLooper());
        mThread = thread;
        mWeakActivity = new WeakReference<>(activity);
        mView = view;
        mContainer = container;
        mWidth = width;
        mHeight = height;
    }

    /** Renders one frame (temps and/or visible grey levels, already flipped) into a bitmap. */
    protected abstract Bitmap renderFrame(float[] temps, int[] grey, UVCCamera settings);

    public void addCallback(CameraCallback callback) {
        // Null and duplicates are ignored, so a callback is never called twice for one event.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    // ---------------- life cycle ----------------
    /** Opens the camera of this control block; a visible-light camera joins a thermal one (fusion). */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        // After release no camera is opened.
        if (mReleased) return;
        UVCCamera camera = new UVCCamera();
        camera.open(ctrlBlock);
        // A new camera replaces the one of the same kind, which is closed first. For example, a
        // second thermal camera takes mThermal while mVisible stays.
        UVCCamera old = camera.isVisible() ? mVisible : mThermal;
        if (old != null) old.close();
        if (camera.isVisible()) {
            mVisible = camera;
        } else {
            mThermal = camera;
        }
        callCallbacks(CameraCallback::onOpen);
    }

    public void close() {
        // Recording is stopped before the cameras close so the file is finished and scanned.
        if (isRecording()) {
            stopRecording();
        }
        if (mPreviewing) {
            // Clearing the flag and removing MSG_FRAME ends the loop. A frame already posted to
            // the main thread is then dropped by deliverFrame's check.
            mPreviewing = false;
            removeMessages(MSG_FRAME);
            callCallbacks(CameraCallback::onStopPreview);
        }
        // Read before the slots are cleared, so onClose is sent only if a camera was open.
        boolean wasOpen = isOpened();
        if (mThermal != null) mThermal.close();
        if (mVisible != null) mVisible.close();
        mThermal = null;
        mVisible = null;
        if (wasOpen) {
            callCallbacks(CameraCallback::onClose);
        }
    }

    public void release() {
        close();
        mReleased = true;
        // Pending frames and posts on this handler are removed before the looper quits.
        removeCallbacksAndMessages(null);
        mThread.quitSafely();
    }

    public boolean isOpened() {
        return mThermal != null || mVisible != null;
    }

    public boolean isClosed() {
        return !isOpened();
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    /** Previewing with a camera whose SN checks out (the stand-in's always does). */
    public boolean snRightIsPreviewing() {
        // True while the loop runs and at least one camera is open.
        return mPreviewing && isOpened();
    }

    /** The stream size of the open camera (TinyC 256x384, S0 256x196), else the size asked for. */
    public int getWidth() {
        UVCCamera camera = settingsCamera();
        // Comes from the settings camera when one is open, else from the width given to the
        // constructor.
        return camera != null ? camera.getStreamWidth() : mWidth;
    }

    public int getHeight() {
        UVCCamera camera = settingsCamera();
        return camera != null ? camera.getStreamHeight() : mHeight;
    }

    /** The camera whose settings the renderer follows: the thermal one, else the visible one. */
    protected UVCCamera settingsCamera() {
        UVCCamera thermal = mThermal;
        return thermal != null ? thermal : mVisible;
    }

    // ---------------- preview ----------------
    /** Thermal preview with temperature mode on. */
    public void startPreview(Surface surface) {
        mSurface = surface;
        UVCCamera camera = settingsCamera();
        // Nothing starts without a camera. Preview and temperature mode run on the thermal camera
        // when it is present, else on the visible one.
        if (camera == null) return;
        camera.startPreview();
        camera.startTemperaturing();
        beginFrames();
    }

    /** Plain preview of the visible-light camera (beside a thermal one in fusion). */
    public void startPreview_visible() {
        UVCCamera camera = mVisible;
        if (camera == null) return;
        camera.startPreview();
        // Restarts the frame loop so frames now include the visible layer.
        beginFrames();
    }

    public void updatePreviewSurface(Surface surface) {
        mSurface = surface;
    }

    private void beginFrames() {
        if (mReleased) return;
        mPreviewing = true;
        // Resetting the report flags makes a new preview send the decode and status reports once
        // more.
        mDecodeReported = false;
        mStatusReported = false;
        // Removing any pending MSG_FRAME first keeps a single self-repeating chain, so a second
        // start doesn't double the frame rate.
        removeMessages(MSG_FRAME);
        sendEmptyMessage(MSG_FRAME);
        callCallbacks(CameraCallback::onStartPreview);
    }

    @Override
    public void handleMessage(Message msg) {
        // A MSG_FRAME that arrives after preview stops is ignored and not re-posted, which ends
        // the loop.
        if (msg.what != MSG_FRAME || !mPreviewing) return;
        try {
            produceFrame();
        } catch (Exception e) {
            Log.e(TAG, "frame: " + e);
        }
        // Re-posted even after an error, so one bad frame doesn't stop preview. The period is 100
        // ms plus the frame's own work.
        sendEmptyMessageDelayed(MSG_FRAME, FRAME_INTERVAL_MS);
    }

    /** Camera thread: read the camera(s), flip, render, record, then hand over on the main thread. */
    private void produceFrame() {
        // The locals fix the cameras for this frame even if close clears the fields meanwhile.
        UVCCamera thermal = mThermal, visible = mVisible;
        UVCCamera settings = settingsCamera();
        boolean thermalOn = thermal != null && thermal.isPreviewing();
        boolean visibleOn = visible != null && visible.isPreviewing();
        if (settings == null || (!thermalOn && !visibleOn)) return;
        // A 180-degree turn equals both flips, so it is XORed with each mirror: mirror horizontal
        // plus rotate leaves only a vertical flip.
        boolean flipX = settings.isMirrorHorizontal() ^ settings.isRotate180();
        boolean flipY = settings.isMirrorVertical() ^ settings.isRotate180();
        float[] temps = null;
        if (thermalOn) {
            float[] raw = thermal.readFrame();
            temps = new float[raw.length];
            // Each display index takes the pixel that sourceIndex names, so the array arrives
            // already flipped.
            for (int i = 0; i < raw.length; i++) temps[i] = raw[sourceIndex(i, flipX, flipY)];
        }
        int[] grey = null;
        if (visibleOn) {
            // The visible layer is shifted by the coefficients before the flip, so the offset is
            // in camera coordinates.
            int[] raw = shift(visible.readGrey(), settings.getCoefficientX(), settings.getCoefficientY());
            grey = new int[raw.length];
            for (int i = 0; i < raw.length; i++) grey[i] = raw[sourceIndex(i, flipX, flipY)];
        }
        Bitmap bitmap = renderFrame(temps, grey, settings);
        // Encoding under the lock means stopRecording can't take the muxer away mid-frame. An
        // encode error is logged, and the frame still goes to the view.
        synchronized (mRecordLock) {
            if (mMuxer != null) {
                try {
                    mMuxer.encodeFrame(bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "encodeFrame: " + e);
                }
            }
        }
        final float[] frameTemps = temps;
        // True only for a thermal camera of type DYDeviceType.TINY1C_256.
        final boolean isC = thermal != null && thermal.getDeviceType() == DYDeviceType.TINY1C_256;
        final char[] userSN = settings.getUserSN();
        mMainHandler.post(() -> deliverFrame(bitmap, frameTemps, isC, userSN));
    }

    /** Main thread: the frame to the view and overlay, then the decode / status call-backs once. */
    private void deliverFrame(Bitmap bitmap, float[] temps, boolean isC, char[] userSN) {
        // A frame posted just before preview stopped is dropped here.
        if (!mPreviewing) return;
        // The view and overlay get the fixed frame size, not the stream size from getWidth.
        int w = UVCCamera.FRAME_WIDTH, h = UVCCamera.FRAME_HEIGHT;
        if (mView != null) mView.onFrame(bitmap, temps, w, h);
        if (mContainer != null && temps != null) mContainer.updateTemperature(temps, w, h);
        // The decode and status reports need thermal data, so visible-only frames never send them.
        if (temps == null) return;
        IDecodeStateUICallback decode = sDecodeCallback;
        if (!mDecodeReported && decode != null) {
            mDecodeReported = true;
            decode.onDecodeStateUICallback(true);
        }
        IUVCStatusCallBack status = sStatusCallback;
        if (!mStatusReported && status != null) {
            mStatusReported = true;
            // Sent once per preview start, with 0, 0, the TINY1C flag and the settings camera's
            // user SN.
            status.onUVCCurrentStatus(0, 0, isC, userSN);
        }
    }

    /** Frame index of the source pixel shown at display index i. */
    private static int sourceIndex(int i, boolean flipX, boolean flipY) {
        int w = UVCCamera.FRAME_WIDTH, h = UVCCamera.FRAME_HEIGHT;
        // Worked example: with flipX, i = 0 maps to x = w - 1, the last pixel of the first row.
        // With both flips it maps to the last pixel of the frame.
        int x = i % w, y = i / w;
        if (flipX) x = w - 1 - x;
        if (flipY) y = h - 1 - y;
        return y * w + x;
    }

    /** Moves the visible layer by dx, dy pixels (edges repeat). */
    private static int[] shift(int[] grey, int dx, int dy) {
        // With no shift the same array is returned, not a copy.
        if (dx == 0 && dy == 0) return grey;
        int w = UVCCamera.FRAME_WIDTH, h = UVCCamera.FRAME_HEIGHT;
        int[] out = new int[grey.length];
        for (int y = 0; y < h; y++) {
            // Output (x, y) takes source (x - dx, y - dy), clamped to the frame. With dx = 2,
            // columns 0 and 1 both copy column 0 and the picture moves 2 pixels right.
            int sy = Math.max(0, Math.min(h - 1, y - dy));
            for (int x = 0; x < w; x++) {
                int sx = Math.max(0, Math.min(w - 1, x - dx));
                out[y * w + x] = grey[sy * w + sx];
            }
        }
        return out;
    }

    // ---------------- photo, recording, media ----------------
    /** Saves the view's picture as JPEG at path, then tells the view and the callbacks. */
    public void capturePhoto(String path, int width, int height) {
        boolean ok = false;
        try {
            // The picture comes from the view at the given size, not from the camera.
            Bitmap bitmap = mView.captureBitmap(width, height);
            if (bitmap != null) {
                try (OutputStream out = new FileOutputStream(path)) {
                    // JPEG quality is 90; if compress fails it returns false, which leaves ok
                    // false.
                    ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "capturePhoto: " + e);
        }
        if (ok) {
            // The view hears of the photo only on success. Callbacks hear either way, with a null
            // path on failure.
            mView.onPhotoSaved(path);
        }
        final boolean success = ok;
        callCallbacks(cb -> cb.onSavePicFinished(success, success ? path : null));
    }

    /** Records the rendered frames; with audio when the setting is 0. */
    public void startRecording(int recordAudioSetting) {
        // Works only while previewing, and only one recording can run at a time.
        if (!mPreviewing || isRecording()) return;
        try {
            // Records at the fixed frame size; encodeFrame scales any rendered bitmap that
            // differs.
            MediaMuxerWrapper muxer = new MediaMuxerWrapper(UVCCamera.FRAME_WIDTH, UVCCamera.FRAME_HEIGHT,
                    recordAudioSetting == 0);
            synchronized (mRecordLock) {
                // Once published under the lock, the next frame on the camera thread starts
                // encoding into it.
                mMuxer = muxer;
            }
            callCallbacks(CameraCallback::onStartRecording);
        } catch (Exception e) {
            Log.e(TAG, "startRecording: " + e);
            callCallbacks(cb -> cb.onError(e));
        }
    }

    public void stopRecording() {
        MediaMuxerWrapper muxer;
        // Taking the muxer out under the lock stops further encodes. The slow finish then runs
        // outside the lock and doesn't hold up the frame loop.
        synchronized (mRecordLock) {
            muxer = mMuxer;
            mMuxer = null;
        }
        // When nothing was recording, no callback is sent.
        if (muxer == null) return;
        try {
            String path = muxer.stop();
            if (path != null) {
                // The finished file is scanned so it appears in the media store.
                updateMedia(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "stopRecording: " + e);
        }
        // onStopRecording is sent even when finishing the file failed.
        callCallbacks(CameraCallback::onStopRecording);
    }

    public boolean isRecording() {
        synchronized (mRecordLock) {
            return mMuxer != null;
        }
    }

    /** Scans a file into the media store. */
    public void updateMedia(String path) {
        Activity activity = mWeakActivity.get();
        // Skipped once the activity is gone, since the scan needs its context.
        if (activity == null || path == null) return;
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{path}, null, null);
    }

    /** Camera call-backs run on the main thread, for every added callback. */
    protected void callCallbacks(Consumer<CameraCallback> call) {
        // Posted as one task, so every callback gets the event on the main thread in list order.
        mMainHandler.post(() -> {
            for (CameraCallback callback : mCallbacks) {
                call.accept(callback);
            }
        });
    }
}
