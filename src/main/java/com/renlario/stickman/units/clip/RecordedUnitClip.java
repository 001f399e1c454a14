/*
 * Builds a ten-state clip of the unit named by mName on frame 0. Each state is a fresh copy of
 * that unit, rotated about its base point by a growing angle.
 */
package com.renlario.stickman.units.clip;

import android.graphics.Matrix;

import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitState;

import java.util.LinkedList;
import java.util.List;

public class RecordedUnitClip {
  public String           mName   = "jungle:parrot";

  public List<UnitState> mStates = new LinkedList<>();

  public Scene mScene;

  public RecordedUnitClip(Scene scene) {
    mScene = scene;

    int numRecords = 10;
    float degress = 0;

    Matrix matrix = new Matrix();
    Unit unit = mScene.getFrameByIndex(0).findUnitByExactName(mName).get();
    for (int i = 0; i < numRecords; ++i) {
      // Angles run 25, 50 … 250 degrees. Each state is copied from the unchanged unit and
      // setRotate replaces the matrix, so rotations never stack on one state.
      degress += 25;
      UnitState state = unit.copyState(null, true);
      matrix.setRotate(degress, unit.getBasePoint().x, unit.getBasePoint().y);
      state.applyMatrix(matrix, false);
      mStates.add(state);
    }
  }
}
