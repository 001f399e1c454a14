/*
 * Binds SoundMakerActivity's nine view fields to their layout views. The one-argument constructor
 * searches from the activity's window decor view, and the two-argument one looks up each view by
 * id, failing if a required view is missing or of the wrong type. unbind nulls every field and may
 * run only once.
 */
package com.renlario.stickman.features.audio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.widgets.preview.PreviewWidget;

public class SoundMakerActivity_ViewBinding implements Unbinder {
  private SoundMakerActivity target;

  @UiThread public SoundMakerActivity_ViewBinding(SoundMakerActivity target) {
    // Views are looked up under the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread public SoundMakerActivity_ViewBinding(SoundMakerActivity target, View source) {
    this.target = target;

    target.mPreviewWidget = Utils.findRequiredViewAsType(source, R.id.scene_preview, "field 'mPreviewWidget'", PreviewWidget.class);
    target.mSeeker = Utils.findRequiredViewAsType(source, R.id.audioseek, "field 'mSeeker'", SeekBar.class);
    target.mPrepareLab = Utils.findRequiredViewAsType(source, R.id.sound_prepare_lab, "field 'mPrepareLab'", TextView.class);
    target.mStopButton = Utils.findRequiredViewAsType(source, R.id.stopaudio, "field 'mStopButton'", ImageButton.class);
    target.mRecordButton = Utils.findRequiredViewAsType(source, R.id.recaudio, "field 'mRecordButton'", ImageButton.class);
    target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.playaudio, "field 'mPlayButton'", ImageButton.class);
    target.mDashboard = Utils.findRequiredViewAsType(source, R.id.rec_lay, "field 'mDashboard'", FrameLayout.class);
    target.mApply = Utils.findRequiredViewAsType(source, R.id.audio_apply, "field 'mApply'", ImageButton.class);
    target.mSelect = Utils.findRequiredViewAsType(source, R.id.audio_select_btn, "field 'mSelect'", ImageButton.class);
  }

  @CallSuper @Override public void unbind() {
    SoundMakerActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the binding no longer holds the activity.
    this.target = null;

    target.mPreviewWidget = null;
    target.mSeeker = null;
    target.mPrepareLab = null;
    target.mStopButton = null;
    target.mRecordButton = null;
    target.mPlayButton = null;
    target.mDashboard = null;
    target.mApply = null;
    target.mSelect = null;
  }
}
