/*
 * Shows camera frames with temperature markers and supplies a surface to the camera handler.
 * onFrame stores the bitmap, the temperatures and their hottest and coldest indices, runs the
 * auto-gain check and invalidates. onDraw and captureBitmap both paint through drawPreview, so a
 * photo shows what the screen shows, with the measuring overlay added. The SurfaceTexture is
 * created on the first size change or attach and released on detach, and each step is reported to
 * the Callback. Settings from the fragment only change fields and request a redraw.
 */
package com.dorralin.wcc.cameracommon.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;

import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.common.widget.dragView.DrawLineRectHint;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.dorralin.wcc.constans.DYConstants;
import com.serenegiant.usb.DYDeviceType;

/**
 * The preview view. A plain View (a TextureView draws nothing without hardware acceleration)
 * that owns a SurfaceTexture for the handler, draws the last frame scaled to its size, the
 * high / low / centre markers, the high temperature alarm and the line / rectangle being drawn.
 */
public class UVCCameraTextureView extends View implements CameraViewInterface {
    private static final String TAG = "UVCCameraTextureView";
    // High gain clamps at 150 °C; back to high gain below 140 °C.
    private static final float HIGH_GAIN_LIMIT = 150f;
    private static final float LOW_GAIN_RETURN = 140f;

    /**
     * Read on every label draw for the temperature unit, so a unit change shows on the next
     * redraw.
     */
    private final SharedPreferences mSp;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAlarmBorderPaint = new Paint();
    private final Paint mAlarmTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Callback mCallback;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    // last frame
    private Bitmap mFrame;
    /**
     * Null when the last frame had no usable temperatures; no markers or alarm are drawn then.
     */
    private float[] mTemps;
    private int mFrameWidth, mFrameHeight;
    /**
     * Row-major indices into mTemps over mFrameWidth; both 0 when the frame has no temperatures.
     */
    private int mMaxIndex, mMinIndex;

    // markers: 0 high, 1 low, 2 centre
    private final boolean[] mFeatureOpen = {true, true, true};
    private Bitmap mHighBt, mLowBt, mCenterBt;
    /**
     * Side of each marker in px; 0 means 30 dp.
     */
    private int mMarkerSize;

    private boolean mAlarmOn;
    private float mAlarmThreshold;

    private ITextureViewAutoGainStateCallback mGainCallback;
    private PhotoCallback mPhotoCallback;
    private boolean mAutoSwitchGain;
    /**
     * 0 high gain, 1 low gain; the view's own record of the camera state, kept in step by
     * setCurrentGainMode and checkGain.
     */
    private int mCurrentGainMode;

    private MeasureTempContainerView mContainer;
    private DrawLineRectHint mDrawHint;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSp = context.getSharedPreferences("DYT_IR_SP_MILESEEY", Context.MODE_PRIVATE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        mTextPaint.setTextSize(sp(14));
        mAlarmBorderPaint.setColor(Color.RED);
        mAlarmBorderPaint.setStyle(Paint.Style.STROKE);
        mAlarmBorderPaint.setStrokeWidth(dp(4));
        mAlarmTextPaint.setColor(Color.RED);
        mAlarmTextPaint.setTextSize(sp(18));
        mAlarmTextPaint.setFakeBoldText(true);
        mHintPaint.setColor(Color.WHITE);
        mHintPaint.setStyle(Paint.Style.STROKE);
        mHintPaint.setStrokeWidth(dp(2));
    }

