/*
 * Lets the user drag individual Bezier points of a command's curve. startEditCommand binds the
 * command and its curve, handleDown grabs a BEZIER-type handler under the finger, handleMove moves
 * it by the finger's delta, and handleUp rebuilds the handlers and the path. The bounding box is
 * hidden from down until up.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.tools.points.DraggablePoint;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;

public class SmudgeTool extends BaseTool {

    /**
     * Taken from the command in startEditCommand; draw and the touch handlers use it whenever
     * mCommand is set, so it must already be assigned by then.
     */
    protected BezierCurve mCurve;


    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if(mCommand != null && !mCurve.isEmpty()) {
            if(mDrawShape) {
                mCurve.draw(canvas);
            }

            if(mDrawControls) {
                mCurve.drawPoints(false, null, canvas, mControlsPaint);
            }
        }
    }

    @Override
    public boolean handleDown(PointF point) {
        if (mCommand == null) return false;

        setBBVisible(false);

        mLastX = point.x;
        mLastY = point.y;

        PointHandler handler = mCurve.findHandlerAtPoint(point);
        // Only handlers whose point type is BEZIER start a drag; other handlers and empty space
        // return false.
        if(handler != null && handler.getPoint().getType() == DraggablePoint.TYPE.BEZIER) {
            mDraggingHandler = handler;
            mDraggingShape = false;
            commitUndo();
            return true;
        }

        return false;
    }

    @Override
    public boolean handleMove(PointF point) {
        if(mCommand == null) {
            return false;
        }

        // When no last position has been recorded yet, the first move only stores it so that the
        // next move has a delta to use.
        if(mLastX == Float.MIN_VALUE && mLastY == Float.MIN_VALUE) {
            mLastX = point.x;
            mLastY = point.y;
            return true;
        }

        if(mDraggingHandler != null) {
            final float dx = point.x - mLastX;
            final float dy = point.y - mLastY;

            // A pinned axis gets zero movement, so a point pinned in x slides only vertically.
            mCurve.fingerMoveHandler(mDraggingHandler, mDraggingHandler.getPoint().mXPinned ? 0 : dx, mDraggingHandler.getPoint().mYPinned ? 0 : dy);
        }

        mLastX = point.x;
        mLastY = point.y;

        return true;
    }

    @Override
    public boolean handleUp(PointF point) {
        if (mCommand == null) return false;

        setBBVisible(true);

        mDraggingShape = false;
        mDraggingHandler = null;

        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;

        // The handlers and the path are rebuilt only once the finger lifts.
        mCurve.updateHandlers();
        mCurve.updatePath(true);

        return true;
    }

    @Override
    public void onDoubleTap(PointF point) {

    }

    @Override
    public void startEditCommand(BaseCommand command) {
        if (command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
            if (mCommand.mCurve != null) {
                mCurve = mCommand.mCurve;
            }
        }
    }

    @Override
    public void stopEditCommand() {
        mCommand = null;
    }
}
