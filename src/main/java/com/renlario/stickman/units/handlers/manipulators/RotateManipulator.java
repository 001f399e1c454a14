/*
 * Turns a unit to follow a dragged pointer around the unit's base point, keeping the angle between
 * the pointer and the unit's first edge as it was when the drag began.
 */
package com.renlario.stickman.units.handlers.manipulators;

import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.UEdge;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.utils.MathUtils;

public class RotateManipulator {

    private float mConstAngleDiff;

    /**
     * Must be called before rotate; stores the first edge's angle minus the pointer's angle, both
     * in radians from MathUtils.getAngle. The host needs at least one edge, or iterator().next()
     * throws.
     */
    public void start(UPoint moveTo, Unit host) {
        float pivotAngleEdgeProof = (float) MathUtils.getAngle(host.getBasePoint().x, host.getBasePoint().y, moveTo.x, moveTo.y);

        UEdge pivotEdge = host.getEdges().iterator().next();
        float pivotAngleAxisY = (float) MathUtils.getAngle(pivotEdge.mStart.x, pivotEdge.mStart.y, pivotEdge.mEnd.x, pivotEdge.mEnd.y);

        mConstAngleDiff = pivotAngleAxisY - pivotAngleEdgeProof;
    }

    public void rotate(Scene scene, UPoint moveTo, Unit host) {
        float angle = (float) MathUtils.getAngle(host.getBasePoint().x, host.getBasePoint().y, moveTo.x, moveTo.y);

        UEdge pivotEdge = host.getEdges().iterator().next();
        double pivotAngleAxisY = MathUtils.getAngle(pivotEdge.mStart.x, pivotEdge.mStart.y, pivotEdge.mEnd.x, pivotEdge.mEnd.y);
        // The offset now is edge angle minus pointer angle; the delta is the stored offset minus
        // that, in degrees. Example: start edge 0.5, pointer 0.2 gives a stored 0.3; pointer at
        // 0.4 with edge still 0.5 gives 0.3 − 0.1 = 0.2 rad, about 11.46°.
        float signedDelta = (float) Math.toDegrees(mConstAngleDiff - (pivotAngleAxisY - angle));

        scene.applyOnActiveFrames(host.getName(), unit -> {
            // Every active frame's copy turns by the same delta around its own base point.
            unit.mState.rotate(signedDelta, unit.getBasePoint().x, unit.getBasePoint().y);
        });
    }

    protected void stop() {
        mConstAngleDiff = 0f;
    }
}
