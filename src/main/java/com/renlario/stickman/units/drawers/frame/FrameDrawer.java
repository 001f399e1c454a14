/*
 * Renders one animation frame onto a canvas in three separate passes that callers invoke on their
 * own: the frame's units, onion-skin ghosts from neighbouring frames, and skeleton outlines. Each
 * pass builds a fresh UnitDrawerConfig from the shared FrameDrawerConfig and hands every unit to
 * the drawer that Drawers.of picks for it. Scene state decides what is drawn and how: the mask on
 * the frame, the locked unit, the camera move, and the onion mode in the app settings.
 */
package com.renlario.stickman.units.drawers.frame;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.background.PictureMove;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Masks;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.drawers.Drawers;
import com.renlario.stickman.units.drawers.UnitDrawerConfig;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.MatrixUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FrameDrawer {

	/**
	 * Onion and ghost units are drawn only when their alpha is strictly above this value, so a NaN
	 * alpha is skipped too.
	 */
	private static final float MIN_ALPHA_FOR_DRAWING_NOT_SELECTED = 0.05f;

	/**
	 * Per-call drawing options; mNoAlphaSet lists the units whose drawer config gets mNoAlpha set.
	 */
	public static class FrameDrawerConfig {
		public UPoint mCaptured;
		public boolean mIsFrameSelected;
		@NonNull
		public Matrix mMatrix;
		public boolean mRestrictDrawAreaByCamera;
		@NonNull
		public RectF mVisibleScreen;
		public boolean mIsPreview;
		public Set<Unit> mNoAlphaSet = new HashSet<>();
	}

	/**
	 * Draws units in the order set by Unit.ArrangeComparator, so later units paint over earlier
	 * ones.
	 */
	public static void drawUnits(Frame f, Canvas c, FrameDrawerConfig config) {
		UnitDrawerConfig unitDrawerConfig = new UnitDrawerConfig();
		unitDrawerConfig.mDrawMasterSlaveAreas = !config.mIsPreview;
		// The unit config gets its own copy of the caller's matrix.
		unitDrawerConfig.mSceneMatrix = new Matrix(config.mMatrix);

		Unit mask = findMask(f);
		// The empty set when there is no mask lets the loop below test membership without a null
		// check.
		Set<Unit> maskedUnits = mask == null ? Collections.<Unit>emptySet() : unitsAffectedByMask(f, mask);

		Scene scene = f.getScene();

		List<Unit> unitList = FluentIterable.from(f.getUnits()).toSortedList(new Unit.ArrangeComparator());
		for (Unit u : unitList) {
			// The mask unit is never painted itself; it only acts through mMask on the units it
			// affects.
			if (mask == u) {
				continue;
			}
			if (!shouldDraw(u, config)) {
				continue;
			}

			// The one config object is reused for every unit, so mMask, mColorFilter and mNoAlpha
			// are reassigned on each pass or the last unit's values would carry over.
			unitDrawerConfig.mMask = mask != null && maskedUnits.contains(u) ? mask : null;
			// A unit turns pale when a unit is locked and this unit's root master is not the
			// locked one, or when the whole frame is not selected.
			boolean gray = (scene.lockedUnit().has() && !scene.lockedUnit().isLockedOn(u.getRootMaster().getName()))
					|| !config.mIsFrameSelected;
			unitDrawerConfig.mColorFilter = gray ? GraphicUtils.sPaleFilter : null;
			unitDrawerConfig.mNoAlpha = config.mNoAlphaSet.contains(u);

			Drawers.of(u).draw(u, c, unitDrawerConfig);
		}
	}

	/**
	 * With camera restriction on, culls units lying outside the area that the unit's own frame
	 * camera shows; otherwise every unit passes.
	 */
	private static boolean shouldDraw(Unit u, FrameDrawerConfig config) {
		Scene scene = u.getOwnFrame().getScene();

		if (config.mRestrictDrawAreaByCamera) {
			RectF c = cameraRectangle(scene, u.getOwnFrame().mCameraMove);
			return !u.isOutOfSight(c);
		}
		return true;
	}

	private static Unit findMask(Frame f) {
		return f.getScene().mMasks.findMaskOnFrame(f);
	}

	private static boolean isUnitMask(Unit u) {
		return u.getScene().mMasks.getMode(u) != Masks.MODE.NO;
	}

	@NonNull
	private static Set<Unit> unitsAffectedByMask(Frame f, @NonNull Unit mask) {
		// HIDE_BELOW affects units arranged below the mask; any other mode affects those above it.
		// The mask and units sharing its arrange value are excluded either way.
		boolean below = f.getScene().mMasks.getMode(mask) == Masks.MODE.HIDE_BELOW;
		return FluentIterable.from(f.getUnits())
				.filter(u -> below ? u.getArrange() < mask.getArrange() : u.getArrange() > mask.getArrange())
				.toSet();
	}

	/**
	 * Ghosts appear only outside preview, on a selected frame, when the onion setting is not
	 * ONION_MODES[2], and when the scene is not at its start or a unit is locked.
	 */
	public static void drawOnions(Frame frame, Canvas c, Paint skeleton, FrameDrawerConfig config) {
		Scene scene = frame.getScene();

		boolean restrictedOnion = !scene.isStart() || scene.lockedUnit().has();
		boolean doNotDrawOnion = StickmanApp.ONION_MODES[2].equals(StickmanApp.getSettings().mOnion);
		if (config.mIsPreview || !restrictedOnion || doNotDrawOnion || !config.mIsFrameSelected) {
			return;
		}

		final UnitDrawerConfig unitDrawerConfig = new UnitDrawerConfig();
		unitDrawerConfig.mSceneMatrix = new Matrix(config.mMatrix);
		unitDrawerConfig.mDrawMasterSlaveAreas = false;

		if (scene.lockedUnit().has()) {
			String lockedName = scene.lockedUnit().getName().get();
			// If the current frame lacks the locked unit, no ghosts are drawn at all.
			if (!frame.findUnitByExactName(lockedName).isPresent()) {
				return;
			}
			// Slots run in time order: 0 two frames back, 1 previous, 2 next, 3 two frames ahead;
			// each slot picks its own filter from GraphicUtils.sOnionFilters, which must hold at
			// least four entries.
			Unit[] lockedUnitOnions = new Unit[4];
			{
				Frame prev = frame.previous();
				Frame next = frame.next();
				if (prev != null) {
					lockedUnitOnions[1] = prev.findUnitByExactName(lockedName).orNull();
					if (prev.previous() != null) {
						lockedUnitOnions[0] = prev.previous().findUnitByExactName(lockedName).orNull();
					}
				}
				if (next != null) {
					lockedUnitOnions[2] = next.findUnitByExactName(lockedName).orNull();
					if (next.next() != null) {
						lockedUnitOnions[3] = next.next().findUnitByExactName(lockedName).orNull();
					}
				}
			}

			for (int i = 0; i < lockedUnitOnions.length; i++) {
				Unit onion = lockedUnitOnions[i];
				if (onion == null || !(onion.getAlpha() > MIN_ALPHA_FOR_DRAWING_NOT_SELECTED)) {
					continue;
				}
				unitDrawerConfig.mColorFilter = GraphicUtils.sOnionFilters[i];
				unitDrawerConfig.mNoAlpha = false;
				Drawers.of(onion).draw(onion, c, unitDrawerConfig);
			}
		} else {
			// Reaching this branch means no unit is locked, so the scene is not at its start and a
			// previous frame is required; a null here throws.
			Preconditions.checkNotNull(frame.previous());
			// ONION_MODES[0] shows the previous frame as skeletons; any other mode still drawing
			// here shows its units in gray with mNoAlpha set.
			if (StickmanApp.ONION_MODES[0].equals(StickmanApp.getSettings().mOnion)) {
				drawSkeletons(c, frame.previous(), skeleton, config);
			} else {
				unitDrawerConfig.mColorFilter = GraphicUtils.sGrayOnionFilter;
				unitDrawerConfig.mNoAlpha = true;

				for (Unit u : frame.previous().getUnits()) {
					// Mask units are left out of the gray ghost.
					if (isUnitMask(u) || !(u.getAlpha() > MIN_ALPHA_FOR_DRAWING_NOT_SELECTED)) {
						continue;
					}
					Drawers.of(u).draw(u, c, unitDrawerConfig);
				}
			}
		}
	}

	/**
	 * Paints bones with the given paint after recoloring it from settings; with a locked unit only
	 * that unit's structure is drawn and the camera culling is not applied.
	 */
	public static void drawSkeletons(Canvas c, Frame frameInfo, Paint skeleton, FrameDrawerConfig config) {

		skeleton.setColor(StickmanApp.getSettings().mSkeletonColor);

		if (frameInfo.getScene().lockedUnit().has()) {
			Optional<Unit> lockedUnit = frameInfo.findUnitByExactName(frameInfo.getScene().lockedUnit().getName().get());
			if (lockedUnit.isPresent()) {
				for (Unit u : frameInfo.structureOf(lockedUnit.get())) {
					Drawers.of(u).drawSkeleton(u, c, skeleton, false);
				}
			}
		} else {
			for (Unit u : frameInfo.getUnits()) {
				if (!shouldDraw(u, config)) {
					continue;
				}
				Drawers.of(u).drawSkeleton(u, c, skeleton, false);
			}
		}
	}

	/**
	 * Builds the camera move matrix, inverts it in place and maps the scene-size rectangle through
	 * it, giving the scene area visible through that camera in unit coordinates.
	 */
	private static RectF cameraRectangle(Scene scene, PictureMove move) {
		Matrix m = MatrixUtils.matrix();
		move.setMoveToMatrix(m);
		m.invert(m);
		RectF c = new RectF(0, 0, scene.mSize.w, scene.mSize.h);
		m.mapRect(c);
		return c;
	}
}
