/*
 * Turns raw camera frames into bitmaps and passes preview-screen settings on to the camera object
 * returned by settingsCamera(). Almost every public method fetches that camera, does nothing when
 * it is null, and otherwise forwards one setting. renderFrame reads those settings back (range,
 * fixed bar, palette number, areas, fusion pattern) to colour each pixel. It also records the
 * range it used, so fixedTempStripChange can freeze it. Palettes load lazily from .dat files into
 * a cache shared by setPalette and renderFrame, so PreparePalette should set the directory before
 * the first load.
 */
package com.dorralin.wcc.cameracommon.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.HandlerThread;
import android.util.Log;

import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The camera handler the preview screen drives: forwards settings to the camera(s) and renders
 * frames in the current palette (range, area check and fusion patterns included).
 */
public class UVCCameraHandler extends AbstractUVCCameraHandler {
    private static final String TAG = "UVCCameraHandler";
    /**
     * Edge cut-off for fuse: a pixel counts as an edge when its grey differences to the right and
     * lower neighbours sum to more than this, e.g. 5 + 4 = 9.
     */
    private static final int EDGE_THRESHOLD = 8;

    /**
     * Palette cache indexed by palette number; slot 0 is never used, so valid numbers run 1 to 6,
     * and a slot fills on first use by setPalette or renderFrame.
     */
    private final int[][] mPalettes = new int[7][];
    /**
     * Directory read by loadPalette; it should be set before any palette is loaded, because a
     * loaded palette stays cached.
     */
    private String mPalettePath;
    /**
     * Range used by the last rendered frame; volatile so fixedTempStripChange sees the latest
     * write from another thread; both are 0 until renderFrame runs with temperatures.
     */
    private volatile float mLastMin, mLastMax;

    private UVCCameraHandler(HandlerThread thread, Activity activity, CameraViewInterface view,
                             MeasureTempContainerView container, int width, int height) {
        super(thread, activity, view, container, width, height);
    }

    public static UVCCameraHandler createHandler(Activity activity, CameraViewInterface cameraView,
                                                 int encoderType, int width, int height, int format,
                                                 Object extra, MeasureTempContainerView container, int mode) {
        // Each handler gets its own thread named after TAG, started before the super constructor
        // receives it so work can be posted at once.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return new UVCCameraHandler(thread, activity, cameraView, container, width, height);
    }

    // ---------------- palette ----------------
    /** Loads path/<number>.dat (256 RGB entries, coldest first) and makes it the palette. */
    public void PreparePalette(String path, int number, String config) {
        // Storing the path first lets setPalette find the file when it loads the given number.
        mPalettePath = path;
        setPalette(number);
    }

    /** Switches to palette number (1..6), loading it on first use. */
    public void setPalette(int number) {
        // Numbers outside 1..6 are ignored entirely, so neither the cache nor the camera changes.
        if (number < 1 || number >= mPalettes.length) return;
        // Loaded once per number; later calls reuse the cached array.
        if (mPalettes[number] == null) {
            mPalettes[number] = loadPalette(mPalettePath, number);
        }
        // The camera is told the number so renderFrame, which reads getPalette from the settings,
        // picks the same cache slot; with no camera only the cache is filled.
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setPalette(number);
    }

    /**
     * Reads 768 bytes as 256 RGB triples into opaque colours; any read failure, including a file
     * shorter than 768 bytes, yields the fallback instead, so the result is never null.
     */
    private static int[] loadPalette(String path, int number) {
        int[] colors = new int[256];
        byte[] rgb = new byte[768];
        try (InputStream in = new FileInputStream(new File(path, number + ".dat"))) {
            int read = 0;
            // read() may return fewer bytes than asked, so the loop continues until all 768 are
            // in; bytes past 768 are ignored.
            while (read < rgb.length) {
                int n = in.read(rgb, read, rgb.length - read);
                // End of stream before 768 bytes goes to the fallback in the catch block.
                if (n < 0) throw new IOException("short palette file");
                read += n;
            }
            for (int i = 0; i < 256; i++) {
                // Java bytes are signed, so & 0xFF turns e.g. -56 back into 200 before Color.rgb.
                colors[i] = Color.rgb(rgb[i * 3] & 0xFF, rgb[i * 3 + 1] & 0xFF, rgb[i * 3 + 2] & 0xFF);
            }
        } catch (IOException e) {
            // without the file the frames show in grey
            Log.w(TAG, "loadPalette " + number + ": " + e);
            // Entry i becomes rgb(i, i, i), so index 0 is black and 255 white.
            for (int i = 0; i < 256; i++) colors[i] = Color.rgb(i, i, i);
        }
        return colors;
    }

    // ---------------- image settings ----------------
    /** 180 toggles the horizontal mirror, 90 the vertical one; 0 does nothing. */
    public void setFlipOrientation(int flip) {
        UVCCamera camera = settingsCamera();
        if (camera == null) return;
        // Toggles relative to the camera's current mirror state, so two calls with 180 restore the
        // image; values other than 90 and 180 write the state back unchanged.
        boolean h = camera.isMirrorHorizontal(), v = camera.isMirrorVertical();
        if (flip == 180) h = !h;
        if (flip == 90) v = !v;
        camera.setMirror(h, v);
    }

