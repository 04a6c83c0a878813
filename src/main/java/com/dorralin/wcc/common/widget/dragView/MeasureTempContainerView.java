/*
 * Lets the user place point, line and rectangle probes by touch, keeps them in mEntities in view
 * pixels and redraws them with their max/min read-outs. Each frame arrives through
 * updateTemperature. It stores the frame, pushes the frame's range to the seek bar and recomputes
 * every entity, mapping view pixels to frame pixels with scaleX/scaleY. onTouchEvent turns a
 * gesture into one of four things: moving the selected entity, a rubber-band line or rectangle
 * reported through onAddChildDataListener, a selection, or a new point. onTouchUp commits the
 * result. mSelected is shared state: it sets the yellow colour, places the delete tool and decides
 * which entity a drag may move.
 */
package com.dorralin.wcc.common.widget.dragView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorralin.wcc.common.widget.MyCustomRangeSeekBar;
import com.dorralin.wcc.constans.DYConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The measuring overlay over the preview (same bounds). It draws its points, lines and
 * rectangles itself with their read-outs from the last frame; its only child view is the
 * delete tool of the selected entity.
 */
public class MeasureTempContainerView extends FrameLayout {
    private static final String TAG = "MeasureTempContainer";

    public static String[] tempSuffixList = {"°C", "°F", "K"};

    /** Reports the line or rectangle being dragged. */
    public interface onAddChildDataListener {
        void onIsEventActionMove(DrawLineRectHint draw);

        void onIsEventActionUp(DrawLineRectHint draw);
    }

    /** Reports the entities' tools and changes. action 0 is delete. */
    public interface OnChildToolsClickListener {
        void onChildToolsClick(MeasureEntity entity, int action);

        void onRectChangedListener();

        void onClearAllListener();

        void onSetParentUnselect();
    }

    /**
     * Order matters: findEntityAt searches from the end so the newest entity wins, and
     * getAreaIntArray returns rectangles in this order.
     */
    private final List<MeasureEntity> mEntities = new ArrayList<>();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mDeleteTool;
    /**
     * Used as the drag threshold and also as the minimum rectangle width and height.
     */
    private final float mTouchSlop;
    private final float mDensity;

    private boolean mConnect;
    /**
     * Stays -1 until setDrawTempMode is called, so touches can select and move entities but never
     * start a line or rectangle or add a point.
     */
    private int mDrawTempMode = -1;
    private int mTempSuffix;
    private boolean mHighTempAlarm;
    private float mHighTempThreshold;
    /**
     * Last frame, kept by reference; while it is null, updateEntity does nothing.
     */
    private float[] mTemps;
    private int mFrameWidth;
    private int mFrameHeight;
    private MyCustomRangeSeekBar mSeekBar;
    private ModePreviewListener mModePreviewListener;
    private boolean mModePreviewCallBackControl = true;
    private onAddChildDataListener mAddChildDataListener;
    private OnChildToolsClickListener mChildToolsClickListener;
    /**
     * Set only by select and cleared only by setAllChildUnSelect, which also show and hide the
     * delete tool, so the tool is visible exactly while this is non-null.
     */
    private MeasureEntity mSelected;

    // Touch state of one gesture.
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    /**
     * Turns true once the finger is more than mTouchSlop from the down point, and is reset only by
     * the next ACTION_DOWN.
     */
    private boolean mDragging;
    /**
     * The entity moved in this gesture; it can only be the entity that was already selected when
     * the finger went down inside it.
     */
    private MeasureEntity mMoving;
    /**
     * Rubber-band line or rectangle of this gesture, created only in modes 2 and 3 and only when
     * no entity is being moved.
     */
    private DrawLineRectHint mHint;

    public MeasureTempContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this call the entities would never be
        // drawn.
        setWillNotDraw(false);
        mDensity = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTextPaint.setShadowLayer(2 * mDensity, 0, 0, Color.BLACK);

