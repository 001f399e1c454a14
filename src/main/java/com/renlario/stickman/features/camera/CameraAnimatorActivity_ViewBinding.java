/*
 * Fills the activity's view fields by looking up each layout ID under a root view, and fails at
 * once if a view is missing or has the wrong type. unbind clears the fields again. The binding
 * holds the target only until unbind, and a second unbind call throws.
 */
package com.renlario.stickman.features.camera;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.background.PictureMoverView;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.widgets.DualNavigation;
import com.lansatro.commons.utils.ui.FullscreenHint;

public class CameraAnimatorActivity_ViewBinding implements Unbinder {
  private CameraAnimatorActivity target;

  @UiThread
  public CameraAnimatorActivity_ViewBinding(CameraAnimatorActivity target) {
    // With no root given, the window's decor view is searched, so the activity's content must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CameraAnimatorActivity_ViewBinding(CameraAnimatorActivity target, View source) {
    this.target = target;

    // The quoted field name appears only in the error raised when the ID is not found or the view
    // has another class.
    target.mStickmanView = Utils.findRequiredViewAsType(source, R.id.scene_view, "field 'mStickmanView'", StickmanView.class);
    target.mCameraView = Utils.findRequiredViewAsType(source, R.id.camera, "field 'mCameraView'", PictureMoverView.class);
    target.mReset = Utils.findRequiredViewAsType(source, R.id.cam_btn_reset, "field 'mReset'", Button.class);
    target.mUndo = Utils.findRequiredViewAsType(source, R.id.cam_btn_undo, "field 'mUndo'", Button.class);
    target.mTween = Utils.findRequiredViewAsType(source, R.id.cam_btn_tween, "field 'mTween'", Button.class);
    target.mPlay = Utils.findRequiredViewAsType(source, R.id.cam_btn_play, "field 'mPlay'", Button.class);
    target.mDualNav = Utils.findRequiredViewAsType(source, R.id.dual_nav, "field 'mDualNav'", DualNavigation.class);
    target.mFullscreenHint = Utils.findRequiredViewAsType(source, R.id.fs_hint, "field 'mFullscreenHint'", FullscreenHint.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraAnimatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later unbind fails the null check above.
    this.target = null;

    target.mStickmanView = null;
    target.mCameraView = null;
    target.mReset = null;
    target.mUndo = null;
    target.mTween = null;
    target.mPlay = null;
    target.mDualNav = null;
    target.mFullscreenHint = null;
  }
}
