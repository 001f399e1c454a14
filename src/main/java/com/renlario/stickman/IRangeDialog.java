/*
 * Lets the caller show a range dialog for a scene with arguments.
 */
package com.renlario.stickman;

import android.os.Bundle;

import com.renlario.stickman.units.Scene;

public interface IRangeDialog {
	void showRangeDialog(Scene scene, Bundle args);
}
