/*
 * Frame around a selected Shape, kept as a Path of its bounds, plus a scale handle beyond the
 * top-right corner and a rotate handle right of the vertical centre. update() reads the shape's
 * mPath, so the shape must rebuild its path first; it refreshes the rectangle, centre and handle
 * positions that draw, the hit tests and handleRescaling read. handleRescaling and handleRotating
 * transform the shape, then call update so the frame follows. Sizes are divided by the canvas
 * scale factor so they look constant on screen.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renlario.stickman.editor2.tools.points.DraggablePoint;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.utils.Constants;
import com.renlario.stickman.editor2.vector.CommandsManager;

/**
 * Boundind box - frame around shape. Helps with moving shape, scaling and rotating.
 */

public class BoundingBox extends Path {
    private Shape mControlledShape;

    /**
     * Overwritten in place by each update and returned directly, so a rectangle obtained earlier
     * changes with it.
     */
    private RectF mRectBb = new RectF();

    public static final int PADDING = 20;
    public static final int HANDLER_RAD = 35;
    /**
     * The scale handle sits this far right of and above the top-right corner; the rotate handle
     * sits ROTATE_HANDLER_DIST right of the right edge at mid-height.
     */
    public static final int SCALE_HANDLER_DIST = 30;
    public static final int ROTATE_HANDLER_DIST = 90;

    private static int SCALE_COLOR = Color.parseColor("#2f74ff");
    private static int ROT_COLOR = Color.parseColor("#ff9100");

    public DraggablePoint mScalePoint = new DraggablePoint();
    public DraggablePoint mRotatingPoint = new DraggablePoint();

    /**
     * mCenter is refreshed by every update; mPivot is not written in this class.
     */
    public PointF      mCenter = new PointF();
    public PointF      mPivot = new PointF();

    /**
     * Shared by all bounding boxes; draw changes their width and colour on each call.
     */
    private static Paint sPaint = new Paint();
    private static Paint sHandlersPaint = new Paint();

    static {
        sHandlersPaint.setStyle(Paint.Style.FILL);
        sHandlersPaint.setAntiAlias(true);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(5);
        sPaint.setColor(Color.YELLOW);
    }

    public BoundingBox(Shape controlledShape) {
        mControlledShape = controlledShape;
    }

    public RectF update() {
        return update(true);
    }

    /**
     * Update assumes that the shape has the correct mPath.
     * It computes mRectBb and center of bounding box.
     *
     * @return bounding rect, optionally grown by the stroke width
     */
    public RectF update(boolean addStrokeWidth) {
        mControlledShape.mPath.computeBounds(mRectBb, false);

        // Grows each side by the full stroke width, e.g. bounds 0..100 with width 5 become
        // -5..105, so a thick stroke stays inside the frame.
        if (addStrokeWidth) {
            mRectBb.bottom += mControlledShape.mStrokeWidth;
            mRectBb.top -= mControlledShape.mStrokeWidth;
            mRectBb.right += mControlledShape.mStrokeWidth;
            mRectBb.left -= mControlledShape.mStrokeWidth;
        }

        // Equal growth on both sides leaves the centre where it was.
        mCenter.x = mRectBb.centerX();
        mCenter.y = mRectBb.centerY();

        // Without reset, rectangles from earlier updates would pile up in this Path.
        reset();
        addRect(mRectBb, Direction.CCW);

        // e.g. right=100, top=50 puts the scale handle at (130, 20).
        mScalePoint.set(mRectBb.right + SCALE_HANDLER_DIST, mRectBb.top - SCALE_HANDLER_DIST);
        // Set before updateHandlers so that call sees the flag.
        mScalePoint.mHandler.mExtraSize = true;
        mScalePoint.updateHandlers();

        // e.g. right=100 and centre y 75 put the rotate handle at (190, 75).
        mRotatingPoint.set(mRectBb.right + ROTATE_HANDLER_DIST, mRectBb.centerY());
        mRotatingPoint.mHandler.mExtraSize = true;
        mRotatingPoint.updateHandlers();

        return mRectBb;
    }