    // ---------------- surface ----------------

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size means the view is not laid out yet; the surface waits for a real size.
        if (w > 0 && h > 0) {
            createSurface(w, h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // re-attached with an unchanged size: onSizeChanged will not come again
        if (getWidth() > 0 && getHeight() > 0) {
            createSurface(getWidth(), getHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The callback runs first, while the surface is still valid, then both are released; the
        // next attach or size change builds a new pair and reports onSurfaceCreated again.
        if (mSurfaceTexture != null) {
            if (mCallback != null) {
                mCallback.onSurfaceDestroy(this, mSurface);
            }
            mSurface.release();
            mSurfaceTexture.release();
            mSurface = null;
            mSurfaceTexture = null;
        }
    }

    /** Creates the surface on first use, then reports the size. */
    private void createSurface(int w, int h) {
        // Called on every size change and attach; onSurfaceCreated fires only for a newly made
        // texture, onSurfaceChanged every time.
        boolean created = false;
        if (mSurfaceTexture == null) {
            mSurfaceTexture = new SurfaceTexture(false);
            mSurface = new Surface(mSurfaceTexture);
            created = true;
        }
        // The buffer size follows the view, so producers render at the view's pixel size.
        mSurfaceTexture.setDefaultBufferSize(w, h);
        if (mCallback != null) {
            if (created) {
                mCallback.onSurfaceCreated(this, mSurface);
            }
            mCallback.onSurfaceChanged(this, mSurface, w, h);
        }
    }

    // ---------------- frames ----------------

    @Override
    public void onFrame(Bitmap image, float[] temps, int width, int height) {
        // Temperatures count only with one value per pixel; otherwise markers and gain switching
        // are skipped for this frame.
        boolean hasTemps = temps != null && width > 0 && height > 0 && temps.length >= width * height;
        int max = 0, min = 0;
        // One pass finds the first hottest and first coldest pixel; strict comparisons make ties
        // keep the earlier index.
        for (int i = 1; hasTemps && i < width * height; i++) {
            if (temps[i] > temps[max]) max = i;
            if (temps[i] < temps[min]) min = i;
        }
        // indices before temps: a capture on another thread never sees temps without them
        mFrame = image;
        mFrameWidth = width;
        mFrameHeight = height;
        mMaxIndex = max;
        mMinIndex = min;
        mTemps = hasTemps ? temps : null;
        if (hasTemps) {
            // Only the hottest pixel drives gain switching.
            checkGain(temps[max]);
        }
        invalidate();
    }

    /** Auto gain: leave high gain at its clamp, return below 140 °C. */
    private void checkGain(float maxC) {
        if (!mAutoSwitchGain || mGainCallback == null) {
            return;
        }
        // The 10 °C gap between the two thresholds stops the mode from flapping: at 145 °C neither
        // branch fires and the mode stays; the callback fires only on an actual switch.
        if (mCurrentGainMode == 0 && maxC >= HIGH_GAIN_LIMIT) {
            mCurrentGainMode = 1;
            mGainCallback.onGainChange(1);
        } else if (mCurrentGainMode == 1 && maxC < LOW_GAIN_RETURN) {
            mCurrentGainMode = 0;
            mGainCallback.onGainChange(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPreview(canvas, getWidth(), getHeight());
    }

    /** Frame, markers, alarm and draw hint on a w x h canvas. */
    private void drawPreview(Canvas canvas, int w, int h) {
        // A recycled bitmap is skipped and the canvas is left as is.
        if (mFrame != null && !mFrame.isRecycled()) {
            // Stretched with filtering to fill w x h, ignoring the aspect ratio.
            canvas.drawBitmap(mFrame, null, new RectF(0, 0, w, h), mBitmapPaint);
        }
        if (mTemps != null) {
            // Pixel at the middle row and column, e.g. 96 * 256 + 128 = 24704 for a 256 x 192
            // frame.
            int centre = mFrameHeight / 2 * mFrameWidth + mFrameWidth / 2;
            if (mFeatureOpen[0]) drawMarker(canvas, w, h, mHighBt, mMaxIndex);
            if (mFeatureOpen[1]) drawMarker(canvas, w, h, mLowBt, mMinIndex);
            if (mFeatureOpen[2]) drawMarker(canvas, w, h, mCenterBt, centre);
            // The alarm needs the hottest pixel, the one the high marker uses, to be strictly
            // above the threshold.
            if (mAlarmOn && mTemps[mMaxIndex] > mAlarmThreshold) {
                drawAlarm(canvas, w, h, mTemps[mMaxIndex]);
            }
        }
        if (mDrawHint != null && mDrawHint.isNeedDraw()) {
            float sx = mDrawHint.getStartX(), sy = mDrawHint.getStartY();
            float ex = mDrawHint.getEndX(), ey = mDrawHint.getEndY();
            // Type 2 is a line and type 3 a rectangle, drawn as given in view coordinates, not
            // scaled from the frame.
            if (mDrawHint.getType() == 2) {
                canvas.drawLine(sx, sy, ex, ey, mHintPaint);
            } else if (mDrawHint.getType() == 3) {
                // min and max normalise the corners, so a drag in any direction gives the same
                // rectangle.
                canvas.drawRect(Math.min(sx, ex), Math.min(sy, ey), Math.max(sx, ex), Math.max(sy, ey), mHintPaint);
            }
        }
    }

    /** Marker bitmap centred on the frame pixel, its temperature beside it. */
    private void drawMarker(Canvas canvas, int w, int h, Bitmap marker, int index) {
        // Centre of the frame pixel mapped to the view, e.g. column 10 of a 256-wide frame on a
        // 1024 px view gives 10.5 * 1024 / 256 = 42.
        float x = (index % mFrameWidth + 0.5f) * w / mFrameWidth;
        float y = (index / mFrameWidth + 0.5f) * h / mFrameHeight;
        float half = (mMarkerSize > 0 ? mMarkerSize : dp(30)) / 2f;
        if (marker != null && !marker.isRecycled()) {
            canvas.drawBitmap(marker, null, new RectF(x - half, y - half, x + half, y + half), mBitmapPaint);
        }
        String text = formatTemp(mTemps[index]);
        float textWidth = mTextPaint.measureText(text);
        // The text goes right of the marker unless it would pass the right edge, then to the left;
        // Math.max below keeps it from starting off the left edge.
        float tx = x + half + textWidth <= w ? x + half : x - half - textWidth;
        // Baseline a third of the text size below the centre, clamped between one text height from
        // the top and the bottom edge, so the text stays visible.
        float ty = Math.min(Math.max(y + mTextPaint.getTextSize() / 3f, mTextPaint.getTextSize()), h);
        canvas.drawText(text, Math.max(tx, 0), ty, mTextPaint);
    }

    /** Red border and a warning line at the top. */
    private void drawAlarm(Canvas canvas, int w, int h, float maxC) {
        // Inset by half the stroke so the whole border lies inside the canvas.
        float half = mAlarmBorderPaint.getStrokeWidth() / 2f;
        canvas.drawRect(half, half, w - half, h - half, mAlarmBorderPaint);
        String text = getContext().getString(R.string.view_high_temp_alarm, formatTemp(maxC));
        float x = Math.max((w - mAlarmTextPaint.measureText(text)) / 2f, 0);
        canvas.drawText(text, x, mAlarmTextPaint.getTextSize() + dp(8), mAlarmTextPaint);
    }

    /** °C value in the unit the user chose ("temp_unit": 0 °C, 1 °F, 2 K). */
    private String formatTemp(float tempC) {
        return DYConstants.formatTemp(tempC, mSp.getInt("temp_unit", 0));
    }

    // ---------------- photo ----------------

    @Override
    public Bitmap captureBitmap(int width, int height) {
        int viewW = getWidth(), viewH = getHeight();
        // Non-positive sizes mean the view's own size.
        if (width <= 0 || height <= 0) {
            width = viewW;
            height = viewH;
        }
        // Still zero when the view has not been laid out, so nothing can be drawn.
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "captureBitmap: no size");
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // draw as shown on screen, scaled to the requested size
        canvas.save();
        // drawPreview works in view coordinates, so the canvas is scaled from view size to the
        // requested size, e.g. 0.5 for a 1080 x 1920 view captured at 540 x 960.
        if (viewW > 0 && viewH > 0) {
            canvas.scale((float) width / viewW, (float) height / viewH);
            drawPreview(canvas, viewW, viewH);
        } else {
            drawPreview(canvas, width, height);
        }
        canvas.restore();
        // The overlay is scaled by its own size, which can differ from the preview's, and is drawn
        // after the preview so it lies on top.
        if (mContainer != null && mContainer.getWidth() > 0 && mContainer.getHeight() > 0) {
            canvas.save();
            canvas.scale((float) width / mContainer.getWidth(), (float) height / mContainer.getHeight());
            mContainer.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    @Override
    public void onPhotoSaved(String path) {
        if (mPhotoCallback != null) {
            mPhotoCallback.onPhoto(path);
        }
    }

    public void setPhotoCallback(PhotoCallback callback) {
        mPhotoCallback = callback;
    }

    // ---------------- settings from the fragment ----------------

    /** 0 high, 1 low, 2 centre. */
    public void openFeaturePoints(int type) {
        setFeature(type, true);
    }

    public void closeFeaturePoints(int type) {
        setFeature(type, false);
    }

    private void setFeature(int type, boolean open) {
        // Types outside 0..2 are ignored.
        if (type >= 0 && type < mFeatureOpen.length) {
            mFeatureOpen[type] = open;
            invalidate();
        }
    }

    public void setTextureViewGainStateCallback(ITextureViewAutoGainStateCallback callback) {
        mGainCallback = callback;
    }

    public void setAutoSwitchGain(boolean autoSwitchGain) {
        mAutoSwitchGain = autoSwitchGain;
    }

    /** 0 high gain, 1 low gain. */
    public void setCurrentGainMode(int mode) {
        // Sets the mode checkGain compares against, so it must match the camera's actual gain
        // before auto switching starts.
        mCurrentGainMode = mode;
    }

    /** Alarm while the frame's maximum is above thresholdC (°C). */
    public void startTempAlarm(float thresholdC) {
        mAlarmThreshold = thresholdC;
        mAlarmOn = true;
        invalidate();
    }

    public void stopTempAlarm() {
        mAlarmOn = false;
        invalidate();
    }

    /** Marker bitmaps for high, low and centre, drawn sizePx square (normalPoint is not drawn here). */
    public void setFrameBitmap(Bitmap high, Bitmap low, Bitmap center, Bitmap normalPoint, int sizePx) {
        mHighBt = high;
        mLowBt = low;
        mCenterBt = center;
        mMarkerSize = sizePx;
        invalidate();
    }

    /** Markers are drawn straight onto the canvas, so no overlay bitmap is needed. */
    public void iniTempBitmap(int width, int height) {
        Log.d(TAG, "iniTempBitmap: " + width + "x" + height);
    }

    /** Markers follow the frame's temperatures whatever the device, so the type needs no storing. */
    public void setVidPid(DYDeviceType deviceType) {
        Log.d(TAG, "setVidPid: " + deviceType);
    }

    /** Marker text size in px; 0 keeps the default. */
    public void initTempFontSize(int fontSize) {
        if (fontSize > 0) {
            // Applies to marker labels only; the alarm text keeps its own size.
            mTextPaint.setTextSize(fontSize);
            invalidate();
        }
    }

    /** The measuring overlay, drawn into captured photos. */
    public void setDragTempContainer(MeasureTempContainerView container) {
        mContainer = container;
    }

    /** The line or rectangle being drawn (shown while isNeedDraw()). */
    public void setDrawHint(DrawLineRectHint hint) {
        mDrawHint = hint;
        invalidate();
    }

    /**
     * Both use the current display metrics, e.g. dp(4) is 12 px at density 3; sp also follows the
     * user's font scale.
     */
    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }
}
