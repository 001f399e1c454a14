/*
 * Stores a bone's picture as a map from integer state ids to frames; each frame holds a bitmap, a
 * thumbnail, a vector command stack and x/y padding. A new frame's id is one above the current
 * largest key, and one key is tracked as the active state. Scaling and trimming are applied to
 * every frame in turn. Each instance takes a new id from a static counter in its instance
 * initializer, and the shared empty bone has its id forced to 0.
 */
package com.renlario.stickman.editor2.vector;

import android.graphics.Bitmap;

import com.renlario.stickman.editor2.utils.BitmapCropper;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

public class VectorBone {
    public static final int DEFAULT_LEN = 100;

    /**
     * The pads move with the bitmap: trimming subtracts the cropped amounts and scaling multiplies
     * them, so the pads stay in step with the pixels.
     */
    public static class PictureFrame {
        public Bitmap mBitmap = BitmapUtils.sOnePixel;
        public Bitmap mThumb = BitmapUtils.sOnePixel;
		public CommandStack mCommands = new CommandStack();
		public float mXPad;
		public float mYPad;

		public PictureFrame() {
		}

		/**
		 * Each scaled side is at least one pixel, so a 3-pixel side at k = 0.2 gives (int) 0.6 = 0
		 * and becomes 1; the thumbnail and commands are left unscaled.
		 */
		public void scaleBy(float k) {
			mXPad *= k;
			mYPad *= k;

			if (mBitmap != null) {
				mBitmap = Bitmap.createScaledBitmap(
						mBitmap,
						Math.max((int) (mBitmap.getWidth() * k), 1),
						Math.max((int) (mBitmap.getHeight() * k), 1),
						true);
			}
		}

		public void trim() {
			if (mBitmap == null)
				return;

			BitmapCropper.Crop cropResult;
			cropResult = BitmapCropper.crop(mBitmap);
			mBitmap = cropResult.mBm;

			// Removing the cropped margin shifts the pads back by the same amount, so a pad of 10
			// with 4 pixels cropped on the left becomes 6.
			mXPad -= cropResult.mCropLeft;
			mYPad -= cropResult.mCropTop;
		}

		public void ensureThumb() {
			// The pads are truncated to whole pixels for the thumbnail.
			mThumb = mBitmap == null ? null : UnitDrawingScene.makeThumb(mBitmap, (int) mXPad, (int) mYPad);
		}

		/**
		 * The bitmap is duplicated as immutable ARGB_8888 and can be trimmed, but the thumbnail is
		 * the same object as the source's and the commands come from CommandStack.copy.
		 */
		protected PictureFrame copy(boolean trimmed) {
			PictureFrame pc = new PictureFrame();
			pc.mXPad = mXPad;
			pc.mYPad = mYPad;

			if (mBitmap != null) {
				pc.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
				if (trimmed) {
					pc.trim();
				}
			}
			pc.mThumb = mThumb;
			pc.mCommands = mCommands.copy();
			return pc;
		}
    }

	/**
	 * Pre-increment, so the first id handed out is 1.
	 */
	public static int genNextPictureId() { return ++BONE_PIC_GLOBAL_ID; }
	public static VectorBone empty() { return sEmpty; }

	public void scaleBy(float k) {
		for (Map.Entry<Integer, PictureFrame> e: mFrames.entrySet()) {
			PictureFrame p = e.getValue();
			p.scaleBy(k);
		}
	}

	public void trim() {
		for (Map.Entry<Integer, PictureFrame> e: mFrames.entrySet()) {
			PictureFrame p = e.getValue();
			p.trim();
		}
	}

	/**
	 * "First" means first in HashMap iteration order, not the smallest id, and an empty bone gets
	 * a new frame here.
	 */
	public PictureFrame first() {
		if (mFrames.isEmpty()) {
			addFrame();
		}
		return mFrames.entrySet().iterator().next().getValue();
	}

	public int firstState() {
		// Throws NoSuchElementException when there are no frames.
		return mFrames.entrySet().iterator().next().getKey();
	}

	/**
	 * creates new frame. its id is one above the largest existing id, 0-based
	 */
	public int addFrame() {
		int id = genNextFrameId();
		mFrames.put(id, new PictureFrame());
		// Only the frame added to an empty map becomes active; later frames leave the active state
		// alone.
		if (mFrames.size() == 1)
			mActiveState = id;
		return id;
	}

	public void deleteFrame(int state) {
		// The last remaining frame is never deleted; if the active one is removed, the active
		// state moves to whichever key the map yields first.
		if (mFrames.size() == 1) return;
		mFrames.remove(state);

		if (state == mActiveState)
			mActiveState = mFrames.keySet().iterator().next();
	}

	public int copyFrameOfState(int state) {
		PictureFrame p = mFrames.get(state);
		if (p == null) {
			throw new NullPointerException();
		}
		int id = genNextFrameId();
		// The copy is untrimmed, gets a new id and does not become active.
		mFrames.put(id, p.copy(false));
		return id;
	}

	public PictureFrame activeFrame() {
		if (mActiveState == -1)
			throw new IllegalStateException("VectorBonePic not initialized");
		if (!mFrames.containsKey(mActiveState))
			throw new IllegalStateException("no such state " + mActiveState);
		return mFrames.get(mActiveState);
	}

	/**
	 * Keys {0, 3} give 4 and an empty map gives 0; gaps left by deleted frames are not reused.
	 */
	int genNextFrameId() {
		int max = -1;
		for (Map.Entry<Integer, PictureFrame> e: mFrames.entrySet()) {
			if (e.getKey() > max) max = e.getKey();
		}
		return max+1;
	}

	public void reset() {
		mActiveState = -1;
		mFrames.clear();
	}

	public void setState(int state, PictureFrame fr) {
		// Adds or replaces a frame without changing the active state.
		mFrames.put(state, fr);
	}

	//
	//	Data
	//

	public int mLength = DEFAULT_LEN;
	/**
	 * actual id of frame in state -> frame mapping.
	 */
	public transient int mActiveState = -1;
    public Map<Integer, PictureFrame> mFrames = new HashMap<Integer, PictureFrame>();
    public int mId;

	/**
	 * Keys are kept and every frame is trimmed. The copy has its own new mId, and its active state
	 * is its first iterated key, which throws if there are no frames.
	 */
	protected VectorBone trimmedCopy() {
		VectorBone b = new VectorBone();
		for (Map.Entry<Integer, PictureFrame> e: mFrames.entrySet()) {
			b.mFrames.put(e.getKey(), e.getValue().copy(true));
		}
		b.mActiveState = b.firstState();
		return b;
	}

	private static VectorBone sEmpty = new VectorBone();

	static {
		sEmpty.mId = 0;
	}

	private static int BONE_PIC_GLOBAL_ID;
	{
		mId = genNextPictureId();
	}
}
