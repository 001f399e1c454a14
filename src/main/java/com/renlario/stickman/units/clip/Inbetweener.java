/*
 * Fills a frame range with interpolated poses of a master unit and its attached slaves, once every
 * frame in the range carries the same unit structure. propagateTo first calls
 * ensureStructureOnRange, which reports conflicting frames or copies the structure onto frames
 * lacking it. It then interpolates the host between its first-frame and last-frame states, and
 * does the same for slaves attached identically at both ends. Finally it calls moveToMaster on
 * every slave of each updated host. Structures are compared by unit names and SlavesRegistry
 * attachments, not by object identity.
 */
package com.renlario.stickman.units.clip;

import com.renlario.stickman.generator.interpolator.ConstantLengthInterpolator;
import com.renlario.stickman.generator.interpolator.Easing;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SlavesRegistry;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.internal.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class Inbetweener {

  private static final String TAG = "inb_clip";

  /**
   * Pairs a slave with its attachment. Equality and hash use the unit's name and attachment rather
   * than the Unit object, so the same slave on two frames compares equal when it is attached the
   * same way.
   */
  static class AttachedUnit {
    Unit                   mUnit;

    SlavesRegistry.Attachment mAttachment;

    AttachedUnit(Unit unit, SlavesRegistry.Attachment attachment) {
      mUnit = unit;
      mAttachment = attachment;
    }

    @Override
    public boolean equals(Object that) {
      AttachedUnit parsedThat = (AttachedUnit) that;
      return mUnit.getName().equals(parsedThat.mUnit.getName())
        && mAttachment.equals(parsedThat.mAttachment);
    }

    @Override
    public int hashCode() {
      return mAttachment.hashCode() + mUnit.getName().hashCode();
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "%s [id %d, to %s]",
        mUnit.toString(),
        mAttachment.mMasterPointId,
        mAttachment.mMasterName);
    }
  }

  private Inbetweener() {}

  /**
   * @return false if cannot propagate because the structure is incompatible on some frame of the range
   */
  public static boolean propagateTo(@Nonnull Scene scene, @Nonnull Unit host,
                                    int frameStart, int frameEnd, Easing.EASING easing) {

    // 0. check that it is not enslaved
    Preconditions.checkState(!host.isEnslaved());

    // Both end frames must already hold a unit with the host's name, since get() throws otherwise.
    // These frame-local units, not the passed host, are the interpolation ends.
    Unit actualHostFirst = scene.getFrameByIndex(frameStart).findUnitByExactName(host.getName()).get();
    Unit actualHostLast = scene.getFrameByIndex(frameEnd).findUnitByExactName(host.getName()).get();

    // 1. check if we can copy master on all frame (slaves, same names, etc.). if yes, copy structure
    List<Integer> noneIntactFrames = ensureStructureOnRange(scene, host, frameStart, frameEnd);
    if (!noneIntactFrames.isEmpty())
      return false;

    // 2. actually get inbetweened host's states
    Map<Frame, Unit> updated = doInbetween(scene, actualHostFirst, actualHostLast, frameStart, frameEnd, easing);

    Set<AttachedUnit> hostFirstSlaves = new HashSet<>();
    for (Unit unit : actualHostFirst.getAllSlaves()) {
      hostFirstSlaves.add(new AttachedUnit(unit, SlavesRegistry.getAttachment(unit)));
    }
    Set<AttachedUnit> hostLastSlaves = new HashSet<>();
    for (Unit unit : actualHostLast.getAllSlaves()) {
      hostLastSlaves.add(new AttachedUnit(unit, SlavesRegistry.getAttachment(unit)));
    }

    // 3. inbetween the slaves attached the same way on both ends
    {
      // A slave present at only one end, or attached to a different point or master there, falls
      // outside the intersection and is not interpolated.
      FluentIterable<AttachedUnit> inBoth = FluentIterable.from(Sets.intersection(hostFirstSlaves, hostLastSlaves));
      inBoth.forEach(slave -> {
        doInbetween(scene,
          actualHostFirst.getOwnFrame().findUnitByExactName(slave.mUnit.getName()).get(),
          actualHostLast.getOwnFrame().findUnitByExactName(slave.mUnit.getName()).get(),
          frameStart, frameEnd, easing);
      });
    }

    for (Frame frame : updated.keySet()) {
      Unit unit = updated.get(frame);
      Preconditions.checkNotNull(unit);
      // Slaves go through moveToMaster in SlaveryComparator order, following the
      // sorting-by-slavery-depth note on doInbetween.
      Comparator<Unit> slaveryDepthComparator = new SlavesRegistry.SlaveryComparator();
      List<Unit> sortedSlaves = FluentIterable.from(unit.getAllSlaves()).toSortedList(slaveryDepthComparator);
      for (Unit slave : sortedSlaves) {
        slave.moveToMaster();
      }
    }

    return true;
  }

  /**
   * @param host
   *          must be master
   *          <p>
   * @return numbers of frames which has the same names units on it, but structure is incompatible
   */
  public static List<Integer> ensureStructureOnRange(@Nonnull Scene scene, @Nonnull Unit host,
                                                     int frameStart, int frameEnd) {

    // The host must be a master, else IllegalArgumentException. The first pass only records
    // conflicting frames, and the copying pass runs only when none were found, so a conflict on
    // any frame leaves every frame untouched. E.g. for range 3..5, if frame 4 holds a unit with
    // one of the structure's names but a different attachment, the result is [4].
    Preconditions.checkArgument(!host.isEnslaved());
    List<Unit> structure = host.getAllConnected();

    LinkedList<Integer> retval = new LinkedList<>();

    // check if there is crucial differences in range
    for (int frameIndex = frameStart; frameIndex <= frameEnd; frameIndex++) {
      Frame frame = scene.getFrameByIndex(frameIndex);

      if (hasConflicts(structure, frame)) {
        retval.add(frameIndex);
      }
    }

    if (retval.isEmpty()) {
      // copy other structures
      for (int frameIndex = frameStart; frameIndex <= frameEnd; frameIndex++) {
        Frame frame = scene.getFrameByIndex(frameIndex);

        // Frames reaching here either already hold the intact structure or share no unit name with
        // it.
        if (!structureIntact(structure, frame)) {
          copyStructureOnFrame(structure, frame);
        }
      }
      return Collections.emptyList();
    }

    return retval;
  }

  /**
   * A conflict is a frame whose structure differs yet reuses at least one of the structure's unit
   * names; frames with none of those names are left free for copying.
   */
  private static boolean hasConflicts(List<Unit> structure, Frame frame) {
    boolean hasIntact = structureIntact(structure, frame);
    return !hasIntact
      && hasIntersection(structure, frame.getUnits());
  }

  /**
   * Add units to frame with given structure, do not conflict with others 
   */
  public static void copyStructureOnFrame(List<Unit> structure, Frame frame) {
    List<Unit> copiedStructure = copy(structure);
    StructureUtils.addStructureUpdatingNumbers(copiedStructure, frame);
  }

  /**
   * Duplicates each unit with copy() and returns the results as an immutable list.
   */
  private static List<Unit> copy(List<Unit> structure) {
    return FluentIterable.from(structure)
      .transform(u -> u.copy())
      .toList();
  }

  /**
   * Compares by unit name only, so distinct Unit objects with equal names count as overlapping.
   */
  static boolean hasIntersection(Collection<Unit> setA, Collection<Unit> setB) {
    Set<String> namesA
      = FluentIterable.from(setA).transform(u -> u.getName()).toSet();
    Set<String> namesB
      = FluentIterable.from(setB).transform(u -> u.getName()).toSet();
    return !Sets.intersection(namesA, namesB).isEmpty();
  }

  @VisibleForTesting
  static boolean structureIntact(List<Unit> structure, Frame frame) {
    // The master is the unit with no attachment; Iterables.find throws NoSuchElementException if
    // there is none.
    Unit master = Iterables.find(structure, u -> SlavesRegistry.getAttachment(u) == null);

    Optional<Unit> foundMaster = frame.findUnitByExactName(master.getName());
    if (!foundMaster.isPresent()) {
      return false;
    }
    Unit foundUnit = foundMaster.get();

    // Copies of the frame's connected group serve as a checklist. Each matched structure unit
    // removes its name, so anything left over is an extra unit on the frame.
    List<Unit> foundStructure = new LinkedList<>(copy(foundUnit.getAllConnected()));

    Comparator<Unit> slaveryDepthComparator = new SlavesRegistry.SlaveryComparator();
    List<Unit> sortedStructure = FluentIterable.from(structure).toSortedList(slaveryDepthComparator);

    for (Unit unit : sortedStructure) {
      Optional<Unit> foundUnitOptional = frame.findUnitByExactName(unit.getName());
      if (!foundUnitOptional.isPresent()) {
        return false;
      }
      Unit foundStructureUnit = foundUnitOptional.get();

      if (!SlavesRegistry.Attachment.equal(SlavesRegistry.getAttachment(unit),
        SlavesRegistry.getAttachment(foundStructureUnit))) {
        return false;
      }

      // remove from final structure next
      Iterables.removeIf(foundStructure, it -> StringUtils.equals(unit.getName(), it.getName()));
    }

    // E.g. structure {A, B on A} against a frame where A has B and C attached: A and B match, C
    // remains, so the result is false.
    return foundStructure.isEmpty();
  }

  /**
   * do it for one host only
   * @return map, where frame is key, and modified unit is value, useful for propagate slaves states to master
   *         (remember about sorting by slavery depth in case of many units)
   */
  private static Map<Frame, Unit> doInbetween(Scene scene, Unit unitStart,
                                              Unit unitEnd, int frameStart, int frameEnd, Easing.EASING easing) {
    // Both units must share a name, else IllegalStateException. Interpolation runs on copies of
    // the two end states, each prepared by doLinkage.
    String name = unitStart.getName();
    Preconditions.checkState(name.equals(unitEnd.getName()));

    UnitState startState = unitStart.mState.copy(true);
    UnitState endState = unitEnd.mState.copy(true);

    // inbetween, shall be in state "ready for inbetween" 
    startState.doLinkage(scene, name);
    endState.doLinkage(scene, name);

    Map<Frame, Unit> retvalMap = new HashMap<>();

    // The range is inclusive: frames 2..5 give total 4, and i runs 0..3, so the first and last
    // frames get steps 0 and 3 of 4.
    int total = frameEnd - frameStart + 1;
    for (int i = 0; i < total; ++i) {
      UnitState inbetweenedState = new ConstantLengthInterpolator().inbetweenStates(startState, endState, i, total,
        easing);
      Frame frame = scene.getFrameByIndex(frameStart + i);
      // Every frame in range must already hold the unit. After its points are replaced, the state
      // is bound to this frame's unit and the unit's internal state is refreshed.
      Unit unit = frame.findUnitByExactName(name).get();
      unit.mState.setReusingPoints(inbetweenedState);
      unit.mState.setOwnUnit(unit);
      unit.setName(name);
      unit.updateInternalState();
      retvalMap.put(frame, unit);
    }

    return retvalMap;
  }

}
