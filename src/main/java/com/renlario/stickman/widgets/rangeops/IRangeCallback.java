/*
 * Receives the start and end chosen in a range dialog.
 */
package com.renlario.stickman.widgets.rangeops;

public interface IRangeCallback {
	void onRangeSelected(int start, int end);
}
