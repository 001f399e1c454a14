/*
 * Camera snapshot that maps each recorded frame index to its camera move.
 */
package com.renlario.stickman.features.camera;

import com.renlario.stickman.features.background.PictureMove;

import java.util.HashMap;
import java.util.Map;

public class CameraUndoState {
    Map<Integer, PictureMove> mCamStates = new HashMap<>();
}