        // The delete tool shown next to the selected entity.
        mDeleteTool = new TextView(context);
        mDeleteTool.setText("×");
        mDeleteTool.setTextColor(Color.WHITE);
        mDeleteTool.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.RED);
        mDeleteTool.setBackground(bg);
        int size = (int) (24 * mDensity);
        // The tool is the only child, and children are drawn after onDraw, so it always sits above
        // the lines.
        addView(mDeleteTool, new LayoutParams(size, size));
        mDeleteTool.setVisibility(GONE);
        // The click only reports action 0 for the selected entity and removes nothing itself; the
        // entity stays in the list until deleteChildView is called.
        mDeleteTool.setOnClickListener(v -> {
            if (mSelected != null && mChildToolsClickListener != null) {
                mChildToolsClickListener.onChildToolsClick(mSelected, 0);
            }
        });
    }

    public void setConnect(boolean connect) {
        mConnect = connect;
    }

    /** 1 point, 2 line, 3 rectangle, -1 off. */
    public void setDrawTempMode(int mode) {
        mDrawTempMode = mode;
    }

    /**
     * The seek bar gets the same index so both show one unit; DYConstants.formatTemp falls back to
     * °C for an index outside 0..2.
     */
    public void setTempSuffix(int unitIndex) {
        mTempSuffix = unitIndex;
        if (mSeekBar != null) {
            mSeekBar.setTempUnit(unitIndex);
        }
        invalidate();
    }

    public void setmSeekBar(MyCustomRangeSeekBar seekBar) {
        mSeekBar = seekBar;
    }

    /** Registering a listener turns its call-backs on again. */
    public void setModePreviewListener(ModePreviewListener listener) {
        mModePreviewListener = listener;
        mModePreviewCallBackControl = true;
    }

    public void setModePreviewCallBackControl(boolean control) {
        mModePreviewCallBackControl = control;
    }

    public void setAddChildDataListener(onAddChildDataListener listener) {
        mAddChildDataListener = listener;
    }

    public void setChildToolsClickListener(OnChildToolsClickListener listener) {
        mChildToolsClickListener = listener;
    }

    /** threshold in °C: read-outs above it are drawn red. */
    public void openHighTempAlarm(float threshold) {
        mHighTempAlarm = true;
        mHighTempThreshold = threshold;
        invalidate();
    }

    public void closeHighTempAlarm() {
        mHighTempAlarm = false;
        invalidate();
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    /** Called by the camera handler for every frame (temperatures in °C, row-major). */
    public void updateTemperature(float[] temps, int width, int height) {
        // Stored before the scan so the updateEntity calls below read this frame.
        mTemps = temps;
        mFrameWidth = width;
        mFrameHeight = height;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // Scans exactly width * height values. With a zero width or height the loop is skipped,
        // and the seek bar gets Float.MAX_VALUE and -Float.MAX_VALUE.
        for (int i = 0; i < width * height; i++) {
            min = Math.min(min, temps[i]);
            max = Math.max(max, temps[i]);
        }
        if (mSeekBar != null) {
            mSeekBar.setFrameTemp(min, max);
        }
        // Every read-out is recomputed on each frame, then a single invalidate redraws them all.
        for (MeasureEntity entity : mEntities) {
            updateEntity(entity);
        }
        invalidate();
    }

    public void clearAll() {
        // The list is emptied and the delete tool hidden before the listener is told, so the
        // listener sees an empty overlay.
        mEntities.clear();
        setAllChildUnSelect();
        invalidate();
        if (mChildToolsClickListener != null) {
            mChildToolsClickListener.onClearAllListener();
        }
    }

    public void deleteChildView(MeasureEntity entity) {
        // Removing an entity that is not in the list changes nothing but still redraws; no
        // listener is told either way.
        mEntities.remove(entity);
        if (entity == mSelected) {
            setAllChildUnSelect();
        }
        invalidate();
    }

    public void setAllChildUnSelect() {
        mSelected = null;
        mDeleteTool.setVisibility(GONE);
        invalidate();
    }

    /** Adds the whole-frame area rectangle (the preview's size), once. */
    public void openAreaCheck(int viewW, int viewH) {
        // Duplicates are detected by exact bounds in view pixels, so a call with different sizes
        // adds another rectangle.
        for (MeasureEntity e : mEntities) {
            if (e.getType() == MeasureEntity.TYPE_RECT && e.getStartX() == 0 && e.getStartY() == 0
                    && e.getEndX() == viewW && e.getEndY() == viewH) {
                return;
            }
        }
        // This goes through addEntity, not addChild: the selection stays, and neither
        // onRectChangedListener nor onModeChanged is called.
        addEntity(new MeasureEntity(MeasureEntity.TYPE_RECT, 0, 0, viewW, viewH));
    }

    /** 4 ints per rectangle: x1, y1, x2, y2 in frame pixels; null when there is none. */
    public int[] getAreaIntArray() {
        List<MeasureEntity> rects = new ArrayList<>();
        for (MeasureEntity e : mEntities) {
            if (e.getType() == MeasureEntity.TYPE_RECT) rects.add(e);
        }
        if (rects.isEmpty()) return null;
        // Before a frame arrives the bounds fall back to the view size and scaleX/scaleY return 1,
        // so the values stay in view pixels.
        int fw = mFrameWidth > 0 ? mFrameWidth : getWidth();
        int fh = mFrameHeight > 0 ? mFrameHeight : getHeight();
        int[] area = new int[rects.size() * 4];
        for (int i = 0; i < rects.size(); i++) {
            MeasureEntity e = rects.get(i);
            // Example: a 256x192 frame on a 1024x768 view gives a scale of 0.25. A rectangle from
            // (100, 80) to (500, 400) becomes 25, 20, 125, 100 before MeasureEntity.clamp is
            // applied with the frame bound.
            area[i * 4] = MeasureEntity.clamp(e.getStartX() * scaleX(), fw);
            area[i * 4 + 1] = MeasureEntity.clamp(e.getStartY() * scaleY(), fh);
            area[i * 4 + 2] = MeasureEntity.clamp(e.getEndX() * scaleX(), fw);
            area[i * 4 + 3] = MeasureEntity.clamp(e.getEndY() * scaleY(), fh);
        }
        return area;
    }

    /** The read-out as drawn, in the chosen unit; empty before a frame. */
    private String getReadOutText(MeasureEntity entity) {
        // A NaN maximum marks an entity not yet measured; the empty string also measures 0 wide in
        // onDraw.
        if (Float.isNaN(entity.getMaxTemp())) return "";
        if (entity.getType() == MeasureEntity.TYPE_POINT) return formatTemp(entity.getMaxTemp());
        return "H:" + formatTemp(entity.getMaxTemp()) + " L:" + formatTemp(entity.getMinTemp());
    }

    private String formatTemp(float c) {
        return DYConstants.formatTemp(c, mTempSuffix);
    }

    // View pixels to frame pixels (1 before a frame or a layout).
    private float scaleX() {
        // Example: a 256-pixel-wide frame on a 1024-pixel-wide view gives 0.25, so view x 400
        // reads frame column 100.
        return mFrameWidth > 0 && getWidth() > 0 ? (float) mFrameWidth / getWidth() : 1f;
    }

    private float scaleY() {
        return mFrameHeight > 0 && getHeight() > 0 ? (float) mFrameHeight / getHeight() : 1f;
    }

    private void updateEntity(MeasureEntity entity) {
        // With no frame, or with zero frame sizes, the entity keeps its previous read-out.
        if (mTemps != null && mFrameWidth > 0 && mFrameHeight > 0) {
            entity.update(mTemps, mFrameWidth, mFrameHeight, scaleX(), scaleY());
        }
    }

    private void addEntity(MeasureEntity entity) {
        mEntities.add(entity);
        updateEntity(entity);
        invalidate();
        Log.d(TAG, "added type " + entity.getType());
    }

    private void select(MeasureEntity entity) {
        mSelected = entity;
        placeDeleteTool();
        mDeleteTool.setVisibility(VISIBLE);
        invalidate();
        // onSelected is called only while mModePreviewCallBackControl is true.
        if (mModePreviewListener != null && mModePreviewCallBackControl) {
            mModePreviewListener.onSelected();
        }
    }

    // The delete tool sits at the selected entity's end (top-right for a rectangle), inside the view.
    private void placeDeleteTool() {
        // Reads mSelected, so it may only run while an entity is selected. Example at density 2:
        // size is 48 px, and a point at (100, 200) puts the tool at (124, 128). Each coordinate is
        // then held within 0 and the view size minus 48.
        int size = mDeleteTool.getLayoutParams().width;
        // A point uses its only coordinate, a line its end, and a rectangle endX with startY.
        float x = mSelected.getType() == MeasureEntity.TYPE_POINT ? mSelected.getStartX() : mSelected.getEndX();
        float y = mSelected.getType() == MeasureEntity.TYPE_LINE ? mSelected.getEndY() : mSelected.getStartY();
        mDeleteTool.setX(Math.max(0, Math.min(x + size / 2f, getWidth() - size)));
        mDeleteTool.setY(Math.max(0, Math.min(y - size * 1.5f, getHeight() - size)));
    }

    private MeasureEntity findEntityAt(float x, float y) {
        // The hit radius is never below 12 dp. Example: a slop of 16 px at density 2 gives max(16,
        // 24) = 24 px.
        float r = Math.max(mTouchSlop, 12 * mDensity);
        // Points first, then lines, then rectangles; the newest first.
        for (int type = MeasureEntity.TYPE_POINT; type <= MeasureEntity.TYPE_RECT; type++) {
            for (int i = mEntities.size() - 1; i >= 0; i--) {
                MeasureEntity e = mEntities.get(i);
                if (e.getType() == type && e.isOnOutline(x, y, r)) return e;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No camera: touches add nothing.
        if (!mConnect) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                mHint = null;
                // A drag that starts inside the selected rectangle moves it.
                mMoving = mSelected != null && mSelected.isInside(x, y) ? mSelected : null;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The hint is created once, on the move that crosses the slop, and it starts at
                // the down point rather than at this event.
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    if (mMoving == null && (mDrawTempMode == 2 || mDrawTempMode == 3)) {
                        mHint = new DrawLineRectHint(mDrawTempMode, mDownX, mDownY);
                    }
                }
                // Each move applies only the delta since the previous event. mLast is updated on
                // every move, so motion before the slop was crossed is never applied to the
                // entity.
                if (mDragging && mMoving != null) {
                    mMoving.offset(x - mLastX, y - mLastY, getWidth(), getHeight());
                    updateEntity(mMoving);
                    placeDeleteTool();
                    invalidate();
                } else if (mHint != null) {
                    // The end is clamped to the view. The listener gets the hint to draw; this
                    // view does not draw it.
                    mHint.setEnd(clampX(x), clampY(y));
                    if (mAddChildDataListener != null) mAddChildDataListener.onIsEventActionMove(mHint);
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still reports the hint as finished, but with drawing off,
                // and adds no entity.
                if (mHint != null && mAddChildDataListener != null) {
                    mHint.setNeedDraw(false);
                    mAddChildDataListener.onIsEventActionUp(mHint);
                }
                mHint = null;
                mMoving = null;
                return true;
            default:
                return true;
        }
    }

    private void onTouchUp(float x, float y) {
        if (mMoving != null && mDragging) {
            // The up event never reaches the ACTION_MOVE branch, so its last delta is applied
            // here.
            mMoving.offset(x - mLastX, y - mLastY, getWidth(), getHeight());
            updateEntity(mMoving);
            placeDeleteTool();
            invalidate();
            if (mChildToolsClickListener != null) mChildToolsClickListener.onRectChangedListener();
        } else if (mHint != null) {
            mHint.setEnd(clampX(x), clampY(y));
            // The listener is told before the size test, so it hears about the finished hint even
            // when no entity is added.
            if (mAddChildDataListener != null) mAddChildDataListener.onIsEventActionUp(mHint);
            float w = Math.abs(mHint.getEndX() - mHint.getStartX());
            float h = Math.abs(mHint.getEndY() - mHint.getStartY());
            // A rectangle needs some width and height; a line only a length.
            if (mHint.getType() == MeasureEntity.TYPE_LINE || (w > mTouchSlop && h > mTouchSlop)) {
                addChild(new MeasureEntity(mHint.getType(), mHint.getStartX(), mHint.getStartY(), mHint.getEndX(), mHint.getEndY()));
            }
        } else if (!mDragging) {
            MeasureEntity hit = findEntityAt(x, y);
            if (hit != null) {
                select(hit);
            } else if (mDrawTempMode == MeasureEntity.TYPE_POINT) {
                addChild(new MeasureEntity(MeasureEntity.TYPE_POINT, x, y, x, y));
            } else if (mChildToolsClickListener != null) {
                // A tap on empty space outside point mode leaves this view's own selection as it
                // is and only reports to the listener.
                mChildToolsClickListener.onSetParentUnselect();
            }
        }
        // Cleared after every up so the next gesture starts with no hint and no moving entity.
        mHint = null;
        mMoving = null;
    }

    // Adds a drawn child; a new rectangle changes the areas.
    private void addChild(MeasureEntity entity) {
        // A newly drawn entity is not selected: any existing selection is dropped and the delete
        // tool hidden.
        setAllChildUnSelect();
        addEntity(entity);
        if (entity.getType() == MeasureEntity.TYPE_RECT && mChildToolsClickListener != null) {
            mChildToolsClickListener.onRectChangedListener();
        }
        if (mModePreviewListener != null && mModePreviewCallBackControl) {
            mModePreviewListener.onModeChanged();
        }
    }

    private float clampX(float x) {
        // Holds x within 0..width inclusive; before layout, both bounds are 0.
        return Math.max(0, Math.min(x, getWidth()));
    }

    private float clampY(float y) {
        return Math.max(0, Math.min(y, getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle has a 6 dp radius, and the cross arms reach 2r, that is 12 dp, from the
        // centre.
        float r = 6 * mDensity;
        for (MeasureEntity e : mEntities) {
            // Before a frame the max is NaN, and NaN > threshold is false, so an unmeasured entity
            // is never red. Red takes priority over yellow for a selected entity.
            boolean alarm = mHighTempAlarm && e.getMaxTemp() > mHighTempThreshold;
            int color = alarm ? Color.RED : e == mSelected ? Color.YELLOW : Color.WHITE;
            mLinePaint.setColor(color);
            mTextPaint.setColor(color);
            float tx;
            float ty;
            switch (e.getType()) {
                case MeasureEntity.TYPE_POINT:
                    canvas.drawCircle(e.getStartX(), e.getStartY(), r, mLinePaint);
                    canvas.drawLine(e.getStartX() - 2 * r, e.getStartY(), e.getStartX() + 2 * r, e.getStartY(), mLinePaint);
                    canvas.drawLine(e.getStartX(), e.getStartY() - 2 * r, e.getStartX(), e.getStartY() + 2 * r, mLinePaint);
                    tx = e.getStartX() + r;
                    ty = e.getStartY() - r;
                    break;
                case MeasureEntity.TYPE_LINE:
                    canvas.drawLine(e.getStartX(), e.getStartY(), e.getEndX(), e.getEndY(), mLinePaint);
                    tx = e.getEndX();
                    ty = e.getEndY() + mTextPaint.getTextSize();
                    break;
                default:
                    canvas.drawRect(e.getStartX(), e.getStartY(), e.getEndX(), e.getEndY(), mLinePaint);
                    tx = e.getStartX() + r;
                    ty = e.getStartY() + r + mTextPaint.getTextSize();
                    break;
            }
            // Keep the read-out inside the view.
            String text = getReadOutText(e);
            // If the text is wider than the view, the outer max wins and the text starts at 0. The
            // baseline stays at least one text size from the top, and the descent stays inside the
            // bottom.
            tx = Math.max(0, Math.min(tx, getWidth() - mTextPaint.measureText(text)));
            ty = Math.max(mTextPaint.getTextSize(), Math.min(ty, getHeight() - mTextPaint.descent()));
            canvas.drawText(text, tx, ty, mTextPaint);
        }
    }
}
