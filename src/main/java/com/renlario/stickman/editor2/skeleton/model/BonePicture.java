/*
 * Keeps a bone's picture as a map from state number to frame, where each frame holds a bitmap, pad
 * offsets, a thumbnail and a drawing command queue. New frame numbers come from one past the
 * highest key, and the first frame added becomes the active state. Deleting keeps at least one
 * frame and moves the active state when its frame goes. Scaling, trimming and copying walk every
 * frame.
 */
package com.renlario.stickman.editor2.skeleton.model;

import android.graphics.Bitmap;

import com.renlario.stickman.editor2.utils.BitmapCropper;
import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BonePicture {

    private static AtomicInteger BONE_PIC_GLOBAL_ID = new AtomicInteger();
    /**
     * Built after the counter, so it takes counter value 0, and the static block then pins its id
     * to 0; later pictures start at 1.
     */
    private static BonePicture sEmpty = new BonePicture();

    public static final int DEFAULT_LEN = 100;

    static {
        sEmpty.mId = 0;
    }

    public transient int mActiveState = -1;
    public Map<Integer/*state*/, PictureFrame> mFrames = new HashMap<>();
    public int mId = BONE_PIC_GLOBAL_ID.getAndIncrement();

    public void scaleBy(float scale) {
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            entry.getValue().scaleBy(scale);
        }
    }

    public static int genNextPictureId() {
        return BONE_PIC_GLOBAL_ID.getAndIncrement();
    }


    public static BonePicture empty() {
        return sEmpty;
    }

    public void trim() {
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            entry.getValue().trim();
        }
    }

    public PictureFrame first() {
        if (mFrames.isEmpty()) {
            addFrame();
        }
        // Adding a frame when the map is empty keeps next() from failing; "first" is HashMap
        // iteration order, not the lowest key.
        return mFrames.entrySet().iterator().next().getValue();
    }

    public int firstState() {
        // Unlike first(), this throws NoSuchElementException on an empty map.
        return mFrames.entrySet().iterator().next().getKey();
    }

    public int addFrame() {
        final int newFrameId = genNextFrameId();
        mFrames.put(newFrameId, new PictureFrame());
        if (mFrames.size() == 1) {
            mActiveState = newFrameId;
        }
        return newFrameId;
    }

    public void deleteFrame(int state) {
        if (mFrames.size() == 1) {
            return;
        }
        mFrames.remove(state);
        if (state == mActiveState) {
            // The new active state is whichever key the HashMap iterates first.
            mActiveState = mFrames.keySet().iterator().next();
        }
    }

    public int copyFrameOfState(int state) {
        final PictureFrame pictureFrame = mFrames.get(state);
        if (pictureFrame == null) {
            // Fails before a frame id is generated, so the map is left unchanged.
            throw new NullPointerException();
        }
        final int newFrameId = genNextFrameId();
        mFrames.put(newFrameId, pictureFrame.copy(false));
        return newFrameId;
    }

    /**
     * Empty map gives 0; keys {0, 3} give 4, so gaps below the highest key are never reused.
     */
    private int genNextFrameId() {
        int max = -1;
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            if (entry.getKey() > max) {
                max = entry.getKey();
            }
        }
        return max + 1;
    }

    public void reset() {
        mActiveState = -1;
        mFrames.clear();
    }

    void setState(int state, BonePicture.PictureFrame value) {
        mFrames.put(state, value);
    }

    BonePicture trimmedCopy() {
        BonePicture copy = new BonePicture();
        for (Map.Entry<Integer, PictureFrame> f : mFrames.entrySet()) {
            copy.mFrames.put(f.getKey(), f.getValue().copy(true));
        }
        // The copy keeps the original keys, but its active state is the first iterated key rather
        // than the source's active state.
        copy.mActiveState = copy.firstState();
        return copy;
    }

    public static class PictureFrame {
        public Bitmap mBitmap = BitmapUtils.sOnePixel;
        public Bitmap mThumb = BitmapUtils.sOnePixel;
        public float mXPad, mYPad;

        public CommandsQueue mCommands = new CommandsQueue();

        void scaleBy(float scale) {
            mXPad *= scale;
            mYPad *= scale;
            if (mBitmap != null) {
                // Each side is clamped to at least 1 pixel: width 3 at scale 0.2 gives 0, which
                // becomes 1.
                mBitmap = Bitmap.createScaledBitmap(mBitmap, Math.max((int) (mBitmap.getWidth() * scale), 1), Math.max((int) (mBitmap.getHeight() * scale), 1), true);
            }

            if (mCommands.mList != null) {
                mCommands.scaleCommands(scale, new float[]{0,0});
            }
        }

        public void trim() {
            if (mBitmap == null) {
                return;
            }
            final BitmapCropper.Crop crop = BitmapCropper.crop(mBitmap);
            mBitmap = crop.mBm;
            // Subtracting the crop offsets keeps the drawing in place: pad 5 with 10 columns
            // cropped gives -5.
            mXPad -= crop.mCropLeft;
            mYPad -= crop.mCropTop;
        }

        void ensureThumb() {
            mThumb = (mBitmap == null ? null : UnitDrawingScene.makeThumb(mBitmap, (int) mXPad, (int) mYPad));
        }

        protected PictureFrame copy(boolean trimmed) {
            PictureFrame copy = new PictureFrame();
            copy.mXPad = this.mXPad;
            copy.mYPad = this.mYPad;
            if (this.mBitmap != null) {
                copy.mBitmap = this.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (trimmed) {
                    copy.trim();
                }
            }
            // The thumbnail is shared by reference and is not rebuilt after trimming, while the
            // bitmap is an immutable ARGB_8888 copy.
            copy.mThumb = this.mThumb;
            copy.mCommands = this.mCommands.clone();
            return copy;
        }
    }
}
