/*
 * Captures a named unit's state on each frame of a range, shifted so its base point sits at the
 * origin. It later replays those states onto another frame range, moved to each target unit's own
 * base point. The constructor fills the captured list, and propagateTo cycles through it. mName
 * and mScene tie both steps to one unit name and scene.
 */
package com.renlario.stickman.units.clip;

import android.graphics.Matrix;
import android.util.Log;

import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitState;
import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.MatrixUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CopyClip {
  private static final String            TAG         = "copy_clip";

  private List<Structure>                mStructures = new LinkedList<>();

  private Scene                          mScene;

  public String                          mName;

  private class Structure {
    UnitState                mHostState;
    Map<String, UnitState> mSlavesStates = new HashMap<>();
  }

  /**
   * Frames startFrame..endFrame inclusive must each hold a unit named exactly mName, since get()
   * on an absent Optional throws. A host with any slaves aborts construction with
   * NotImplementedException.
   */
  public CopyClip(Scene scene, String unitName, int startFrame, int endFrame) throws MainEditor.NotImplementedException {
    mScene = scene;
    mName = unitName;

    for (int i = startFrame; i <= endFrame; ++i) {
      Frame frame = scene.getFrameByIndex(i);
      Unit host = frame.findUnitByExactName(mName).get();
      UnitState hostState = host.copyState(null, true);

      Structure structure = new Structure();
      Matrix matrix = MatrixUtils.matrix();
      matrix.setTranslate(-host.getBasePoint().x, -host.getBasePoint().y);
      hostState.applyMatrix(matrix, false);
      structure.mHostState = hostState;

      // slaves are not supported
      Collection<Unit> slaves = host.getAllSlaves();
      if (!slaves.isEmpty()) {
        throw new MainEditor.NotImplementedException("Attachments not supported yet");
      }

      mStructures.add(structure);
    }
  }

  public void propagateTo(int startFrame, int endFrame) {
    Log.d(TAG, "propagating " + mStructures.size());

    // curStructIdx advances only on frames where the unit exists and wraps to 0 after the last
    // captured state. E.g. 3 captured states over 5 matching frames apply states 0,1,2,0,1. Frames
    // without the unit are skipped and keep their state.
    for (int curStructIdx = 0; startFrame <= endFrame; ++startFrame) {
      Frame frame = mScene.getFrameByIndex(startFrame);

      Optional<Unit> unit = frame.findUnitByExactName(mName);
      if (unit.isPresent()) {
        Unit host = unit.get();
        Structure structure = mStructures.get(curStructIdx);
        Preconditions.checkNotNull(structure.mHostState);
        Matrix matrix = MatrixUtils.matrix();
        matrix.setTranslate(host.getBasePoint().x, host.getBasePoint().y);

        // The translation was built from the base point read before this overwrite, so the
        // origin-relative capture is moved back to where the target unit stood on this frame.
        host.mState.setReusingPoints(structure.mHostState);
        host.mState.applyMatrix(matrix, false);

        Log.d(TAG, startFrame + " -> " + curStructIdx);

        if (curStructIdx >= mStructures.size() - 1) {
          curStructIdx = 0;
        } else {
          ++curStructIdx;
        }

        Log.d(TAG, "to " + startFrame);
      }
    }
  }
}
