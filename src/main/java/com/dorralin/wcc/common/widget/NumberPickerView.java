/*
 * Draws a wrapping three-row wheel over mDisplayedValues and turns touch input into value steps.
 * onTouchEvent adds up vertical drag in mOffset, and each half row crossed calls step, which wraps
 * mValue modulo the array length, redraws, and calls the listener only when the value really
 * changed. onDraw paints the rows around mValue, shifted by the leftover mOffset. A tap (a gesture
 * that never moved more than four density units) steps by one, depending on which outer row it
 * ended in. setValue and refreshByNewDisplayedValues change the state without calling the
 * listener.
 */
package com.dorralin.wcc.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel of displayed values showing three rows: the previous value above, the
 * current one in the centre, the next one below (the wheel wraps around).
 * Dragging up by one row height moves to the next value, dragging down to the previous one;
 * a tap above the centre row picks the previous value, below it the next one.
 */
public class NumberPickerView extends View {
    /**
     * Sets the row height to a third of the view height; onDraw's separators at rowH and 2*rowH
     * and the tap zones in onTouchEvent assume three rows.
     */
    private static final int ROWS = 3;

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private String[] mDisplayedValues = new String[]{"0"};
    private int mValue = 0;
    private OnValueChangeListener mListener;

    /**
     * mLastY holds the previous event's y, so each ACTION_MOVE adds only its own increment to
     * mOffset; mDownY stays at the press point and decides tap versus drag.
     */
    private float mLastY;
    private float mDownY;
    private float mOffset;      // drag offset within one row, in pixels
    private boolean mMoved;

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Replaces the values and clamps mValue into 0..length-1; with an empty array mValue ends at
     * 0, and step and onDraw then return early because the length is 0. The listener is not
     * called.
     */
    public void refreshByNewDisplayedValues(String[] values) {
        mDisplayedValues = values;
        if (mValue >= values.length) mValue = values.length - 1;
        if (mValue < 0) mValue = 0;
        invalidate();
    }

    /** Sets the value without reporting it. */
    public void setValue(int value) {
        if (value >= 0 && value < mDisplayedValues.length) {
            mValue = value;
            invalidate();
        }
    }

    public int getValue() {
        return mValue;
    }

    public int getMinValue() {
        return 0;
    }

    public String[] getDisplayedValues() {
        return mDisplayedValues;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    private float rowHeight() {
        return getHeight() / (float) ROWS;
    }

    /** Moves the value by one step (wrapping) and reports it. */
    private void step(int delta) {
        int n = mDisplayedValues.length;
        if (n == 0) return;
        int old = mValue;
        // The double modulo keeps the result non-negative, because Java's % takes the sign of the
        // dividend: with n = 5, mValue 0 and delta -1, (-1 % 5 + 5) % 5 = 4, which wraps to the
        // last value.
        mValue = ((mValue + delta) % n + n) % n;
        invalidate();
        // With a single value every step wraps back to the same index, so nothing is reported.
        if (mListener != null && old != mValue) {
            mListener.onValueChange(this, old, mValue);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40 by 120 density units when the parent allows it; a height of 120 gives three
        // 40-unit rows.
        setMeasuredDimension(resolveSize((int) (40 * mDensity), widthMeasureSpec),
                resolveSize((int) (120 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = mDisplayedValues.length;
        if (n == 0) return;
        float rowH = rowHeight();
        float cx = getWidth() / 2f;
        // centre row frame
        mPaint.setColor(0x66FFFFFF);
        mPaint.setStrokeWidth(mDensity);
        canvas.drawLine(0, rowH, getWidth(), rowH, mPaint);
        canvas.drawLine(0, rowH * 2, getWidth(), rowH * 2, mPaint);
        // Draws two rows past the centre on each side so text sliding in during a drag is already
        // there; the check below skips any row whose centre lies more than a row outside the view.
        for (int i = -2; i <= 2; i++) {
            float centreY = rowH * 1.5f + i * rowH + mOffset;
            if (centreY < -rowH || centreY > getHeight() + rowH) continue;
            String text = mDisplayedValues[((mValue + i) % n + n) % n];
            boolean centre = i == 0;
            mPaint.setColor(centre ? Color.WHITE : Color.GRAY);
            mPaint.setTextSize(rowH * (centre ? 0.6f : 0.45f));
            // Centres the text vertically: ascent is negative, so subtracting half of ascent plus
            // descent moves the baseline from centreY down to the middle of the glyph box.
            float baseline = centreY - (mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(text, cx, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float y = event.getY();
        float rowH = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                mOffset = 0;
                mMoved = false;
                // Keeps a scrolling parent from taking the gesture over once it starts moving.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(y - mDownY) > 4 * mDensity) mMoved = true;
                mOffset += y - mLastY;
                mLastY = y;
                // each full row dragged is one step: up = next value, down = previous value
                while (rowH > 0 && mOffset <= -rowH / 2) {
                    mOffset += rowH;
                    step(1);
                }
                while (rowH > 0 && mOffset >= rowH / 2) {
                    mOffset -= rowH;
                    step(-1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a gesture that never went more than 4 density units from the press counts
                // as a tap; a tap in the centre row leaves the value unchanged.
                if (!mMoved) {
                    if (y < rowH) {
                        step(-1);
                    } else if (y > rowH * 2) {
                        step(1);
                    }
                }
                // Drops any leftover partial drag so the wheel snaps back to the centred value.
                mOffset = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
