/*
 * Draws a circle by dragging out from a centre. Touch-down starts a new command and stores the
 * centre, and each move rebuilds the curve as four Bezier anchors around that centre. Touch-up
 * clears the centre, ends initial drawing and deletes the command if its curve is too small.
 * Outside initial drawing mode the events go to BezierTool.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.vector.CommandsManager;

public class OvalTool extends BezierTool {

    /**
     * if we are currently drawing curve we store here center of oval
     */
    private PointF mCenter;

    @Override
    public boolean handleDown(PointF point) {
        createNewCommand();
        commitNewCommand();

        if ((mCommand != null) && mCommand.mInitialDrawingMode) { // starting new Oval curve
            commitUndo();

            mCenter = point;
            return true;
        } else {
            return super.handleDown(point);
        }
    }

    @Override
    public boolean handleMove(PointF point) {
        // mCenter is set by a down that started initial drawing and cleared on up, so moves with
        // no stored centre fall through to BezierTool.
        if ((mCommand != null) && mCommand.mInitialDrawingMode && (mCenter != null)) {
            makeOval(mCurve, mCenter, point);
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

            ToolsManager.getCurrentTool().resetState();
            return true;
        } else {
            return super.handleUp(point);
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.OVAL;
    }

    @Override
    public void onDoubleTap(PointF point) {
        super.onDoubleTap(point);
    }

    /**
     * Only the horizontal offset of the finger sets the radius r, so the shape is a circle
     * whatever the vertical drag. Dragging left gives a negative r, which mirrors every anchor and
     * control through the centre. Each anchor's two controls lie k*r along its tangent. Example:
     * centre (100,100) and finger (150,130) give r=50 and anchors (100,50), (150,100), (100,150),
     * (50,100), with the top anchor's controls at about (72.4,50) and (127.6,50).
     */
    private void makeOval(BezierCurve path, PointF center, PointF point) {
        final float k = 0.55191502449f;
        final float r = point.x - center.x;


        BezierPoint bezierPoint1 = new BezierPoint(center.x, center.y - r);
        bezierPoint1.mControl1.set(bezierPoint1.x - k * r, bezierPoint1.y);
        bezierPoint1.mControl2.set(bezierPoint1.x + k * r, bezierPoint1.y);

        BezierPoint bezierPoint2 = new BezierPoint(center.x + r, center.y);
        bezierPoint2.mControl1.set(bezierPoint2.x, bezierPoint2.y - k * r);
        bezierPoint2.mControl2.set(bezierPoint2.x, bezierPoint2.y + k * r);

        BezierPoint bezierPoint3 = new BezierPoint(center.x, center.y + r);
        bezierPoint3.mControl1.set(bezierPoint3.x + k * r, bezierPoint3.y);
        bezierPoint3.mControl2.set(bezierPoint3.x - k * r, bezierPoint3.y);

        BezierPoint bezierPoint4 = new BezierPoint(center.x - r, center.y);
        bezierPoint4.mControl1.set(bezierPoint4.x, bezierPoint4.y + k * r);
        bezierPoint4.mControl2.set(bezierPoint4.x, bezierPoint4.y - k * r);


        // Clearing the old anchors makes each move replace the circle rather than add to it.
        path.mPoints.clear();
        path.addPoints(bezierPoint1);
        path.addPoints(bezierPoint2);
        path.addPoints(bezierPoint3);
        path.addPoints(bezierPoint4);
        path.setClosed(true);
    }
}
