/*
 * A handle placed centered below the controlled unit that translates the unit by each drag delta,
 * through a MoveManipulator in the handler's scene. Move start and finish are passed through to
 * the controlled unit. On finish, its bounds are recalculated before the handle is placed against
 * them again.
 */
package com.renlario.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.handlers.Handlers;
import com.renlario.stickman.units.handlers.manipulators.MoveManipulator;

public class MoveHandler extends AbstractHandler {

    private MoveManipulator mManipulator;

    public MoveHandler(Unit unit) {
        super(unit);
        mManipulator = new MoveManipulator();
        this.setName(Handlers.MOVE.toString());
    }

    @Override
    public void updateBoundingBox() {
        // Place the base point centered below the controlled bounds
        UPoint base = getPoints().get(0);
        UPoint[] bb = mControlled.getBoundingBox();

        // For example, bounds with x from 10 to 50 and bottom y 100, with multiplier 1, put the
        // base at (30, 180).
        base.x = (bb[1].x + bb[0].x) / 2;
        base.y = (bb[1].y + DEF_OFFSET / sSceneMatrixMult );
        calculateBoundingBox();
    }

    @Override
    public Bitmap getBitmap() {
        return Handlers.MOVE.getBitmap();
    }

    @Override
    protected void translateControlledUnit(float dx, float dy) {
        mManipulator.moveBy(getScene(), mControlled,  dx, dy);
    }

    @Override
    public void onStartMove(){
        mControlled.onStartMove();
    }

    @Override
    public void onFinishMove(){
        mControlled.onFinishMove();
        // The controlled bounds must be current first, because the handle position is derived from
        // them.
        mControlled.calculateBoundingBox();
        updateBoundingBox();
    }
}
