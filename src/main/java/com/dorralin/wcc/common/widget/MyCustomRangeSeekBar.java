/*
 * Vertical range selector drawn over a palette strip. The user drags two thumbs to pick a
 * sub-range, holds a thumb to lock both, or taps the top or bottom label to ask for a new upper or
 * lower bound, which blinks until setMaxTemp or setMinTemp arrives. Thumb positions are kept as
 * fractions 0..1 and turned into temperatures against hi() and lo() on demand, so the thumbs
 * follow the frame's range as setFrameTemp updates it. Touch events drive a small state machine,
 * and posted runnables handle long press, blinking and the timed warning; all are removed on
 * detach.
 */
package com.dorralin.wcc.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dorralin.wcc.R;
import com.dorralin.wcc.constans.DYConstants;

import java.util.List;

/**
 * Vertical temperature bar: the palette strip (hot at the top), the max label above it and the
 * min label below it, and two thumbs (max above, min below) that select a range of the strip.
 * A thumb at percent p stands for lo + p * (hi - lo), where hi/lo are the bounds set by
 * setMaxTemp/setMinTemp or else the frame's highest/lowest temperature (°C).
 * Listener percents are on a 0..100 scale; temperatures are °C, the max thumb's first, then the
 * min thumb's.
 */
public class MyCustomRangeSeekBar extends View {
    private static final String TAG = "MyCustomRangeSeekBar";
    /**
     * How long a thumb must be held still before lockThumbs runs.
     */
    private static final long LONG_PRESS_MS = 500;
    /**
     * Half-period of the blinking label.
     */
    private static final long GLINT_MS = 400;
    private static final long WARN_MS = 1500;
    /**
     * Values for the touch, label and blink targets.
     */
    private static final int NONE = 0, MAX = 1, MIN = 2;

    public interface ThumbListener {
        void onThumbLocked(boolean isMax, float percentMin, float percentMax, float tempMin, float tempMax);

        void thumbChanged(float percentMin, float percentMax, float tempMin, float tempMax);

        void onUpMinThumb(float percentMin, float percentMax, float tempMin, float tempMax);

        void onUpMaxThumb(float percentMin, float percentMax, float tempMin, float tempMax);

        void onMinMove(float percentMin, float percentMax, float tempMin, float tempMax);

        void onMaxMove(float percentMin, float percentMax, float tempMin, float tempMax);

        void onSetMax(float percentMin, float percentMax, float tempMin, float tempMax);

        void onSetMin(float percentMin, float percentMax, float tempMin, float tempMax);
    }

    /** True while the warning of warnSetMaxMin is shown. */
    public boolean isTaskRunning = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final RectF mRect = new RectF();

    private List<Bitmap> mStrips;
    /**
     * Index into mStrips; an index outside the list draws a grey strip.
     */
    private int mPalette = 0;
    private int mWidgetMode = 0;
    private int mTempUnit = 0;
    /**
     * NaN until the first setFrameTemp; labels then show -- and percentOf returns 0.
     */
    private float mFrameMin = Float.NaN, mFrameMax = Float.NaN;
    /**
     * NaN means no user bound, so hi() and lo() fall back to the frame's extremes.
     */
    private float mMinBound = Float.NaN, mMaxBound = Float.NaN;
    /**
     * Fractions 0..1; every setter and moveThumb keep mPercentMin <= mPercentMax.
     */
    private double mPercentMin = 0d, mPercentMax = 1d;
    /**
     * While true, the thumbs are drawn orange and cannot be picked up; labels still respond.
     */
    private boolean mLocked = false;
    private ThumbListener mThumbListener;

    // touch state
    private int mTouchTarget = NONE;     // thumb being dragged
    private int mLabelTarget = NONE;     // label pressed
    /**
     * Set once the finger moves more than 4 dp from mDownY; it cancels the long press and
     * separates a drag from a tap.
     */
    private boolean mMoved = false;
    private float mDownY;
    // glint state
    private int mGlint = NONE;
    /**
     * Phase of the blink; false hides the blinking label.
     */
    private boolean mGlintOn = true;

    /**
     * Posted on a down near a thumb; removed on move, up, cancel and detach.
     */
    private final Runnable mLongPress = this::lockThumbs;
    private final Runnable mGlintTask = new Runnable() {
        @Override
        public void run() {
            mGlintOn = !mGlintOn;
            invalidate();
            // Reposts itself, so blinking continues until StopGlint or detach removes it.
            postDelayed(this, GLINT_MS);
        }
    };
    private final Runnable mWarnEnd = () -> {
        isTaskRunning = false;
        invalidate();
    };

    public MyCustomRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setmThumbListener(ThumbListener listener) {
        mThumbListener = listener;
    }

    public void setmProgressBarSelectBgList(List<Bitmap> strips) {
        mStrips = strips;
        invalidate();
    }

