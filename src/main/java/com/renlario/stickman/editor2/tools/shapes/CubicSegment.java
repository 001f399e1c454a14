package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.google.common.base.Preconditions;

/** Representation of an isolated Bezier segment (endpoints P0, P3; control points P1, P2) whose endpoints are
 *  distinct `BezierPoint` objects of a `BezierCurve` ('start' and 'end') and whose control points are
 *  start.mControl2 and end.mControl1. */
public class CubicSegment {
	public final BezierPoint start;
	public final BezierPoint end;

	/**
	 * Both control points are required because pointAt reads them. Failing here surfaces a missing
	 * control at construction rather than on first use.
	 */
	public CubicSegment(BezierPoint start, BezierPoint end) {
		Preconditions.checkArgument(start.mControl2 != null);
		Preconditions.checkArgument(end.mControl1 != null);
		this.start = start;
		this.end = end;
	}

	public PointF pointAt(float t) {
		BezierMath.checkCurveParameter(t);
		// The endpoint objects themselves serve as P0 and P3, so later edits to them move the
		// curve.
		return BezierMath.bezier(start, start.mControl2, end.mControl1, end, t);
	}

	@Override
	public String toString() {
		return "CubicSegment{" +
				"start=" + start +
				", end=" + end +
				'}';
	}
}
