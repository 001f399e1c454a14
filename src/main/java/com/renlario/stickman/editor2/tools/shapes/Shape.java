/*
 * Base class for editable Bezier shapes. It holds the BezierPoint anchors, the Path built from
 * them, a BoundingBox, and stroke and fill settings. Dragging a handler either rescales through
 * the bounding box or translates the point that owns the handler, then rebuilds the path through
 * the subclass's updatePath. Hit testing is either a cheap containsQuick left to subclasses or a
 * pixel test that renders the shape through draw.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.points.DraggablePoint;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Shape {

    /**
     * These are static, so one stroke paint and one fill paint are configured once and shared by
     * all instances.
     */
    static Paint sStrokePaint = new Paint();
    static Paint sFillPaint = new Paint();

    static {
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setAntiAlias(true);
        sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        sFillPaint.setStyle(Paint.Style.FILL);
        sFillPaint.setAntiAlias(true);
    }

    boolean mIsClosed;
    public int mStrokeColor;
    public int mFillColor;
    public float mStrokeWidth;

    /**
     * This is a scratch matrix: shiftPoint sets it to a translation, while mapPoints applies
     * whatever transform is currently in it to every point.
     */
    Matrix mOpsMatrix;

    Path mPath;

    public List<BezierPoint> mPoints;
    public BoundingBox mBb;

    Shape()
    {
        mIsClosed = false;

        mStrokeColor = 0xffffff00;
        mFillColor = 0xffffffff;
        mStrokeWidth = 15.0f;

        mOpsMatrix = new Matrix();
        mPath = new Path();
        mPoints = new LinkedList<BezierPoint>();

        // The box is created last, so the points list and path already exist when the box is built
        // with a reference to this shape.
        mBb = makeBoundingBox(true);
    }

    public Path getPath()
    {
        return mPath;
    }

    // Return bounding box
    public BoundingBox getBoundingBox()
    {
        return mBb;
    }

    // Handlers & points
    public void moveHandler(PointHandler h, float dx, float dy)
    {
        // If the handler is the bounding box's scale handle, the box is rescaled; any other
        // handler drags the point that owns it by (dx, dy).
        if(mBb.mScalePoint.mHandler == h)
        {
            mBb.handleRescaling(dx, dy);
        }
        else
        {
            shiftPoint(h.mPoint, dx, dy);
        }
    }

    public void moveScaleHandler(PointHandler h, float dx, float dy)
    {
        mBb.handleRescaling(dx, dy);
    }

    public void moveRotateHandler(PointHandler h, float a)
    {
        mBb.handleRotating(a);
    }

    public void shiftPoint(DraggablePoint p, float x, float y)
    {
        // The point is moved by applying a pure translation, then updatePath(false) refreshes the
        // path from the new position.
        mOpsMatrix.reset();
        mOpsMatrix.setTranslate(x, y);
        p.map(mOpsMatrix);

        updatePath(false);
    }

    public PointHandler findHandlerAtPoint(PointF p)
    {
        // Each anchor is tested before its two controls, and points are tested in list order, so
        // where hit areas overlap the first match wins; null means nothing was hit.
        Iterator<BezierPoint> iter = mPoints.iterator();
        while (iter.hasNext()) {
            BezierPoint bp = iter.next();
            if (bp.mHandler.mBb.contains(p.x, p.y)) {
                return bp.mHandler;
            }

            if (bp.mControl1.mHandler.mBb.contains(p.x, p.y)) {
                return bp.mControl1.mHandler;
            }

            if (bp.mControl2.mHandler.mBb.contains(p.x, p.y)) {
                return bp.mControl2.mHandler;
            }
        }

        return null;
    }

    public void updateHandlers()
    {
        Iterator<BezierPoint> iter = mPoints.iterator();
        while (iter.hasNext()) {
            DraggablePoint dp = iter.next();
            dp.updateHandlers();
        }
    }

    protected void mapPoints()
    {
        for(BezierPoint p : mPoints)
            p.map(mOpsMatrix);
    }

    public void updateBB()
    {
        mBb.update();
    }

    public BoundingBox makeBoundingBox(boolean recalculate)
    {
        BoundingBox bx = new BoundingBox(this);
        bx.update(recalculate);
        return bx;
    }

    public void clear()
    {
        mPoints.clear();
        mPath.reset();
        mBb.reset();
    }

    // Construct a path from current set of points
    public abstract Path updatePath(boolean reconstruct);

    // Check if path contains point
    public abstract boolean containsQuick(float x, float y);

    /**
     * The shape is rendered into a 1x1 bitmap translated so that (x, y) lands on pixel (0, 0); any
     * non-zero pixel means the shape covers that point.
     */
    public boolean containsExact(float x, float y)
    {
        Bitmap pixels = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        Canvas tempCanvas = new Canvas(pixels);

        Matrix m = new Matrix();
        m.setTranslate(-x, -y);
        tempCanvas.setMatrix(m);
        tempCanvas.clipRect(x, y, x+1, 1+y);

        if(!mIsClosed)
        {
            // Widen the stroke temporarily so open curves are easier to hit
            float r = mStrokeWidth;
            mStrokeWidth = 50.0f;

            draw(tempCanvas);

            // The width is restored right after drawing, so the wider value applies only to this
            // test.
            mStrokeWidth = r;
        }
        else
        {
            draw(tempCanvas);
        }

        return pixels.getPixel(0, 0) != 0;
    }

    public boolean areClose(BezierPoint p1, BezierPoint p2)
    {
        // Two points count as close when their distance is under 30 passed through ScrProps.scale.
        return MathUtils.getLength(p1, p2) < ScrProps.scale(30);
    }

    public boolean joinPoints(BezierPoint p1, BezierPoint p2)
    {
        // The method does nothing and returns false unless both points belong to this shape.
        if(mPoints.contains(p1) && mPoints.contains(p2))
        {
            // Remove 2nd point from path
            mPoints.remove(p2);

            // 1st point takes over the first control of the 2nd point
            p1.mControl1.set(p2.mControl1.x, p2.mControl1.y);

            // Rebuild the path
            updatePath(true);

            return true;
        }

        return false;
    }

    public void breakPoint(BezierPoint p)
    {
        if(mPoints.contains(p) && mIsClosed)
        {
            return;
        }
    }

    public void deletePoint(BezierPoint p)
    {
        // Removal is refused when only two points remain: 3 points become 2, but 2 stay 2.
        if(mPoints.contains(p) && mPoints.size() >= 3)
        {
            // Delete point
            mPoints.remove(p);
        }
    }

    public void draw(Canvas canvas)
    {
    }


    // Transformations
    public abstract void shiftBy(float dx, float dy);
    public abstract void scale(float sx, float sy);
    public abstract void rotate(float angle);
}