    /** Palette index 0..5 into the strip list. */
    public void setPalette(int index) {
        mPalette = index;
        invalidate();
    }

    /** The frame's lowest and highest temperature in °C (called per frame). */
    public void setFrameTemp(float minC, float maxC) {
        mFrameMin = minC;
        mFrameMax = maxC;
        invalidate();
    }

    /** 0 °C, 1 °F, 2 K. */
    public void setTempUnit(int unitIndex) {
        mTempUnit = unitIndex;
        invalidate();
    }

    /** 0 normal, 1 fixed bar (no thumbs, no touch on the thumbs). */
    public void setWidgetMode(int mode) {
        mWidgetMode = mode;
        invalidate();
    }

    public void setThumbLockState(boolean locked) {
        mLocked = locked;
        invalidate();
    }

    public boolean getThumbLockState() {
        return mLocked;
    }

    /** Also clears the max bound of setMaxTemp (the fragment calls this on reset and start). */
    public void setPercentSelectedMaxValue(double percent) {
        // Clamped to no less than the current minimum, so when raising both values set the maximum
        // first.
        mPercentMax = clamp(percent, mPercentMin, 1d);
        mMaxBound = Float.NaN;
        invalidate();
    }

    /** Also clears the min bound of setMinTemp. */
    public void setPercentSelectedMinValue(double percent) {
        // Clamped to no more than the current maximum, so when lowering both values set the
        // minimum first.
        mPercentMin = clamp(percent, 0d, mPercentMax);
        mMinBound = Float.NaN;
        invalidate();
    }

    /** New upper bound (°C): the max thumb goes to the top, the min thumb keeps its temperature. */
    public void setMaxTemp(float maxC) {
        // Read before the bound changes, so the min thumb's temperature comes from the old range;
        // e.g. range 20..40 with the min thumb at 0.25 (25 °C), then setMaxTemp(30) puts it at (25
        // - 20) / 10 = 0.5.
        float tMin = thumbTemp(mPercentMin);
        mMaxBound = maxC;
        mPercentMax = 1d;
        mPercentMin = percentOf(tMin);
        StopGlint(); // the asked bound is set
        invalidate();
    }

    /** New lower bound (°C): the min thumb goes to the bottom, the max thumb keeps its temperature. */
    public void setMinTemp(float minC) {
        // Mirror of setMaxTemp: the max thumb's temperature is taken from the old range and
        // re-expressed against the new one.
        float tMax = thumbTemp(mPercentMax);
        mMinBound = minC;
        mPercentMin = 0d;
        mPercentMax = percentOf(tMax);
        StopGlint(); // the asked bound is set
        invalidate();
    }

    public void StopGlint() {
        removeCallbacks(mGlintTask);
        mGlint = NONE;
        mGlintOn = true;
        invalidate();
    }

    /** Shows the warning text in red for WARN_MS. */
    public void warnSetMaxMin() {
        // Reposting restarts the timer, so repeated warnings extend it rather than stacking.
        isTaskRunning = true;
        removeCallbacks(mWarnEnd);
        postDelayed(mWarnEnd, WARN_MS);
        invalidate();
    }

    // ---- rules ----

    private float hi() {
        return Float.isNaN(mMaxBound) ? mFrameMax : mMaxBound;
    }

    private float lo() {
        return Float.isNaN(mMinBound) ? mFrameMin : mMinBound;
    }

    private float thumbTemp(double percent) {
        // Linear: 0 gives lo() and 1 gives hi(); NaN while neither a frame nor a bound is set.
        return (float) (lo() + percent * (hi() - lo()));
    }

