/*
 * A PointHandler subtype with no behaviour of its own; its class alone distinguishes it.
 */
package com.renlario.stickman.editor2.tools.points;

public class RotatingPointHandler extends PointHandler {
    public RotatingPointHandler(DraggablePoint mPoint) {
        super(mPoint);
    }

    public RotatingPointHandler(DraggablePoint mPoint, float side){
        super(mPoint, side);
    }
}
