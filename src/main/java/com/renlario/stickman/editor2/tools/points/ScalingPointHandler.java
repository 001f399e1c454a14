/*
 * A PointHandler subtype with no behaviour of its own; its class alone distinguishes it.
 */
package com.renlario.stickman.editor2.tools.points;

public class ScalingPointHandler extends PointHandler {
    public ScalingPointHandler(DraggablePoint mPoint) {
        super(mPoint);
    }

    public ScalingPointHandler(DraggablePoint mPoint, float side){
        super(mPoint, side);
    }

}
