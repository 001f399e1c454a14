/*
 * Scales a unit and its slaves on every frame of the selected range, by how far the pointer is
 * from the host's base point compared with that distance when the drag began. start snapshots each
 * frame's structure and its scales; scale reapplies them each move; stop clears the snapshot.
 */
package com.renlario.stickman.units.handlers.manipulators;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.utils.MathUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ScaleManipulator {

	/**
	 * Keyed by the frame's index in the scene, holding that frame's copy of the host and its
	 * slaves.
	 */
	private Map<Integer, Structure> mStructuresList = new HashMap<>();
	private float mPivotDistance;

	public void start(Scene scene, UPoint moveTo, Unit host) {
		// Clearing first keeps structures from an earlier drag out of this one.
		stop();

		mPivotDistance = MathUtils.getLength(host.getBasePoint().x, host.getBasePoint().y, moveTo.x, moveTo.y);

		for (Frame f : scene.selectedRange().frames()) {
			Unit distance = f.findUnitByExactName(host.getName()).orNull();
			if (distance != null) {
				mStructuresList.put(scene.getIndexOf(f), new Structure(distance));
			}
		}
	}

	public void scale(UPoint moveTo, Unit host) {
		// Example: a start distance of 50 and a current one of 75 give 1.5; a unit whose recorded
		// scale is 2 receives 3.
		float angleDifference = MathUtils.getLength(host.getBasePoint().x, host.getBasePoint().y, moveTo.x, moveTo.y) / mPivotDistance;
		for (java.util.Map.Entry<Integer, Structure> entry : mStructuresList.entrySet()) {
			for (Unit item : entry.getValue().units) {
				item.mState.scaleAt(item.getBasePoint().x, item.getBasePoint().y, angleDifference * entry.getValue().scales.get(item.getName()));
			}
		}

		// moveToMaster runs only after every unit in every structure has been scaled.
		for (java.util.Map.Entry<Integer, Structure> entry : mStructuresList.entrySet()) {
			for (Unit item : entry.getValue().units) {
				item.moveToMaster();
			}
		}
	}

	protected void stop() {
		mStructuresList.clear();
		mPivotDistance = 0f;
	}

	/**
	 * The scales map is keyed by unit name, so names must be unique within one structure for each
	 * unit to keep its own starting scale.
	 */
	private static class Structure {
		Unit host;
		LinkedList<Unit> units = new LinkedList<>();
		Map<String, Float> scales = new HashMap<>();

		Structure(Unit host) {
			this.host = host;
			units.add(host);
			units.addAll(host.getAllSlaves());

			for (Unit item : units) {
				scales.put(item.getName(), item.getScale());
			}
		}

	}
}