    private double percentOf(float tempC) {
        float span = hi() - lo();
        // With no usable range (NaN, or equal or inverted bounds) the thumb goes to the bottom;
        // temperatures outside the range clamp to 0 or 1.
        if (Float.isNaN(tempC) || Float.isNaN(span) || span <= 0) return 0d;
        return clamp((tempC - lo()) / span, 0d, 1d);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    // ---- geometry: labels at top and bottom, thumbs between yTop and yBottom ----

    private float labelHeight() {
        // Room for one label at each end, 2.2 text sizes tall.
        return mTextPaint.getTextSize() * 2.2f;
    }

    private float thumbHeight() {
        return 10 * mDensity;
    }

    private float yTop() {
        // The thumb track is inset by half a thumb, so a thumb at 0 or 1 stays clear of the
        // labels.
        return labelHeight() + thumbHeight() / 2;
    }

    private float yBottom() {
        return getHeight() - labelHeight() - thumbHeight() / 2;
    }

    private float yOf(double percent) {
        // Percent 1 is at the top; e.g. with yTop 76 and yBottom 514, 0.5 maps to 514 - 0.5 * 438
        // = 295.
        return (float) (yBottom() - percent * (yBottom() - yTop()));
    }

    private double percentAt(float y) {
        float span = yBottom() - yTop();
        // Inverse of yOf, clamped to 0..1 so a drag past either end pins the thumb; 0 if the view
        // is too short for a track.
        return span <= 0 ? 0d : clamp((yBottom() - y) / span, 0d, 1d);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 56 x 240 dp, but resolveSize lets an exact or at-most size from the parent win.
        setMeasuredDimension(resolveSize((int) (56 * mDensity), widthMeasureSpec),
                resolveSize((int) (240 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float cx = w / 2;
        // The strip is one third of the view's width, centred.
        float stripHalf = w / 6;
        mRect.set(cx - stripHalf, yTop(), cx + stripHalf, yBottom());
        drawStrip(canvas, mRect);

        if (mWidgetMode == 0) {
            // dim the parts outside the selected range
            float yMax = yOf(mPercentMax), yMin = yOf(mPercentMin);
            // Translucent black covers the strip above the max thumb and below the min thumb.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x99000000);
            canvas.drawRect(mRect.left, mRect.top, mRect.right, yMax, mPaint);
            canvas.drawRect(mRect.left, yMin, mRect.right, mRect.bottom, mPaint);
            drawThumb(canvas, yMax);
            drawThumb(canvas, yMin);
        }

        // labels
        float baseOffset = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
        // The baseOffset above moves each baseline so the text is centred on its label band; red
        // replaces white while the warning is shown.
        int normal = isTaskRunning ? Color.RED : Color.WHITE;
        // A blinking label is skipped in the off phase and drawn yellow in the on phase.
        if (!(mGlint == MAX && !mGlintOn)) {
            mTextPaint.setColor(mGlint == MAX ? Color.YELLOW : normal);
            // Labels show the effective bounds hi() and lo(), not the thumb temperatures.
            canvas.drawText(format(hi()), cx, labelHeight() / 2 + baseOffset, mTextPaint);
        }
        if (!(mGlint == MIN && !mGlintOn)) {
            mTextPaint.setColor(mGlint == MIN ? Color.YELLOW : normal);
            canvas.drawText(format(lo()), cx, getHeight() - labelHeight() / 2 + baseOffset, mTextPaint);
        }
        if (isTaskRunning) {
            // warning text along the strip
            canvas.save();
            // Rotated -90 degrees about the view centre, so the text reads bottom to top along the
            // strip.
            canvas.rotate(-90, cx, getHeight() / 2f);
            mTextPaint.setColor(Color.RED);
            canvas.drawText(getResources().getString(R.string.widgets_seekbar_warn), cx, getHeight() / 2f + baseOffset, mTextPaint);
            canvas.restore();
        }
    }

    private void drawStrip(Canvas canvas, RectF rect) {
        // A missing list or an out-of-range palette index falls back to a plain grey strip.
        Bitmap strip = (mStrips != null && mPalette >= 0 && mPalette < mStrips.size()) ? mStrips.get(mPalette) : null;
        if (strip == null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.GRAY);
            canvas.drawRect(rect, mPaint);
            return;
        }
        canvas.save();
        if (strip.getWidth() > strip.getHeight()) {
            // a horizontal strip (coldest at the left) is turned so the coldest end is at the bottom
            canvas.translate(rect.left, rect.bottom);
            // After the origin moves to the strip's bottom-left and the canvas rotates, the
            // bitmap's x axis runs upward over rect.height() and its y axis rightward over
            // rect.width(), hence the swapped destination size.
            canvas.rotate(-90);
            canvas.drawBitmap(strip, null, new RectF(0, 0, rect.height(), rect.width()), null);
        } else {
            // a vertical strip (as CreateBitmap makes it) already has the hottest end at the top
            canvas.drawBitmap(strip, null, rect, null);
        }
        canvas.restore();
    }

    private void drawThumb(Canvas canvas, float y) {
        float h = thumbHeight();
        mPaint.setStyle(Paint.Style.FILL);
        // Orange while locked, white otherwise.
        mPaint.setColor(mLocked ? 0xFFFF9800 : Color.WHITE);
        float pad = 4 * mDensity;
        canvas.drawRoundRect(mRect.left - pad, y - h / 2, mRect.right + pad, y + h / 2, h / 2, h / 2, mPaint);
    }

    private String format(float tempC) {
        // Shows -- until a temperature is known.
        if (Float.isNaN(tempC)) return "--";
        return DYConstants.formatTemp(tempC, mTempUnit);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMoved = false;
                mDownY = y;
                mTouchTarget = NONE;
                mLabelTarget = NONE;
                // The label bands take priority over the thumbs, so a thumb is grabbed only inside
                // the track area.
                if (y < labelHeight()) {
                    mLabelTarget = MAX;
                } else if (y > getHeight() - labelHeight()) {
                    mLabelTarget = MIN;
                } else if (mWidgetMode == 0 && !mLocked) {
                    mTouchTarget = nearestThumb(y);
                    if (mTouchTarget != NONE) {
                        postDelayed(mLongPress, LONG_PRESS_MS);
                    }
                }
                // Stops a scrolling parent from taking the gesture mid-drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A 4 dp slop separates a drag from a hold or tap; once exceeded, the long press
                // stays cancelled for this gesture.
                if (!mMoved && Math.abs(y - mDownY) > 4 * mDensity) {
                    mMoved = true;
                    removeCallbacks(mLongPress);
                }
                if (mMoved && mTouchTarget != NONE) {
                    moveThumb(y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPress);
                // A dragged thumb reports its final state; a label counts only if the finger never
                // moved, so sliding off a label triggers nothing.
                if (mTouchTarget != NONE && mMoved) {
                    notifyUp(mTouchTarget);
                } else if (mLabelTarget != NONE && !mMoved) {
                    tapLabel(mLabelTarget);
                }
                mTouchTarget = NONE;
                mLabelTarget = NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the gesture without notifying the listener.
                removeCallbacks(mLongPress);
                mTouchTarget = NONE;
                mLabelTarget = NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int nearestThumb(float y) {
        // A touch more than 24 dp from both thumbs grabs nothing.
        float slop = 24 * mDensity;
        float dMax = Math.abs(y - yOf(mPercentMax));
        float dMin = Math.abs(y - yOf(mPercentMin));
        if (Math.min(dMax, dMin) > slop) return NONE;
        // Equal distances, as when the thumbs overlap: touching above takes the max thumb and
        // touching below or exactly on them takes the min thumb, so they can be pulled apart.
        if (dMax == dMin) return y < yOf(mPercentMax) ? MAX : MIN; // overlapping thumbs
        return dMax < dMin ? MAX : MIN;
    }

    private void moveThumb(float y) {
        double p = percentAt(y);
        if (mTouchTarget == MAX) {
            // Each thumb is clamped by the other, so they can meet but never cross.
            mPercentMax = clamp(p, mPercentMin, 1d);
        } else {
            mPercentMin = clamp(p, 0d, mPercentMax);
        }
        invalidate();
        if (mThumbListener == null) return;
        if (mTouchTarget == MAX) {
            // The listener gets percents on 0..100 and the max thumb's temperature before the min
            // thumb's, as in every callback here.
            mThumbListener.onMaxMove(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        } else {
            mThumbListener.onMinMove(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        }
    }

    private void notifyUp(int target) {
        if (mThumbListener == null) return;
        // thumbChanged always comes first, then the up event for that thumb.
        mThumbListener.thumbChanged(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        if (target == MAX) {
            mThumbListener.onUpMaxThumb(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        } else {
            mThumbListener.onUpMinThumb(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        }
    }

    private void lockThumbs() {
        // Only a thumb still held without moving qualifies; otherwise the timeout does nothing.
        if (mTouchTarget == NONE || mMoved) return;
        Log.d(TAG, "lockThumbs: " + (mTouchTarget == MAX ? "max" : "min"));
        mLocked = true;
        boolean isMax = mTouchTarget == MAX;
        // Clearing the target means the following ACTION_UP sends no up events, and later downs
        // pick no thumb until setThumbLockState(false).
        mTouchTarget = NONE;
        invalidate();
        if (mThumbListener != null) {
            mThumbListener.onThumbLocked(isMax, pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        }
    }

    private void tapLabel(int target) {
        // Starts the blink in its visible phase and replaces any blink already running on the
        // other label.
        mGlint = target;
        mGlintOn = true;
        removeCallbacks(mGlintTask);
        postDelayed(mGlintTask, GLINT_MS);
        invalidate();
        if (mThumbListener == null) return;
        if (target == MAX) {
            mThumbListener.onSetMax(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        } else {
            mThumbListener.onSetMin(pMin(), pMax(), maxThumbTemp(), minThumbTemp());
        }
    }

    private float pMin() {
        // Listener percents are 0..100, e.g. 0.25 becomes 25.
        return (float) (mPercentMin * 100);
    }

    private float pMax() {
        return (float) (mPercentMax * 100);
    }

    /** Temperature of the max thumb (°C). */
    private float maxThumbTemp() {
        return thumbTemp(mPercentMax);
    }

    /** Temperature of the min thumb (°C). */
    private float minThumbTemp() {
        return thumbTemp(mPercentMin);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every posted runnable so none runs on a detached view, and clears the warning
        // and the blink target so a re-attached bar starts plain.
        removeCallbacks(mLongPress);
        removeCallbacks(mGlintTask);
        removeCallbacks(mWarnEnd);
        isTaskRunning = false;
        mGlint = NONE;
        super.onDetachedFromWindow();
    }
}
