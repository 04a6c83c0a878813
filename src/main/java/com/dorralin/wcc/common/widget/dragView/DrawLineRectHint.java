/*
 * Holds the line or rectangle while a drag draws it. The start is fixed at construction, the end
 * begins equal to the start, and setEnd moves only the end with each drag event. Unlike
 * MeasureEntity it keeps the raw drag direction, so the end may lie above or to the left of the
 * start.
 */
package com.dorralin.wcc.common.widget.dragView;

/**
 * The line or rectangle being dragged, in container (view) coordinates.
 */
public class DrawLineRectHint {
    private final int mType;
    private final float mStartX;
    private final float mStartY;
    private float mEndX;
    private float mEndY;
    private boolean mNeedDraw = true;

    DrawLineRectHint(int type, float startX, float startY) {
        mType = type;
        mStartX = startX;
        mStartY = startY;
        mEndX = startX;
        mEndY = startY;
    }

    void setEnd(float x, float y) {
        mEndX = x;
        mEndY = y;
    }

    public boolean isNeedDraw() {
        return mNeedDraw;
    }

    public void setNeedDraw(boolean needDraw) {
        mNeedDraw = needDraw;
    }

    /** 2 line, 3 rectangle. */
    public int getType() {
        return mType;
    }

    public float getStartX() {
        return mStartX;
    }

    public float getStartY() {
        return mStartY;
    }

    public float getEndX() {
        return mEndX;
    }

    public float getEndY() {
        return mEndY;
    }
}