    public void draw(Canvas canvas) {
        // Dividing by the zoom factor keeps the frame stroke at 4 pixels and the handles at
        // HANDLER_RAD pixels on screen.
        float scale = CommandsManager.sInstance.getScaleFactor();

        sPaint.setStrokeWidth(4/ scale);

        canvas.drawPath(this, sPaint);

        sHandlersPaint.setColor(SCALE_COLOR);
        canvas.drawCircle(mScalePoint.x, mScalePoint.y, HANDLER_RAD/scale, sHandlersPaint);

        sHandlersPaint.setColor(ROT_COLOR);
        canvas.drawCircle(mRotatingPoint.x, mRotatingPoint.y, HANDLER_RAD / scale, sHandlersPaint);

    }

    public boolean handleRescaling(float dx, float dy) {
        // Factor per axis is the handle's new distance from the centre over its old one, e.g. 60
        // units right of centre dragged by dx=30 gives 90/60 = 1.5.
        float sx = (mScalePoint.x + dx - mCenter.x) / (mScalePoint.x - mCenter.x);
        float sy = (mScalePoint.y + dy - mCenter.y) / (mScalePoint.y - mCenter.y);

        // With KEEP_RATIO, sx is used for both axes so the aspect ratio holds.
        mControlledShape.scale(sx, Constants.KEEP_RATIO ? sx : sy);


        if (Constants.SCALE_BORDER) {
            float strokeWidth = mControlledShape.mStrokeWidth;

            // Stroke scales by the geometric mean, so sx=2, sy=0.5 leaves it unchanged; the new
            // width is kept only while strictly between the limits.
            strokeWidth *= Math.sqrt(sx * sy);

            if (strokeWidth < Constants.MAX_STROKE_WIDTH && strokeWidth > Constants.MIN_STROKE_WIDTH) {
                mControlledShape.mStrokeWidth = strokeWidth;
            }
        }

        // Relies on the shape's scale having already rebuilt mPath.
        update();

        return true;
    }

    /**
     * The frame stays axis-aligned and is recomputed around the rotated path.
     */
    public boolean handleRotating(float rotateBy) {
        mControlledShape.rotate(rotateBy);

        update();

        return true;
    }

    public PointF getCenter() {
        return mCenter;
    }


    public boolean contains(float x, float y) {
        return mRectBb.contains(x, y);
    }

    public boolean  contains(PointF p) {
        return mRectBb.contains(p.x, p.y);
    }

    /**
     * Tests only the scale handle, like checkScalingHandler; null when the point misses.
     */
    public PointHandler findHandlerAtPoint(PointF point) {
        PointHandler handler = null;

        if (mScalePoint.mHandler.mBb.contains(point.x, point.y)) {
            handler = mScalePoint.mHandler;
        }

        return handler;
    }

    public PointHandler checkScalingHandler(PointF point) {
        PointHandler handler = null;
        if (mScalePoint.mHandler.mBb.contains(point.x, point.y)) {
            handler = mScalePoint.mHandler;
        }
        return handler;
    }

    public PointHandler checkRotatingHandler(PointF point) {
        PointHandler handler = null;
        if (mRotatingPoint.mHandler.mBb.contains(point.x, point.y)) {
            handler = mRotatingPoint.mHandler;
        }
        return handler;
    }

    public float getWidth() {
        return mRectBb.width();
    }

    public float getHeight() {
        return mRectBb.height();
    }

    /**
     * Corners top-left, top-right, bottom-right, bottom-left; new PointF objects, so callers may
     * change them.
     */
    public PointF[] points() {
        return new PointF[]{
                new PointF(mRectBb.left, mRectBb.top),
                new PointF(mRectBb.right, mRectBb.top),
                new PointF(mRectBb.right, mRectBb.bottom),
                new PointF(mRectBb.left, mRectBb.bottom)
        };
    }

}
