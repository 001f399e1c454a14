/*
 * Inserts units into a frame one at a time in SlaveryComparator order. Any unit whose number
 * differs from the frame's next number for its name is renumbered first.
 */
package com.renlario.stickman.units.clip;

import android.util.Log;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.SlavesRegistry;
import com.renlario.stickman.units.Unit;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StructureUtils {

  private static final String TAG = "StructureUtils";

  static void addStructureUpdatingNumbers(List<Unit> newStructure, Frame frame) {
    List<Unit> sortedStructure
      = FluentIterable.from(newStructure).toSortedList(new SlavesRegistry.SlaveryComparator());
    for (Unit unit : sortedStructure) {
      int oldNumber = unit.getNumber();
      int newNumber = frame.getNumberForInsertingItem(unit.getName());
      if (oldNumber != newNumber) {
        // Units of the new structure whose base point names this unit are gathered before
        // renumbering, then given the name string that setNumber returns.
        Predicate<Unit> predicate
          = it -> StringUtils.equals(unit.getName(), it.getBasePoint().mAttachedUnitName);
        List<Unit> backAttachments = FluentIterable.from(newStructure).filter(predicate).toList();
        String oldName = unit.setNumber(newNumber);
        Log.d(TAG, oldNumber + " -> " + newNumber);

        for (Unit attached : backAttachments) {
          attached.getBasePoint().mAttachedUnitName = oldName;
        }
      }
      // Every unit is added, whether or not it was renumbered.
      frame.addUnit(unit, false);
    }
  }
}
