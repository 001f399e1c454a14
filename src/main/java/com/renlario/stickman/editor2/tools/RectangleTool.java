/*
 * Draws an axis-aligned rectangle centred on the touch-down point. Down starts a new command and
 * stores the centre, and each move rebuilds four corner points mirrored about it. Up ends initial
 * drawing and deletes the command if the curve is too small. Other events go to BezierTool.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.vector.CommandsManager;

public class RectangleTool extends BezierTool {

    /**
     * if we are currently drawing rectangle we store here center of rectangle
     */
    private PointF mCenter;

    @Override
    public boolean handleDown(PointF point) {
        createNewCommand();
        commitNewCommand();

        if ((mCommand != null) && mCommand.mInitialDrawingMode) { // starting new Square curve
            commitUndo();

            mCenter = point;
            return true;
        } else {
            return super.handleDown(point);
        }
    }

    @Override
    public boolean handleMove(PointF point) {
        if ((mCommand != null) && mCommand.mInitialDrawingMode && (mCenter != null)) {
            makeCenteredRectangle(mCenter, point);
            mCurve.updatePath(true);
            return true;
        } else {
            return super.handleMove(point);
        }
    }

    @Override
    public boolean handleUp(PointF point) {
        if ((mCommand != null) && mCommand.mInitialDrawingMode) {
            mCenter = null; // center does not have any sense anymore
            mCommand.mInitialDrawingMode = false;// turn off drawing for current command

            if(mCommand.mCurve.tooSmall()){
                CommandsManager.sInstance.deleteCommand(mCommand);
            }

            // The reset goes through whichever tool is current at that moment.
            ToolsManager.getCurrentTool().resetState();
            return true;
        } else {
            return super.handleUp(point);
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public void onDoubleTap(PointF point) {
        super.onDoubleTap(point);
    }

    /**
     * The finger marks one corner, and the opposite corner is its mirror through the centre.
     * Example: centre (100,100) and finger (130,80) give dx=30 and dy=-20, so the corners are
     * (70,120), (130,120), (130,80) and (70,80), added in that order and then closed.
     */
    private void makeCenteredRectangle(PointF center, PointF point) {
        // Clearing first makes each move replace the rectangle instead of appending to it.
        mCurve.mPoints.clear();
        BezierPoint bezierPoint0;
        BezierPoint bezierPoint1;
        BezierPoint bezierPoint2;
        BezierPoint bezierPoint3;

        final float dx = point.x - center.x;
        final float dy = point.y - center.y;

        bezierPoint0 = new BezierPoint(center.x - dx, center.y - dy);
        bezierPoint1 = new BezierPoint(center.x + dx, center.y - dy);
        bezierPoint2 = new BezierPoint(center.x + dx, center.y + dy);
        bezierPoint3 = new BezierPoint(center.x - dx, center.y + dy);

        mCurve.mPoints.add(bezierPoint0);
        mCurve.mPoints.add(bezierPoint1);
        mCurve.mPoints.add(bezierPoint2);
        mCurve.mPoints.add(bezierPoint3);
        mCurve.setClosed(true);
    }
}
