/*
 * A handle placed diagonally out from the top-left corner of the controlled unit that rotates it
 * through a RotateManipulator. onStartMove gives the manipulator the base point and the unit. Each
 * later drag calls rotate with the base point's current position and ignores dx and dy. The
 * placement offset is not passed through ScrProps.scale, while the one in calculateBoundingBox is.
 */
package com.renlario.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.handlers.Handlers;
import com.renlario.stickman.units.handlers.manipulators.RotateManipulator;

public class RotateHandler extends AbstractHandler {

    private RotateManipulator mManipulator;

    public RotateHandler(Unit unit) {
        super(unit);

        mManipulator = new RotateManipulator();
        this.setName(Handlers.ROTATE.toString());
    }

    @Override
    public void updateBoundingBox() {
        // Place the base point beyond the top-left corner of the controlled bounds

        // Approximately custom image size.
        float offset = DEF_OFFSET / sSceneMatrixMult / 1.5f;
        UPoint base = getPoints().get(0);
        UPoint[] bb = mControlled.getBoundingBox();

        // For example, corner (100, 40) with multiplier 1 gives offset ≈ 53.3 and a base at about
        // (46.7, -13.3).
        base.x = bb[0].x - offset;
        base.y = bb[0].y - offset;
        calculateBoundingBox();
    }

    @Override
    public Bitmap getBitmap() {
        return Handlers.ROTATE.getBitmap();
    }

    @Override
    protected void translateControlledUnit(float dx, float dy) {
        // The rotation comes from where the base point now is relative to the state captured in
        // onStartMove.
        mManipulator.rotate(getScene(), getBasePoint(), mControlled);
    }

    @Override
    public void onStartMove(){
        // The inherited onFinishMove later notifies the controlled unit and places the handle
        // again.
        mManipulator.start(getBasePoint(), mControlled);
    }

}
