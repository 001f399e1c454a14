/*
 * Selects, moves, scales and rotates a BezierCommand under the finger. handleDown decides what the
 * drag will do: it checks the selected command's bounding-box scaling handlers first, then its
 * rotating handlers, then hit-tests the commands at the point. handleMove then rotates, scales or
 * shifts the curve relative to the last touch position or angle, and handleUp clears the handlers
 * and restores the reset values. Selection changes are reported to the listener, and a double tap
 * hands the command to the Bezier tool for point editing.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.tools.shapes.BoundingBox;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.renlario.stickman.editor2.vector.CommandsManager;

public class SelectorTool extends BaseTool{

    /**
     * Set while a drag that started on a handler is in progress; a non-null handler also hides the
     * bounding box in draw.
     */
    private PointHandler mScalingHandler;
    private PointHandler mRotatingHandler;

    @Override
    public boolean handleDown(PointF point) {
        mLastX = point.x;
        mLastY = point.y;

        // Handlers are checked before the curve itself, so a touch on a handler that overlaps
        // another shape still scales or rotates the selected one.
        if(mCommand != null) { // current command exists and pronounced as selected

            // scaling handlers
            mScalingHandler = mCommand.getBB().checkScalingHandler(point);
            if(mScalingHandler != null) {
                commitUndo();
                mLastX = point.x;
                mLastY = point.y;
                return true;
            }

            // rotating handlers
            mRotatingHandler = mCommand.getBB().checkRotatingHandler(point);
            if(mRotatingHandler != null){
                commitUndo();
                // Stores the touch angle around the box centre so that each move can rotate by
                // just the change since the last event.
                mLastAngle = MathUtils.getAngle(point.x, point.y, mCommand.getBB().getCenter().x, mCommand.getBB().getCenter().y);
                return true;
            }

            // curve
            BezierCommand command = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(point, null);
            // Touching empty space clears the selection and returns false, and later moves do
            // nothing because mCommand is null.
            if(command == null) { // mCommand unselected pressed point outside of selected mCommand
                mCommand = null;
                if(mListener != null) {
                    mListener.onSelected(null);
                }
                return false;
            } else if(command != mCommand) { // select another curve clicking on it
                commitUndo();
                mCommand = command;
                if(mListener != null) {
                    mListener.onSelected(mCommand);
                }
                return true;
            } else {
                // mCommand selected but new point not a handler and outside
                commitUndo();
                return true;
            }

        }else { // no selected command

            BezierCommand command = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(point, null);
            if(command != null) {
                commitUndo();
                mCommand = command;
                if(mListener != null) {
                    mListener.onSelected(mCommand);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean handleMove(PointF point) {
        if(mCommand == null) {
            return false;
        }

        final float dx = point.x - mLastX;
        final float dy = point.y - mLastY;

        if(mRotatingHandler != null) { // rotate with handler
            // -Double.MIN_VALUE is the reset value set in handleUp. The angle change is converted
            // to degrees before rotating, and mLastAngle is advanced so the rotation builds up
            // step by step; for example, angles of 0.10 and then 0.15 radians rotate the curve by
            // about 2.86 degrees.
            if(mLastAngle != -Double.MIN_VALUE) {
                double angle = MathUtils.getAngle(point.x, point.y, mCommand.getBB().getCenter().x, mCommand.getBB().getCenter().y);
                final float angle2 = (float) Math.toDegrees(angle - mLastAngle);
                mCommand.mCurve.moveRotateHandler(mRotatingHandler, angle2);
                mLastAngle = angle;
            }
        } else if(mScalingHandler != null) { // resize with handler
            mCommand.mCurve.moveScaleHandler(mScalingHandler, dx, dy);
        } else {
            // With no handler active, the whole curve is dragged by the finger's movement since
            // the last event.
            mCommand.mCurve.shiftBy(dx, dy);
        }

        mLastX = point.x;
        mLastY = point.y;

        return true;
    }

    @Override
    public boolean handleUp(PointF point) {
        mRotatingHandler = null;
        mScalingHandler = null;

        // Float.MIN_VALUE and -Double.MIN_VALUE mark that no last position or angle is held; the
        // next handleDown overwrites the positions.
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;

        return true;
    }

    /**
     * @param point - double tapped point
     */
    @Override
    public void onDoubleTap(PointF point) {
        BezierCommand command = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(point, null);
        // open selected curve in Bezier mode
        editBezier(command);
    }

    public void editBezier(BezierCommand command) {
        if(command != null) {
            // Switching to the Bezier tool and passing it the command opens the curve for point
            // editing; a null command, as from a double tap on empty space, does nothing.
            ToolsManager.setTool(ToolsManager.TOOL.BEZIER).startEditCommand(command);
            if(mListener != null) {
                mListener.onSelected(command);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if(mCommand == null) {
            return;
        }

        Log.i("draw", "SelectorTool.draw mDrawShape=" + mDrawShape + ", mDrawControls=" + mDrawControls);

        if(mDrawShape) {
            mCommand.run(canvas, null);
        }

        // The bounding box is drawn only while no handler drag is in progress.
        if((mRotatingHandler == null) && (mScalingHandler == null)) {
            BoundingBox bb = mCommand.getBB();
            if(bb != null) {
                bb.draw(canvas);
            }
        }

    }

    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public void resetInternalState() {
    }

    @Override
    public boolean undo() {
        return false;
    }

    @Override
    public void stopEditCommand() {
        mCommand = null;
        mRotatingHandler = null;
        mScalingHandler = null;
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.SELECTOR;
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        if(command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
            mCommand.mCurve.updatePath(true);
        }
    }


}