    /** Turns the image 180° unless the direction is locked. */
    public void setRotateMatrix_180(boolean rotate) {
        UVCCamera camera = settingsCamera();
        // While the direction lock is on, the request is dropped, not queued.
        if (camera != null && !camera.isDirectionLock()) camera.setRotate180(rotate);
    }

    public void setDirectionlock(boolean lock) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setDirectionLock(lock);
    }

    public void isSuperResolution(boolean on) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setSuperResolution(on);
    }

    /** Fusion pattern: 0 infrared, 1 visible, 2/5 edges white/black, 3 blend, 4 picture in picture. */
    public void myPattern(int pattern) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setPattern(pattern);
    }

    /** Moves the visible layer by x, y pixels. */
    public void myCoefficient(int x, int y) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setCoefficient(x, y);
    }

    /** Correction added to the reported temperatures. */
    public void setAdjustedValue(float value) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setAdjustedValue(value);
    }

    public void tempShowOnOff(int onOff) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setTempShow(onOff);
    }

    public void startTemperaturing() {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.startTemperaturing();
    }

    // ---------------- device memory ----------------
    public int setValue(int cmd, int value) {
        UVCCamera camera = settingsCamera();
        // -1 stands for no camera; other results come from the camera.
        return camera != null ? camera.setValue(cmd, value) : -1;
    }

    public void whenShutRefresh() {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.whenShutRefresh();
    }

    public void whenChangeTempPara() {
        Log.d(TAG, "whenChangeTempPara");
    }

    /** Returns whether the camera took the setting. */
    public boolean setMachineSetting(int cmd, int a, int b) {
        UVCCamera camera = settingsCamera();
        return camera != null && camera.setMachineSetting(cmd, a, b);
    }

    /** TinyC orders: type 1 reflect, 2 ambient, 3 emissivity. */
    public int sendOrder(int cmd, float value, int type) {
        UVCCamera camera = settingsCamera();
        return camera != null ? camera.sendOrder(cmd, value, type) : -1;
    }

    public byte[] getTemperaturePara(int len) {
        UVCCamera camera = settingsCamera();
        // With no camera a zero-filled array of the requested length comes back, so callers always
        // get len bytes.
        return camera != null ? camera.getTemperaturePara(len) : new byte[len];
    }

    public byte[] getTinyCCameraParams(int len) {
        UVCCamera camera = settingsCamera();
        return camera != null ? camera.getTinyCCameraParams(len) : new byte[len];
    }

    public void tinySaveCameraParams() {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.tinySaveCameraParams();
    }

    // ---------------- areas and range ----------------
    /** Rectangles, 4 ints each: x1, y1, x2, y2 in frame pixels. */
    public void setArea(int[] areas) {
        UVCCamera camera = settingsCamera();
        // Passed as given; inAreas reads them four at a time and ignores a trailing partial group.
        if (camera != null) camera.setAreas(areas);
    }

    /** 1: pixels outside the areas render grey; 0: off. */
    public void setAreaCheck(int check) {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setAreaCheck(check);
    }

    public void lockRenderTempRange(boolean isMax, float percentMin, float percentMax, float tempA, float tempB) {
        // Takes the same path as renderTempRangeChanged, with tempA and tempB as the bounds.
        renderTempRangeChanged(percentMin, percentMax, tempA, tempB);
    }

    /** The palette spreads between tempA and tempB, in either order, instead of the frame's own range. */
    public void renderTempRangeChanged(float percentMin, float percentMax, float tempA, float tempB) {
        UVCCamera camera = settingsCamera();
        // Bounds are put in ascending order, e.g. tempA 40 and tempB 20 give setRange(true, 20,
        // 40).
        if (camera != null) camera.setRange(true, Math.min(tempA, tempB), Math.max(tempA, tempB));
    }

    public void renderTempRangeDisable() {
        UVCCamera camera = settingsCamera();
        if (camera != null) camera.setRange(false, 0, 0);
    }

    /** Fixed bar: the palette range stays at the one in use when it was switched on. */
    public void fixedTempStripChange(boolean on) {
        UVCCamera camera = settingsCamera();
        // Freezes the range of the most recent frame; with no frame rendered yet both bounds are
        // 0.
        if (camera != null) camera.setFixedStrip(on, mLastMin, mLastMax);
    }

    /** Range, fixed bar, mirrors and area check back to off. */
    public void resetRender() {
        UVCCamera camera = settingsCamera();
        // Area rectangles are left in place; resetUIState clears them.
        if (camera == null) return;
        camera.setRange(false, 0, 0);
        camera.setFixedStrip(false, 0, 0);
        camera.setMirror(false, false);
        camera.setAreaCheck(0);
    }

    /** Areas cleared. */
    public void resetUIState() {
        UVCCamera camera = settingsCamera();
        // An empty array makes inAreas find nothing, so with area check on, every pixel would
        // render grey.
        if (camera != null) camera.setAreas(new int[0]);
    }

    // ---------------- rendering ----------------
    @Override
    protected Bitmap renderFrame(float[] temps, int[] grey, UVCCamera settings) {
        // Builds a FRAME_WIDTH x FRAME_HEIGHT ARGB bitmap; temps and grey, when given, hold one
        // value per pixel in row-major order.
        int w = UVCCamera.FRAME_WIDTH, h = UVCCamera.FRAME_HEIGHT;
        int[] pixels = new int[w * h];
        // With no temperatures the visible grey image alone is drawn, so grey must then be
        // present.
        if (temps == null) {
            for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(grey[i], grey[i], grey[i]);
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }
        float lo, hi;
        // A set range takes precedence over the fixed bar, which takes precedence over the frame's
        // own minimum and maximum.
        if (settings.isRangeOn()) {
            lo = settings.getRangeMin();
            hi = settings.getRangeMax();
        } else if (settings.isFixedStrip()) {
            lo = settings.getFixedMin();
            hi = settings.getFixedMax();
        } else {
            // Start values that any temperature replaces, so after the loop lo and hi are the
            // frame's extremes.
            lo = Float.MAX_VALUE;
            hi = -Float.MAX_VALUE;
            for (float t : temps) {
                lo = Math.min(lo, t);
                hi = Math.max(hi, t);
            }
        }
        // Stored even when a set range is used, so fixedTempStripChange freezes whatever the last
        // frame showed.
        mLastMin = lo;
        mLastMax = hi;
        // A floor of 0.01 keeps a uniform frame (hi == lo) from dividing by zero; every pixel then
        // maps to index 0.
        float span = Math.max(hi - lo, 0.01f);
        // A palette number outside 1..6 falls back to palette 1.
        int number = settings.getPalette() >= 1 && settings.getPalette() < mPalettes.length ? settings.getPalette() : 1;
        if (mPalettes[number] == null) mPalettes[number] = loadPalette(mPalettePath, number);
        int[] palette = mPalettes[number];
        int[] areas = settings.getAreaCheck() != 0 ? settings.getAreas() : null;
        int pattern = settings.getPattern();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Linear map from temperature to palette entry, clamped to 0..255 for values
                // outside a set range; e.g. lo 20, hi 40, t 30 gives 10 / 20 * 255 = 127.5,
                // truncated to 127.
                int index = Math.max(0, Math.min(255, (int) ((temps[i] - lo) / span * 255)));
                int color = palette[index];
                // Outside every area the pixel keeps its brightness order but loses colour:
                // palette entry index becomes grey level index.
                if (areas != null && !inAreas(areas, x, y)) {
                    color = Color.rgb(index, index, index);
                }
                // Fusion runs after the area check, so pattern 1 replaces even the greyed pixels
                // with the visible image.
                if (grey != null) {
                    color = fuse(pattern, color, grey, x, y);
                }
                pixels[i] = color;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static boolean inAreas(int[] areas, int x, int y) {
        // k + 3 < length stops before an incomplete group of four; corners may come in either
        // order and edges count as inside, e.g. {10, 10, 50, 30} contains (50, 30).
        for (int k = 0; k + 3 < areas.length; k += 4) {
            if (x >= Math.min(areas[k], areas[k + 2]) && x <= Math.max(areas[k], areas[k + 2])
                    && y >= Math.min(areas[k + 1], areas[k + 3]) && y <= Math.max(areas[k + 1], areas[k + 3])) {
                return true;
            }
        }
        return false;
    }

    /** Thermal colour and visible grey level combined by the fusion pattern. */
    private static int fuse(int pattern, int color, int[] grey, int x, int y) {
        int w = UVCCamera.FRAME_WIDTH, h = UVCCamera.FRAME_HEIGHT;
        int g = grey[y * w + x];
        switch (pattern) {
            case 1:
                return Color.rgb(g, g, g);
            case 2:
            case 5: {
                // Forward differences to the right and lower neighbour count as 0 on the last
                // column or row; e.g. g 100, right 105, below 104 gives 5 + 4 = 9 > 8, an edge.
                int gx = x + 1 < w ? Math.abs(grey[y * w + x + 1] - g) : 0;
                int gy = y + 1 < h ? Math.abs(grey[(y + 1) * w + x] - g) : 0;
                if (gx + gy > EDGE_THRESHOLD) return pattern == 2 ? Color.WHITE : Color.BLACK;
                return color;
            }
            case 3:
                // Per-channel average of thermal colour and grey, e.g. red 200 with g 100 gives
                // 150.
                return Color.rgb((Color.red(color) + g) / 2, (Color.green(color) + g) / 2, (Color.blue(color) + g) / 2);
            case 4:
                // Thermal colour only in the central half of each axis, e.g. x 64 to 191 when the
                // width is 256; visible grey around it.
                boolean inside = x >= w / 4 && x < w * 3 / 4 && y >= h / 4 && y < h * 3 / 4;
                return inside ? color : Color.rgb(g, g, g);
            // Pattern 0 and any unknown value keep the thermal colour.
            default:
                return color;
        }
    }
}
