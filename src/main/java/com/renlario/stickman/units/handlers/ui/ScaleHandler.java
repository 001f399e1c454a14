/*
 * A handle placed diagonally out from the top-right corner of the controlled unit that scales it
 * through a ScaleManipulator. onStartMove passes the scene, the base point and the unit to start.
 * Each drag then calls scale with the base point's current position, ignoring dx and dy. On
 * finish, the unit is notified, its bounds are recalculated and the handle is placed against them
 * again.
 */
package com.renlario.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.handlers.Handlers;
import com.renlario.stickman.units.handlers.manipulators.ScaleManipulator;

public class ScaleHandler extends AbstractHandler {

    private ScaleManipulator mManipulator;

    public ScaleHandler(Unit unit) {
        super(unit);
        mManipulator = new ScaleManipulator();
        this.setName(Handlers.SCALE.toString());
    }

    @Override
    public void updateBoundingBox() {
        // Place the base point beyond the top-right corner of the controlled bounds

        // Approximately custom image size.
        float offset = DEF_OFFSET / sSceneMatrixMult / 1.5f;
        UPoint base = getPoints().get(0);
        UPoint[] bb = mControlled.getBoundingBox();


        // bb[1].x is the right edge and bb[0].y the top; box (10,40)-(100,90) with multiplier 1
        // gives a base at about (153.3, -13.3).
        base.x = bb[1].x + offset;
        base.y = bb[0].y - offset;
        calculateBoundingBox();
    }

    @Override
    public Bitmap getBitmap() {
        return Handlers.SCALE.getBitmap();
    }

    @Override
    protected void translateControlledUnit(float dx, float dy) {
        mManipulator.scale(getBasePoint(), mControlled);
    }

    @Override
    public void onStartMove(){
        mManipulator.start(getScene(), getBasePoint(), mControlled);
    }

    @Override
    public void onFinishMove(){
        mControlled.onFinishMove();
        // Scaling changes the unit's size, so its box is recomputed before the handle is placed
        // from it.
        mControlled.calculateBoundingBox();
        updateBoundingBox();
    }
}
