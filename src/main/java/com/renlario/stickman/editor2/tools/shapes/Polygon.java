/*
 * A closed polygon of corner points on top of BezierCurve. setStart and setRectangle create a
 * four-corner box centred on the start point. tryAddPoint inserts a new corner on the side nearest
 * a touch: locateNewPoint projects the touch onto each side, keeps the closest side within the
 * threshold, and places the new point at the projection. Scaling maps the points through
 * mOpsMatrix and then rebuilds the path from them.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Log;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.utils.MathUtils;

public class Polygon extends BezierCurve {
    /**
     * Largest perpendicular distance from a side, in point coordinates, at which a touch still
     * adds a corner there.
     */
    private static final int ADD_POINT_THRESHOLD = 50;

    private PointF mCenterPoint = new PointF();

    @Override
    public void scale(float fX, float fY) {
        // Same shrink clamp as the other shapes: an axis below 65 units is not scaled down. The
        // path is rebuilt from the mapped points, not transformed directly.
        if (fX < 1 && mBb.getWidth() - 40 < 25)
            fX = 1;

        if (fY < 1 && mBb.getHeight() - 40 < 25)
            fY = 1;

        mOpsMatrix.reset();

        mOpsMatrix.postScale(fX, fY, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();
        updatePath(false);
    }

    /**
     * Returns {side start, new point, side end}, or null. Index sI pairs each point with the next
     * one, and the last point pairs with point 0, so the closing side is included. For each side,
     * verticalLength is the touch's distance from the side's line, and horizontalLength is how far
     * along the side it projects.
     */
    public BezierPoint[] locateNewPoint(PointF touchPoint) {
        int startPoint = -1;
        int endPoint = -1;
        float pathPoint = 0;
        float distance = Float.MAX_VALUE;
        //определяем нужную сторону и индексы конечных точек этой стороны
        for (int sI = 0; sI < mPoints.size(); sI++) {
            boolean lastSegm = sI == mPoints.size() - 1;
            PointF sP = mPoints.get(sI);
            PointF eP = lastSegm ? mPoints.get(0) : mPoints.get(sI + 1);
            //берем угол между line по границе двух исходных точек и line из стартовой точки в искомую
            double diffAngle = MathUtils.getAngle(sP.x, sP.y, eP.x, eP.y) - MathUtils.getAngle(sP.x, sP.y, touchPoint.x, touchPoint.y);
            //VerticalLength = L*sin(a)
            float verticalLength = Math.abs((float) (Math.sin(diffAngle) * MathUtils.getLength(sP.x, sP.y, touchPoint.x, touchPoint.y)));
            //HorizontalLength = L*cos(a)
            float horizontalLength = (float) (Math.cos(diffAngle) * MathUtils.getLength(sP.x, sP.y, touchPoint.x, touchPoint.y));
            // A projection longer than the side lies beyond its end point, and a negative cosine
            // (second) lies behind its start, so both are rejected. Only touches alongside a side
            // count.
            boolean pastEndPoint = MathUtils.getLength(sP.x, sP.y, eP.x, eP.y) < Math.cos(diffAngle) * MathUtils.getLength(sP.x, sP.y, touchPoint.x, touchPoint.y);
            boolean second = Math.cos(diffAngle) < 0;
            if (!pastEndPoint && !second && verticalLength < ADD_POINT_THRESHOLD && verticalLength < distance) {
                distance = verticalLength;
                startPoint = sI;
                pathPoint = horizontalLength;
                endPoint = lastSegm ? 0 : sI + 1;
            }
            Log.e("!>>>!!!!", pastEndPoint + " " + second + " " + verticalLength);
        }

        // No side was within the threshold with the touch alongside it.
        if (startPoint == -1 || endPoint == -1) {
            return null;
        }

        BezierPoint startBP = mPoints.get(startPoint);
        BezierPoint endBP = mPoints.get(endPoint);
        //определяем угол, под которым надо сдвинуть точку
        double angleForOffset = (MathUtils.getAngle(startBP.x, startBP.y, endBP.x, endBP.y));
        //по углу находим x, y на линии границы для новой точки
        double newPointX = pathPoint * Math.cos(angleForOffset);
        double newPointY = pathPoint * Math.sin(angleForOffset);
        //создаем новую точку со сдвигом на найденные значения
        BezierPoint bezierPoint = new BezierPoint(startBP.x, startBP.y);
        bezierPoint.offset((float) newPointX, (float) newPointY);
        BezierPoint nPoint = bezierPoint;
        return new BezierPoint[]{startBP, nPoint, endBP};
    }

    public void tryAddPoint(PointF touchPoint) {
        BezierPoint[] crossPoints = locateNewPoint(touchPoint);
        if (crossPoints == null) {
            return;
        }

        // Inserts right after the side's start point. For the closing side, the start is the last
        // point, so the new point is appended at the end, which is still between the last point
        // and point 0.
        int index = mPoints.indexOf(crossPoints[0]);
        mPoints.add(index + 1, crossPoints[1]);
        updatePath(false);
    }

    public void setStart(PointF startPoint) {
        mCenterPoint = startPoint;
    }

    /**
     * dx and dy are signed, so the rectangle is mirrored around the start point whichever way the
     * drag goes. The corners are added in order (-,-), (+,-), (+,+), (-,+), so they go round the
     * box in sequence.
     */
    public void setRectangle(PointF currentPoint) {
        float dx = currentPoint.x - mCenterPoint.x;
        float dy = currentPoint.y - mCenterPoint.y;
        mPoints.clear();
        mPoints.add(new BezierPoint((mCenterPoint.x - dx), (mCenterPoint.y - dy)));
        mPoints.add(new BezierPoint((mCenterPoint.x + dx), (mCenterPoint.y - dy)));
        mPoints.add(new BezierPoint((mCenterPoint.x + dx), (mCenterPoint.y + dy)));
        mPoints.add(new BezierPoint((mCenterPoint.x - dx), (mCenterPoint.y + dy)));
        updatePath(false);
    }
}
