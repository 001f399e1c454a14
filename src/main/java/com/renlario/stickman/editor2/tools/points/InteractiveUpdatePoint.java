/*
 * A draggable point tagged INTERACTIVE that carries a CubicSegment reference and a holdPoint
 * value, both fixed at construction, with a fresh id from the shared counter.
 */
package com.renlario.stickman.editor2.tools.points;

import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.shapes.CubicSegment;

public class InteractiveUpdatePoint extends DraggablePoint {
    public final CubicSegment segment;
    public final float holdPoint;

    public InteractiveUpdatePoint(PointF point, CubicSegment segment, float holdPoint) {
        super(point);
        this.segment = segment;
        this.holdPoint = holdPoint;
    }

    @Override
    public TYPE getType() {
        return TYPE.INTERACTIVE;
    }
}
