/*
 * Stores one measurement shape and computes its temperature range from a frame of per-pixel
 * values. The constructor normalises rectangles so the start is the top-left corner, which
 * isInside, isOnOutline and the rectangle loop in update rely on. offset moves a shape without
 * letting it leave the container. update maps view coordinates to frame pixels and collects the
 * highest and lowest value over the point, the pixels along the line, or every pixel of the
 * rectangle.
 */
package com.dorralin.wcc.common.widget.dragView;

/**
 * One measurement on the preview: a point, a line or a rectangle, in container (view)
 * coordinates, with its read-out in °C from the last frame.
 */
public class MeasureEntity {
    public static final int TYPE_POINT = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_RECT = 3;

    private final int mType;
    // A point uses the start only; a rectangle keeps start as top-left and end as bottom-right.
    private float mStartX;
    private float mStartY;
    private float mEndX;
    private float mEndY;
    private float mMaxTemp = Float.NaN;
    private float mMinTemp = Float.NaN;

    MeasureEntity(int type, float startX, float startY, float endX, float endY) {
        mType = type;
        if (type == TYPE_RECT) {
            mStartX = Math.min(startX, endX);
            mStartY = Math.min(startY, endY);
            mEndX = Math.max(startX, endX);
            mEndY = Math.max(startY, endY);
        } else {
            mStartX = startX;
            mStartY = startY;
            mEndX = endX;
            mEndY = endY;
        }
    }

    /** 1 point, 2 line, 3 rectangle. */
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

    /** Highest temperature in °C (a point: its value), NaN before a frame. */
    public float getMaxTemp() {
        return mMaxTemp;
    }

    /** Lowest temperature in °C (a point: its value), NaN before a frame. */
    public float getMinTemp() {
        return mMinTemp;
    }

    /** Moves the entity by dx, dy, kept inside 0..maxX, 0..maxY. */
    void offset(float dx, float dy, float maxX, float maxY) {
        // Clamps the move so the shape's lowest coordinate cannot go below 0 and its highest
        // cannot go past maxX. With start 10, end 50, maxX 100 and dx -30, dx becomes max(-10,
        // min(-30, 50)) = -10. Each axis is limited on its own and the shape keeps its size.
        dx = Math.max(-Math.min(mStartX, mEndX), Math.min(dx, maxX - Math.max(mStartX, mEndX)));
        dy = Math.max(-Math.min(mStartY, mEndY), Math.min(dy, maxY - Math.max(mStartY, mEndY)));
        mStartX += dx;
        mEndX += dx;
        mStartY += dy;
        mEndY += dy;
    }

    /** True when (x, y) is within r of the point, the line, or the rectangle's border. */
    boolean isOnOutline(float x, float y, float r) {
        switch (mType) {
            case TYPE_POINT:
                return Math.hypot(x - mStartX, y - mStartY) <= r;
            case TYPE_LINE:
                return distanceToSegment(x, y, mStartX, mStartY, mEndX, mEndY) <= r;
            default:
                boolean nearX = x >= mStartX - r && x <= mEndX + r;
                boolean nearY = y >= mStartY - r && y <= mEndY + r;
                // Accepts a band r wide on each side of the border: inside the rectangle grown by
                // r but not inside the one shrunk by r. If the rectangle is narrower than 2r the
                // shrunk one is empty, so any point inside counts.
                return nearX && nearY && !(x > mStartX + r && x < mEndX - r && y > mStartY + r && y < mEndY - r);
        }
    }

    /** True when (x, y) is inside the rectangle. */
    boolean isInside(float x, float y) {
        return mType == TYPE_RECT && x >= mStartX && x <= mEndX && y >= mStartY && y <= mEndY;
    }

    /**
     * Reads the entity's temperatures from a frame. scaleX / scaleY turn view coordinates into
     * frame pixels.
     */
    void update(float[] temps, int frameW, int frameH, float scaleX, float scaleY) {
        // Scales, truncates and clamps each coordinate to 0..size-1, so a shape at the very edge
        // still indexes a valid pixel; temps is read row by row, as y times frameW plus x.
        int x1 = clamp(mStartX * scaleX, frameW);
        int y1 = clamp(mStartY * scaleY, frameH);
        int x2 = clamp(mEndX * scaleX, frameW);
        int y2 = clamp(mEndY * scaleY, frameH);
        // Starting from the opposite extremes lets the first take set both values; every branch
        // takes at least one pixel, so these starting values never remain.
        mMaxTemp = -Float.MAX_VALUE;
        mMinTemp = Float.MAX_VALUE;
        if (mType == TYPE_POINT) {
            take(temps[y1 * frameW + x1]);
        } else if (mType == TYPE_LINE) {
            // Bresenham walk over the frame pixels along the line.
            int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
            int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
            // err tracks the combined error on both axes. Each iteration moves in x, y or both, so
            // every visited pixel touches the previous one, and the loop ends on reaching (x2,
            // y2).
            int err = dx + dy;
            while (true) {
                take(temps[y1 * frameW + x1]);
                if (x1 == x2 && y1 == y2) break;
                int e2 = 2 * err;
                if (e2 >= dy) { err += dy; x1 += sx; }
                if (e2 <= dx) { err += dx; y1 += sy; }
            }
        } else {
            // Relies on the normalised start being at most the end, so with non-negative scales x1
            // ≤ x2 and y1 ≤ y2 and the whole inclusive block is visited.
            for (int y = y1; y <= y2; y++) {
                for (int x = x1; x <= x2; x++) {
                    take(temps[y * frameW + x]);
                }
            }
        }
    }

    private void take(float t) {
        if (t > mMaxTemp) mMaxTemp = t;
        if (t < mMinTemp) mMinTemp = t;
    }

    static int clamp(float v, int size) {
        // The cast truncates toward zero, so -0.7 becomes 0, and a value at exactly size becomes
        // size-1: with size 160, 160.0 maps to 159.
        return Math.max(0, Math.min(size - 1, (int) v));
    }

    private static double distanceToSegment(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay;
        float len2 = dx * dx + dy * dy;
        // Projects the point onto the segment and clamps the factor t to 0..1, so the nearest
        // point is an endpoint whenever the projection falls outside the segment; a zero-length
        // segment uses t = 0 and measures to the start point.
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }
}
