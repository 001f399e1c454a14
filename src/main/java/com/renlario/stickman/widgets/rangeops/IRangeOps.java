/*
 * Lets callers set a range dialog's callback and initial range.
 */
package com.renlario.stickman.widgets.rangeops;

public interface IRangeOps {
	void setCallback(IRangeCallback callback);
	void setInitialRange(int start, int end, int framesNumberTotal);
}
