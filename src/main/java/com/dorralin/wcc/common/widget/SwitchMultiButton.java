/*
 * Draws a segmented row of equal-width tabs and maps the x position of a tap to a tab index. The
 * constructor reads the tab texts from the layout's entries attribute, or falls back to two string
 * resources, and setText can replace them later. onDraw fills the selected tab in the highlight
 * colour chosen by mCondition (grey when disabled), then draws the outline, dividers and texts.
 * setSelectedTab is the path the touch handler uses to change the selection, and it calls the
 * listener only when asked.
 */
package com.dorralin.wcc.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dorralin.wcc.R;

/**
 * A row of equal tabs, one selected. Tab texts come from android:entries (a string-array),
 * else on/off. A tap on a tab selects it and reports (position, text); a disabled switch is grey
 * and ignores taps.
 */
public class SwitchMultiButton extends View {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    // highlight colour per condition (index = condition, others use the first)
    private static final int[] CONDITION_COLORS = {0xFF2196F3, 0xFFFF5722, 0xFF4CAF50, 0xFF03A9F4};
    private static final int DISABLED_COLOR = 0xFF888888;

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;
    private String[] mTabs;
    private int mSelectedTab = 0;
    private int mCondition = 0;
    private OnSwitchListener mListener;

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        // getAttributeResourceValue returns the default 0 when the attribute is absent, and a null
        // attrs is treated the same way; either case takes the two-tab fallback.
        int entries = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
        if (entries != 0) {
            mTabs = getResources().getStringArray(entries);
        } else {
            mTabs = new String[]{context.getString(R.string.widgets_switch_on), context.getString(R.string.widgets_switch_off)};
        }
    }

    /**
     * Returns this for chaining. A selection past the new end resets to the first tab without
     * calling the listener; requestLayout is needed because the measured width grows with the tab
     * count.
     */
    public SwitchMultiButton setText(String... texts) {
        mTabs = texts;
        if (mSelectedTab >= texts.length) mSelectedTab = 0;
        requestLayout();
        invalidate();
        return this;
    }

    /** Picks the selected tab's highlight colour. */
    public void setCondition(int condition) {
        // Any value outside the colour table falls back to the first entry in highlightColor, so
        // this setter needs no range check.
        mCondition = condition;
        invalidate();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        mListener = listener;
    }

    public void setSelectedTab(int index, boolean notify) {
        // Out-of-range indices are ignored. When notify is true the listener is called even if
        // index is already the selected tab.
        if (index < 0 || index >= mTabs.length) return;
        mSelectedTab = index;
        invalidate();
        if (notify && mListener != null) {
            mListener.onSwitch(index, mTabs[index]);
        }
    }

    private int highlightColor() {
        if (!isEnabled()) return DISABLED_COLOR;
        return mCondition >= 0 && mCondition < CONDITION_COLORS.length ? CONDITION_COLORS[mCondition] : CONDITION_COLORS[0];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 56 density units per tab (at least one tab's worth for an empty array) by 32
        // units high; resolveSize lets an exact or at-most spec from the parent override these.
        setMeasuredDimension(resolveSize((int) (56 * mDensity * Math.max(1, mTabs.length)), widthMeasureSpec),
                resolveSize((int) (32 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = mTabs.length;
        if (n == 0) return;
        float stroke = mDensity;
        float tabW = getWidth() / (float) n;
        float radius = 4 * mDensity;
        int color = highlightColor();
        // selected tab filled
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        // Insets the filled tab by one stroke on every side so it sits inside the outline drawn
        // next.
        mRect.set(tabW * mSelectedTab + stroke, stroke, tabW * (mSelectedTab + 1) - stroke, getHeight() - stroke);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // outline and dividers
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        // Half-stroke insets keep the whole outline, whose stroke is centred on the path, inside
        // the view bounds.
        mRect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        for (int i = 1; i < n; i++) {
            canvas.drawLine(tabW * i, 0, tabW * i, getHeight(), mPaint);
        }
        // texts
        mPaint.setStyle(Paint.Style.FILL);
        float baseline = getHeight() / 2f - (mPaint.ascent() + mPaint.descent()) / 2;
        for (int i = 0; i < n; i++) {
            // The selected tab's text is white on its filled background; the other tabs use the
            // highlight colour on the unfilled background.
            mPaint.setColor(i == mSelectedTab ? Color.WHITE : color);
            canvas.drawText(mTabs[i], tabW * i + tabW / 2, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mTabs.length == 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP selects, using the position where the finger lifts. With width 300
            // and 3 tabs each tab is 100 px wide, so x = 250 gives index 2. The clamp covers a
            // lift outside the view, where x can be negative or past the width.
            int index = (int) (event.getX() / (getWidth() / (float) mTabs.length));
            setSelectedTab(Math.max(0, Math.min(mTabs.length - 1, index)), true);
        }
        // Returning true for every action, including DOWN, is what lets this view receive the
        // later UP event.
        return true;
    }
}
