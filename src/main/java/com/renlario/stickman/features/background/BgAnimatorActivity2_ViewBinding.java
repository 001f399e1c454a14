/*
 * Binds the activity's annotated view fields to views in a layout. The constructor looks up each
 * required id under the given root, or under the window's decor view by default, and assigns it to
 * its field; ButterKnife throws if an id is missing or has the wrong type, and the quoted field
 * name appears in that error. unbind nulls every field and drops the target.
 */
package com.renlario.stickman.features.background;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.widgets.DualNavigation;

public class BgAnimatorActivity2_ViewBinding implements Unbinder {
  private BgAnimatorActivity2 target;

  @UiThread
  public BgAnimatorActivity2_ViewBinding(BgAnimatorActivity2 target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BgAnimatorActivity2_ViewBinding(BgAnimatorActivity2 target, View source) {
    this.target = target;

    target.mStickmanView = Utils.findRequiredViewAsType(source, R.id.scene_view, "field 'mStickmanView'", StickmanView.class);
    target.mBgView = Utils.findRequiredViewAsType(source, R.id.bg_animator, "field 'mBgView'", BgMovingView.class);
    target.mDualNav = Utils.findRequiredViewAsType(source, R.id.dual_nav, "field 'mDualNav'", DualNavigation.class);
    target.mAddBg = Utils.findRequiredViewAsType(source, R.id.bg_btn_add, "field 'mAddBg'", Button.class);
    target.mTween = Utils.findRequiredViewAsType(source, R.id.bg_btn_tween, "field 'mTween'", Button.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.bg_btn_edit, "field 'mEdit'", Button.class);
    target.mUndo = Utils.findRequiredViewAsType(source, R.id.bg_btn_undo, "field 'mUndo'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BgAnimatorActivity2 target = this.target;
    // The cleared target marks the binding as used, so a second unbind throws instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStickmanView = null;
    target.mBgView = null;
    target.mDualNav = null;
    target.mAddBg = null;
    target.mTween = null;
    target.mEdit = null;
    target.mUndo = null;
  }
}
