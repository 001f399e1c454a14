/*
 * A StickmanView set up as a read-only preview: the camera is applied, drawing is clipped to the
 * movie area, bounds are hidden, and preview mode is on outside the layout editor. Playback state
 * lives in a PreviewWidgetContract presenter; this view forwards scene, progress, cycling and
 * handler calls to it. The presenter calls back into draw and onStartPlayingVideo.
 */
package com.renlario.stickman.widgets.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;

public class PreviewWidget extends StickmanView implements PreviewWidgetContract.View {
    private View.OnClickListener mOnSimpleClickListener;

    public PreviewWidget(Context context) {
        super(context);
        // Attaching calls setPresenter back on this view, which is how mPresenter gets assigned.
        new PreviewWidgetPresenter().attachView(this);
        mApplyCamera = true;
        mClipMovieArea = true;
        mDrawBound = false;
        if (!isInEditMode()) {
            setPreviewMode(true);
        }
    }

    public PreviewWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mApplyCamera = true;
        mClipMovieArea = true;
        mDrawBound = false;
        if (!isInEditMode()) {
            setPreviewMode(true);
        }
    }

    public void setOnSimpleClickListener(View.OnClickListener onClickListener) {
        mOnSimpleClickListener = onClickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Fires on any touch event. Because the method returns false, a gesture stops after its
        // first event, so the listener runs once per press.
        if (mOnSimpleClickListener != null) {
            mOnSimpleClickListener.onClick(this);
        }
        return false;
    }

    @Override
    public void setScene(Scene scene) {
        // The scene is stored both in the view and in the presenter; getScene reads the
        // presenter's copy.
        super.setScene(scene);
        mPresenter.setMovie(scene);
    }

    @Override
    public Scene getScene() {
        return mPresenter.getMovie();
    }

    /**
     * The value is a percentage from 0 to 100, while getProgress returns a fraction from 0 to 1.
     */
    public void setProgress(int i) {
        mPresenter.setProgress(i);
    }

    public float getProgress() {
        return mPresenter.getProgress();
    }

    public void setCycled(boolean c) {
        mPresenter.setCycled(c);
    }

    public void stopAll() {
        mPresenter.stopAll();
    }

    public void setHandler(Handler h) {
        mPresenter.setHandler(h);
    }

    @Override
    public void draw() {
        // The presenter calls this from its timer thread, and postInvalidate may be called off the
        // UI thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    public void onStartPlayingVideo(int index) {
        // Invoked by playVideo before the timer starts, so the view draws the presenter's scene
        // and the viewport is refitted to it.
        mScene = mPresenter.getMovie();
        updateViewportProps();
        fitSceneIntoScreen();
    }

    @Override
    public void setPresenter(PreviewWidgetContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public Frame frame() {
        return mPresenter.getMovie().currentFrame();
    }

    @Override
    public boolean isActive() {
        // Always reports inactive.
        return false;
    }

    /**
     * Must be set before setScene, setCycled or any playback call, since they all dereference it.
     * The Context constructor attaches a fresh one; a widget inflated from XML gets it from its host.
     */
    public PreviewWidgetContract.Presenter mPresenter;
}
