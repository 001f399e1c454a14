package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.PointF;

/* This object stores cross of two beziers. */

public class Cross {
    /**
     * Where the two curves meet.
     */
    final public PointF point;
    /** Segment that is sliced at this cross. */
    public final CubicSegment sliceSegment;
    /** Curve parameter of the cross on the sliced segment. */
    public final float sliceParam;

    /**
     * Unlike the slice fields, the target fields are not final and can be reassigned after
     * construction.
     */
    public CubicSegment targetSegment;
    public float targetParam;


    public Cross(PointF point, CubicSegment sliceSegment, float sliceParam, CubicSegment targetSegment, float targetParam) {
        this.point = point;
        this.sliceSegment = sliceSegment;
        this.sliceParam = sliceParam;
        this.targetSegment = targetSegment;
        this.targetParam = targetParam;
    }
}
