/*
 * Plain stand-in for the USB thermal (or visible-light) camera device itself. It looks at a
 * scene of temperatures, streams frames of its type's size, keeps what is written to it
 * (register memory, parameter blocks, settings) and answers reads from that memory.
 */
package com.serenegiant.usb;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class UVCCamera {
    private static final String TAG = "UVCCamera";

    /** Thermal image size; every frame is this many temperatures (°C, row-major). */
    public static final int FRAME_WIDTH = 256;
    public static final int FRAME_HEIGHT = 192;
    /** High gain clamps readings here. */
    public static final float HIGH_GAIN_MAX = 150f;
    /** Register memory and S0 parameter block (first 128 bytes): float addresses. */
    public static final int ADDR_REFLECT = 4, ADDR_AMBIENT = 8, ADDR_HUMIDITY = 12,
            ADDR_EMISSIVITY = 16, ADDR_DISTANCE = 20;
    /** Command register: 0x20 high gain, 0x21 low gain, other bytes are only kept. */
    public static final int ADDR_COMMAND = 0x80;
    /** TinyC 20-byte parameter block: float offsets. */
    public static final int TINYC_EMISSIVITY = 0, TINYC_REFLECT = 4, TINYC_AMBIENT = 8,
            TINYC_HUMIDITY = 12, TINYC_DISTANCE = 16;

    private static volatile float[] sScene;
    private static volatile UVCCamera sLastOpened;

    /** Sets the scene every camera looks at (256x192 °C, row-major); null restores the default. */
    public static void setScene(float[] celsius256x192) {
        if (celsius256x192 != null && celsius256x192.length != FRAME_WIDTH * FRAME_HEIGHT) {
            throw new IllegalArgumentException("scene must hold 256x192 values");
        }
        sScene = celsius256x192 == null ? null : celsius256x192.clone();
    }

    /** The scene now looked at: default a warm spot (60 °C) on a 25 °C background. */
    public static float[] getScene() {
        float[] scene = sScene;
        if (scene != null) return scene.clone();
        float[] def = new float[FRAME_WIDTH * FRAME_HEIGHT];
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                double d = Math.hypot(x - 160, y - 80);
                def[y * FRAME_WIDTH + x] = (float) (25 + 35 * Math.exp(-d * d / (2 * 15 * 15)));
            }
        }
        return def;
    }

    /** The camera opened last (for tests and runs that read back what the device holds). */
    public static UVCCamera getLastOpened() {
        return sLastOpened;
    }

    private DYDeviceType mType = DYDeviceType.NONE;
    private int mProductId;
    private final byte[] mRegisters = new byte[256];
    private final byte[] mTinyCParams = new byte[20];
    private boolean mOpened, mPreviewing, mTemperaturing, mSuperResolution;
    private boolean mHighGain = true;
    private boolean mMirrorH, mMirrorV, mRotate180, mDirectionLock;
    private int mPalette = 1, mPattern, mCoefX, mCoefY, mAreaCheck, mTempShow;
    private int[] mAreas = new int[0];
    private float mAdjusted;
    private boolean mRangeOn, mFixedStrip;
    private float mRangeMin, mRangeMax, mFixedMin, mFixedMax;
    private int mShutterCount, mParamSaveCount;

    public UVCCamera() {
        putFloat(mRegisters, ADDR_REFLECT, 25f);
        putFloat(mRegisters, ADDR_AMBIENT, 25f);
        putFloat(mRegisters, ADDR_HUMIDITY, 0.5f);
        putFloat(mRegisters, ADDR_EMISSIVITY, 1f);
        putFloat(mRegisters, ADDR_DISTANCE, 1f);
        putFloat(mTinyCParams, TINYC_EMISSIVITY, 1f);
        putFloat(mTinyCParams, TINYC_REFLECT, 25f);
        putFloat(mTinyCParams, TINYC_AMBIENT, 25f);
        putFloat(mTinyCParams, TINYC_HUMIDITY, 0.5f);
        putFloat(mTinyCParams, TINYC_DISTANCE, 1f);
    }

    // ---- life cycle ----
    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mProductId = ctrlBlock.getDevice().getProductId();
        mType = DYDeviceType.fromIds(ctrlBlock.getDevice().getVendorId(), mProductId);
        mOpened = true;
        sLastOpened = this;
        Log.d(TAG, "open: " + mType);
    }

    public synchronized void close() {
        mPreviewing = false;
        mOpened = false;
    }

    public synchronized DYDeviceType getDeviceType() { return mType; }
    public synchronized boolean isOpened() { return mOpened; }
    public synchronized boolean isVisible() { return mType.isVisible(); }
    public synchronized void startPreview() { mPreviewing = mOpened; }
    public synchronized void stopPreview() { mPreviewing = false; }
    public synchronized boolean isPreviewing() { return mPreviewing; }
    public synchronized void startTemperaturing() { mTemperaturing = true; }
    public synchronized boolean isTemperaturing() { return mTemperaturing; }

    /** Stream size: TinyC image + temperature halves 256x384, S0 256x196, visible 256x192. */
    public synchronized int getStreamWidth() { return FRAME_WIDTH; }

    public synchronized int getStreamHeight() {
        if (mType == DYDeviceType.TINY1C_256) return FRAME_HEIGHT * 2;
        if (mType == DYDeviceType.S0_256) return FRAME_HEIGHT + 4;
        return FRAME_HEIGHT;
    }

    public synchronized char[] getUserSN() {
        return String.format(Locale.ENGLISH, "IR%06d", mProductId).toCharArray();
    }

    // ---- frames ----
    /** One thermal frame: the scene, clamped at 150 °C in high gain, plus the correction. */
    public synchronized float[] readFrame() {
        float[] t = getScene();
        for (int i = 0; i < t.length; i++) {
            t[i] = (mHighGain ? Math.min(t[i], HIGH_GAIN_MAX) : t[i]) + mAdjusted;
        }
        return t;
    }

    /** One visible-light frame: the scene as grey levels 0..255. */
    public synchronized int[] readGrey() {
        float[] t = getScene();
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : t) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        int[] g = new int[t.length];
        float span = Math.max(max - min, 0.001f);
        for (int i = 0; i < t.length; i++) {
            g[i] = (int) (40 + 200 * (t[i] - min) / span);
        }
        return g;
    }

    // ---- memory ----
    /** setValue(512, address << 8 | byte): stores the byte at the address. 0 done, -1 closed. */
    public synchronized int setValue(int cmd, int value) {
        if (!mOpened) return -1;
        int addr = (value >> 8) & 0xFF;
        int data = value & 0xFF;
        mRegisters[addr] = (byte) data;
        if (addr == ADDR_COMMAND && data == 0x20) mHighGain = true;
        if (addr == ADDR_COMMAND && data == 0x21) mHighGain = false;
        return 0;
    }

    public synchronized int getRegister(int addr) {
        return mRegisters[addr & 0xFF] & 0xFF;
    }

    /** S0 parameter block: the first len bytes of the register memory. */
    public synchronized byte[] getTemperaturePara(int len) {
        byte[] out = new byte[len];
        System.arraycopy(mRegisters, 0, out, 0, Math.min(len, mRegisters.length));
        return out;
    }

    /** TinyC orders: type 1 reflect, 2 ambient, 3 emissivity. 0 done, -1 refused. */
    public synchronized int sendOrder(int cmd, float value, int type) {
        if (!mOpened) return -1;
        if (type == 1) putFloat(mTinyCParams, TINYC_REFLECT, value);
        else if (type == 2) putFloat(mTinyCParams, TINYC_AMBIENT, value);
        else if (type == 3) putFloat(mTinyCParams, TINYC_EMISSIVITY, value);
        else return -1;
        return 0;
    }

    public synchronized byte[] getTinyCCameraParams(int len) {
        byte[] out = new byte[len];
        System.arraycopy(mTinyCParams, 0, out, 0, Math.min(len, mTinyCParams.length));
        return out;
    }

    public synchronized void tinySaveCameraParams() { mParamSaveCount++; }
    public synchronized int getParamSaveCount() { return mParamSaveCount; }
    public synchronized void whenShutRefresh() { mShutterCount++; }
    public synchronized int getShutterCount() { return mShutterCount; }

    /** Gain: (512, 1, 1) high gain, (512, 0, 0) low gain; false when not taken. */
    public synchronized boolean setMachineSetting(int cmd, int a, int b) {
        if (!mOpened || cmd != 512) return false;
        if (a == 1 && b == 1) mHighGain = true;
        else if (a == 0 && b == 0) mHighGain = false;
        else return false;
        return true;
    }

    public synchronized boolean isHighGain() { return mHighGain; }

    // ---- settings kept for the renderer ----
    public synchronized void setPalette(int palette) { mPalette = palette; }
    public synchronized int getPalette() { return mPalette; }
    public synchronized void setPattern(int pattern) { mPattern = pattern; }
    public synchronized int getPattern() { return mPattern; }
    public synchronized void setCoefficient(int x, int y) { mCoefX = x; mCoefY = y; }
    public synchronized int getCoefficientX() { return mCoefX; }
    public synchronized int getCoefficientY() { return mCoefY; }
    public synchronized void setMirror(boolean horizontal, boolean vertical) { mMirrorH = horizontal; mMirrorV = vertical; }
    public synchronized boolean isMirrorHorizontal() { return mMirrorH; }
    public synchronized boolean isMirrorVertical() { return mMirrorV; }
    public synchronized void setRotate180(boolean rotate) { mRotate180 = rotate; }
    public synchronized boolean isRotate180() { return mRotate180; }
    public synchronized void setDirectionLock(boolean lock) { mDirectionLock = lock; }
    public synchronized boolean isDirectionLock() { return mDirectionLock; }
    public synchronized void setSuperResolution(boolean on) { mSuperResolution = on; }
    public synchronized boolean isSuperResolution() { return mSuperResolution; }
    public synchronized void setAdjustedValue(float value) { mAdjusted = value; }
    public synchronized float getAdjustedValue() { return mAdjusted; }
    public synchronized void setTempShow(int onOff) { mTempShow = onOff; }
    public synchronized int getTempShow() { return mTempShow; }
    public synchronized void setAreas(int[] areas) { mAreas = areas == null ? new int[0] : areas.clone(); }
    public synchronized int[] getAreas() { return mAreas.clone(); }
    public synchronized void setAreaCheck(int check) { mAreaCheck = check; }
    public synchronized int getAreaCheck() { return mAreaCheck; }

    public synchronized void setRange(boolean on, float min, float max) {
        mRangeOn = on;
        mRangeMin = min;
        mRangeMax = max;
    }

    public synchronized boolean isRangeOn() { return mRangeOn; }
    public synchronized float getRangeMin() { return mRangeMin; }
    public synchronized float getRangeMax() { return mRangeMax; }

    public synchronized void setFixedStrip(boolean on, float min, float max) {
        mFixedStrip = on;
        mFixedMin = min;
        mFixedMax = max;
    }

    public synchronized boolean isFixedStrip() { return mFixedStrip; }
    public synchronized float getFixedMin() { return mFixedMin; }
    public synchronized float getFixedMax() { return mFixedMax; }

    /** Floats are kept little-endian, as ByteUtil.putFloat packs them. */
    private static void putFloat(byte[] mem, int index, float value) {
        ByteBuffer.wrap(mem, index, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value);
    }
}
