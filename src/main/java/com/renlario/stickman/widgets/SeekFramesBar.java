/*
 * Draws a strip of frame markers for a Scene and turns taps into frame choices. The frames are
 * split into windows, and only one window is shown at a time. setScene stores the scene. onLayout
 * works out how many markers fit across the view, then rebuilds the windows through updateFrames
 * and refresh. refresh lays out the window that holds the scene's current frame and stores each
 * frame's x position in mIndexXes, which both drawing and hit-testing read. Taps and paging report
 * the chosen frame through setActiveFrameIndex to the registered listener.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.IRangeDialog;
import com.renlario.stickman.units.Scene;
import com.lansatro.commons.utils.ScrProps;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SeekFramesBar
        extends ImageView {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser);
    }

    /**
     * Distance limit in raw pixels for findNearestIndexByX; it is not scaled the way the offsets
     * are.
     */
    private static final int TOUCH_THRESHOLD = 20;

    protected final int FRAMES_OFFSET_X = ScrProps.scale(5);
    /**
     * Set in init so that the unselected marker bitmap sits vertically centred in the
     * frame_navig_btn dimension.
     */
    protected int FRAMES_OFFSET_Y;
    protected int FRAMES_DISTANCE = ScrProps.scale(12);

    /**
     * Number of markers in one window: the frame count after setScene, then recomputed from the
     * view width on each layout.
     */
    protected int WINDOW_SIZE;

    private GestureDetector mGestureDetector;

    private int mActiveFrameIndex = 0;
    private OnSeekBarChangeListener mCallback;

    /**
     * Consecutive chunks of frame indices, each at most WINDOW_SIZE long. For example, 25 frames
     * with WINDOW_SIZE 10 give [0..9], [10..19] and [20..24].
     */
    private List<List<Integer>> mWindows = new LinkedList<>();

    protected Paint mPaint = new Paint();
    protected List<Integer> mCurWindow = new LinkedList<>();
    /**
     * Frame index mapped to marker x for the window on screen only; TreeMap keeps iteration in
     * ascending frame order.
     */
    private Map<Integer, Float> mIndexXes = new TreeMap<>();
    /**
     * Nothing shown resets this to false, so every layout with a scene rebuilds the windows.
     */
    boolean updateOnLayout = true;

    private Bitmap mFrame;
    private Bitmap mFrameSelected;
    protected Bitmap mFrameCurrent;

    public SeekFramesBar(Context c) {
        super(c);
        init(c);
    }

    public SeekFramesBar(Context c, AttributeSet attributeSet) {
        super(c, attributeSet);
        init(c);
    }

    protected Scene mScene;

    public void setScene(Scene s) {
        mScene = s;
        updateOnLayout = true;
        // Acts as a provisional size (all frames in one window) until onLayout replaces it with
        // the width-based count.
        WINDOW_SIZE = mScene.getFramesNumber();
    }

    /**
     * The Rx chain runs synchronously, so mWindows is fully rebuilt before dispose; zero frames
     * leave it empty.
     */
    public void updateFrames() {
        mWindows.clear();
        SeekFramesBar bar = this;
        Observable.range(0, mScene.getFramesNumber())
                .buffer(WINDOW_SIZE)
                .collectInto(mWindows, List::add)
                .subscribe(list -> bar.invalidate())
                .dispose();
    }

    /**
     * Recomputes the visible window from mScene.getCurrentIndex(), so any change to the current
     * frame must happen before this call.
     */
    public void refresh() {
        updateFrames();
        mIndexXes.clear();
        mCurWindow.clear();

        SeekFramesBar bar = this;
        // Position within the window times the spacing, plus the left offset and half a marker
        // width. For example, frame 23 with WINDOW_SIZE 10, offset 5, spacing 12 and an 8-pixel
        // bitmap gives 5 + 3*12 + 4 = 45.
        Function<Integer, Float> function = i -> bar.FRAMES_OFFSET_X + i % bar.WINDOW_SIZE * bar.FRAMES_DISTANCE + bar.mFrameCurrent.getWidth() / 2f;

        // Lay out the window that contains the current frame
        Observable.fromIterable(mWindows)
                .filter(list -> list.contains(bar.mScene.getCurrentIndex()))
                .singleOrError()
                .flattenAsObservable(list -> list)
                .collectInto(mIndexXes, (map, frameIndex) -> {
                    // mCurWindow and mIndexXes are filled together so that they list the same
                    // frames.
                    bar.mCurWindow.add(frameIndex);
                    map.put(frameIndex, function.apply(frameIndex));
                })
                .subscribe()
                .dispose();
    }

    protected void init(Context c) {
        mPaint.setAntiAlias(true);
        try {
            mFrameCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_sel);
            mFrame = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_notsel);
            mFrameSelected = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_hl);
            // For example, a 48-pixel button and a 32-pixel bitmap give an offset of 8.
            FRAMES_OFFSET_Y = (int) ((getResources().getDimension(R.dimen.frame_navig_btn) - mFrame.getHeight()) / 2f);
            // The double-tap handler casts the context to IRangeDialog, so the detector is only
            // created for such contexts. If a bitmap fails to load, the catch below leaves the
            // fields null.
            if (c instanceof IRangeDialog) {
                mGestureDetector = new GestureDetector(getContext(), new SeekBarGestureListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer truncation: for example, width 130, offset 5 and spacing 12 give (130-10)/12 =
        // 10 markers.
        WINDOW_SIZE = (int) ((float) (getWidth() - FRAMES_OFFSET_X * 2) / FRAMES_DISTANCE);
        // Kept at 1 or more because it serves as the buffer size and as a modulo divisor.
        WINDOW_SIZE = (WINDOW_SIZE == 0) ? 1 : WINDOW_SIZE;
        if (mScene != null && updateOnLayout && !isInEditMode()) {
            updateFrames();
            refresh();
        }
    }

    private class SeekBarGestureListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The double-tap event given here is the first tap's down event, so the ACTION_DOWN
            // branch is the one that normally runs.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mOnDoubleTapCallback != null) {
                        mOnDoubleTapCallback.run();
                    } else {
                        // Reached only when no custom double-tap callback is set; that callback
                        // replaces this whole default behaviour.
                        int newIndex = findNearestIndexByX((int) e.getX(0));
                        // A double tap away from any marker falls back to frame 0.
                        newIndex = newIndex == -1 ? 0 : newIndex;

                        // A one-frame selection opens the range dialog; any other selection is
                        // cleared and the tapped frame is reported as not from the user.
                        if (mScene.selectedRange().frames().size() == 1) {
                            ((IRangeDialog) getContext()).showRangeDialog(mScene, new Bundle());
                        } else {
                            mScene.selectedRange().clear();
                            setActiveFrameIndex(newIndex, false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    break;
            }
            return true;
        }
    }

    /**
     * Linear scan over the laid-out markers. The strict comparison keeps the lower frame index on
     * a tie, and an empty map returns -1.
     */
    private int findNearestIndexByX(float x) {
        float dist = Float.MAX_VALUE;
        int newIndex = -1;

        for (Map.Entry<Integer, Float> entry : mIndexXes.entrySet()) {
            float tmpDst = Math.abs(entry.getValue() - x);
            if (tmpDst < dist) {
                newIndex = entry.getKey();
                dist = tmpDst;
            }
        }

        // For example, the nearest marker 25 pixels away exceeds 20, so the touch selects nothing.
        if (dist > TOUCH_THRESHOLD) {
            newIndex = -1;
        }

        return newIndex;
    }

    /**
     * Only stores and reports the index. The highlight drawn follows mScene.getCurrentIndex(), so
     * it moves only if the listener changes the scene.
     */
    public void setActiveFrameIndex(int frameIndex, boolean byUser) {
        mActiveFrameIndex = frameIndex;
        if (mCallback != null) {
            mCallback.onProgressChanged(this, mActiveFrameIndex, byUser);
        }
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (isInEditMode()) {
            return;
        }
        drawFrames(c);
    }

    private void drawFrames(Canvas c) {
        if (mScene == null || mCurWindow == null)
            return;

        // Draws one marker per laid-out frame, with its left edge at the stored x.
        for (int index : mIndexXes.keySet()) {
            float offset = mIndexXes.get(index);
            int offsetY = FRAMES_OFFSET_Y;

            // Order of cases: the current frame wins, then no selection gives the plain marker,
            // then a frame inside the selection is highlighted.
            if (mScene.getCurrentIndex() == index) {
                c.drawBitmap(mFrameCurrent, offset, offsetY, mPaint);
            } else {
                if (mScene.selectedRange().isEmpty()) {
                    c.drawBitmap(mFrame, offset, offsetY, mPaint);
                } else if (mScene.selectedRange().contains(index)) {
                    c.drawBitmap(mFrameSelected, offset, offsetY, mPaint);
                } else {
                    // Frames outside a non-empty selection are dimmed to alpha 64. Alpha is
                    // restored afterwards because mPaint is shared by every draw.
                    mPaint.setAlpha(64);
                    c.drawBitmap(mFrame, offset, offsetY, mPaint);
                    mPaint.setAlpha(255);
                }
            }
        }
    }

    /**
     * Returns the screen coordinates of the centre of the current frame's marker, using the same x
     * rule as refresh but with integer halving.
     */
    public int[] activePointPosition() {
        int[] r = new int[2];
        this.getLocationOnScreen(r);
        r[0] += FRAMES_OFFSET_X + FRAMES_DISTANCE * (mScene.getCurrentIndex() % WINDOW_SIZE) + mFrameCurrent.getWidth() / 2;
        r[1] += FRAMES_OFFSET_Y + mFrameCurrent.getHeight() / 2;
        return r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so touches are not consumed.
        if (!isEnabled()) {
            return false;
        }
        try {
            // The gesture detector gets the first chance, so a recognised double tap skips the
            // single-tap handling below.
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        } catch (Throwable t) {
            // A failure inside the detector is logged and still counts as consumed.
            Log.e("SeekFramesBar", "Touch handling failed", t);
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event far from every marker returns false; Android then stops sending the
                // rest of that gesture to this view.
                int newIndex = findNearestIndexByX((int) event.getX());
                if (newIndex == -1) {
                    return false;
                }
                setActiveFrameIndex(newIndex, true);
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
        }
        return true;
    }

    public void setOnSeekListener(OnSeekBarChangeListener l) {
        mCallback = l;
    }

    /**
     * On the last window this goes to that window's final frame; otherwise it goes to the first
     * frame of the next window.
     */
    public void nextPage() {
        int winIndex = windowIndexByFrame(mScene.getCurrentIndex());
        if (winIndex == mWindows.size() - 1) {
            setActiveFrameIndex(mCurWindow.get(mCurWindow.size() - 1), true);
        } else {
            mCurWindow = mWindows.get(winIndex + 1);
            setActiveFrameIndex(mCurWindow.get(0), true);
        }
        // refresh lays out whichever window holds the scene's current frame, so the page changes
        // only if the listener moved the scene.
        refresh();
    }

    public void prevPage() {
        int winIndex = windowIndexByFrame(mScene.getCurrentIndex());
        // On the first window this falls back to frame 0 instead of a previous page.
        if (winIndex == 0) {
            setActiveFrameIndex(0, true);
        } else {
            mCurWindow = mWindows.get(winIndex - 1);
            setActiveFrameIndex(mCurWindow.get(0), true);
        }
        refresh();
    }

    /**
     * Returns the position of the first window holding the frame.
     */
    private int windowIndexByFrame(int frame) {
        for (List<Integer> window : mWindows) {
            if (window.contains(frame)) {
                return mWindows.indexOf(window);
            }
        }
        // Reached when no window holds the frame, for example before any layout has built the
        // windows.
        throw new IllegalStateException();
    }

    /**
     * When set, a double tap runs this instead of the default selection handling.
     */
    public Runnable mOnDoubleTapCallback;
}
