/*
 * Records a finger stroke as a freehand curve. Each touch-down creates and commits a fresh
 * FreeHandCommand, moves append points spaced more than THRESHOLD apart, and touch-up marks the
 * end point, may close and smooth the line, and then turns off initial drawing. When the command
 * is not in initial drawing mode, every touch event goes to the BezierTool behaviour instead.
 * setCommand keeps mCommand, mFreeLine and mCurve pointing at the same curve object.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.PointF;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.commands.FreeHandCommand;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.FreehandLine2;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.lansatro.commons.utils.ScrProps;

public class FreeHandTool extends BezierTool {

    /**
     * Screen-scaled minimum distance between a new touch and the last stored point before a move
     * adds a point; smaller moves are dropped so slow drags don't pile up points.
     */
    private static final float THRESHOLD = ScrProps.scale(10.0F);

    private FreehandLine2 mFreeLine;

    @Override
    public boolean handleDown(PointF point) {
        // A new command is made on every down, so the drawing-mode check below tests the command
        // just created.
        createNewCommand();
        commitNewCommand();

        if ((mCommand != null) && mCommand.mInitialDrawingMode) { // starting new Freehand curve
            commitUndo();

            BezierPoint bezierPoint = new BezierPoint(point, false);
            bezierPoint.mProp = BezierPoint.PROP.START;
            mFreeLine.addPoints(bezierPoint);

            return true;
        }else{
            return super.handleDown(point);
        }
    }

    @Override
    public boolean handleMove(PointF point) {
        if ((mCommand != null) && mCommand.mInitialDrawingMode) {
            BezierPoint bezierPoint = new BezierPoint(point, false);
            // add new point to free line
            if ((mFreeLine.mPoints.size() == 0) || (MathUtils.getLength(point, mFreeLine.mPoints.get(mFreeLine.mPoints.size() - 1)) > THRESHOLD)) {
                mFreeLine.addPoints(bezierPoint);
                mFreeLine.updatePath(false);
            }

            return true;
        }else{
            return super.handleMove(point);
        }
    }

    @Override
    public boolean handleUp(PointF point) {
        if ((mCommand != null) && mCommand.mInitialDrawingMode) {
            BezierPoint bezierPoint = new BezierPoint(point, false);
            bezierPoint.mProp = BezierPoint.PROP.END;
            mFreeLine.addPoints(bezierPoint);

            // set line as closed if touch the same point
            maybeClose(bezierPoint);

            // Smoothing runs only when the stroke has more than 8 points, counting the start and
            // end points; shorter strokes keep their raw points.
            if (mFreeLine.mPoints.size() > 8) {
                mFreeLine.smooth();
            }
            mFreeLine.updatePath(false);

            mCommand.mInitialDrawingMode = false;// turn off drawing for current command
            // A stroke whose command reports itself trivial is removed from the command list
            // rather than kept.
            if(mCommand.isTrivial()){
                CommandsManager.sInstance.deleteCommand(mCommand);
            }

            ToolsManager.getCurrentTool().resetState();
            return true;
        }else{
            return super.handleUp(point);
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public BaseCommand createNewCommand() {
        FreeHandCommand freeHandCommand = new FreeHandCommand(new FreehandLine2());
        setCommand(freeHandCommand);
        return freeHandCommand;
    }

    /**
     * The cast to FreehandLine2 needs the command's curve to be of that type, or a
     * ClassCastException is thrown.
     */
    public void setCommand(FreeHandCommand command) {
        mCommand = command;
        mFreeLine = (FreehandLine2) command.mCurve;
        mCurve = command.mCurve;
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        setCommand((FreeHandCommand) command);
    }

    @Override
    public void onDoubleTap(PointF point) {
        super.onDoubleTap(point);
    }

}
