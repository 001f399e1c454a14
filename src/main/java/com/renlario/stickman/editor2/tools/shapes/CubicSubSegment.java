package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.base.Preconditions;

/**  A partial segment obtained by cutting a CubicSegment short from both ends. Stores its whole backing segment,
 *   its new endpoints and its new control points.
 */
class CubicSubSegment {
	final CubicSegment segment;
	final float lower;
	final float upper;
	final PointF start; // new starting point
	final PointF end; // new end point
	final PointF startControl; // control point of the new starting point
	final PointF endControl; // control point of the new end point

	CubicSubSegment(CubicSegment segment, float lower, float upper) {
		BezierMath.checkCurveParameter(lower);
		BezierMath.checkCurveParameter(upper);
		// Strictly increasing, so empty pieces are rejected. Repeated halving fails here once the
		// float midpoint equals an end.
		Preconditions.checkArgument(lower < upper);
		this.segment = segment;
		this.lower = lower;
		this.upper = upper;

		final PointF p1 = segment.start.mControl2;
		final PointF p2 = segment.end.mControl1;
		final PointF p3 = segment.end;

		// Endpoints are evaluated directly on the whole segment, so they lie exactly on it.
		start = segment.pointAt(lower);
		end = segment.pointAt(upper);
		final PointF A = BezierMath.between(p1, p2, lower);
		final PointF B = BezierMath.between(p2, p3, lower);
		final PointF C = BezierMath.between(A, B, lower);
		// Rebases upper into the piece [lower, 1]. For example, lower 0.5 and upper 0.75 give 0.5.
		// Since lower < upper <= 1, the divisor is never zero.
		final float param = BezierMath.paramCutStart(upper, lower);
		final PointF D = BezierMath.between(start, C, param);
		final PointF E = BezierMath.between(C, B, param);
		startControl = BezierMath.between(start, C, param);
		endControl = BezierMath.between(D, E, param);
	}

	CubicSubSegment(CubicSegment segment) {
		this(segment, 0, 1);
	}

	/**
	 * Box over the four stored points only, with no curve evaluation.
	 */
	RectF pessimisticBB() {
		RectF bounds = new RectF(start.x, start.y, start.x, start.y);
		bounds.union(end.x, end.y);
		bounds.union(startControl.x, startControl.y);
		bounds.union(endControl.x, endControl.y);
		return bounds;
	}

	float middleParam() {
		return (lower + upper) / 2;
	}

	/**
	 * Both halves share middleParam, so together they cover [lower, upper] with no gap.
	 */
	CubicSubSegment lowerHalf() {
		return new CubicSubSegment(segment, lower, middleParam());
	}

	CubicSubSegment upperHalf() {
		return new CubicSubSegment(segment, middleParam(), upper);
	}


	@Override
	public String toString() {
		return "CubicSubSegment{" +
				"start=" + start +
				", startControl=" + startControl +
				", endControl=" + endControl +
				", end=" + end +
				'}';
	}
}
