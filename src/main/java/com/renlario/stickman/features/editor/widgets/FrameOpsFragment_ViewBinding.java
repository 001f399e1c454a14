/*
 * Binds FrameOpsFragment's four button fields from the inflated view and clears them again. The
 * constructor fails if any id is missing or its view is not a Button. unbind may run only once,
 * and a second call throws IllegalStateException.
 */
package com.renlario.stickman.features.editor.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;

public class FrameOpsFragment_ViewBinding implements Unbinder {
  private FrameOpsFragment target;

  @UiThread
  public FrameOpsFragment_ViewBinding(FrameOpsFragment target, View source) {
    this.target = target;

    target.mAdd = Utils.findRequiredViewAsType(source, R.id.frame_ops_add, "field 'mAdd'", Button.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.frame_ops_del, "field 'mDelete'", Button.class);
    target.mCopy = Utils.findRequiredViewAsType(source, R.id.frame_ops_copy, "field 'mCopy'", Button.class);
    target.mPaste = Utils.findRequiredViewAsType(source, R.id.frame_ops_paste, "field 'mPaste'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FrameOpsFragment target = this.target;
    // Nulling target just below is what makes a second call reach this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdd = null;
    target.mDelete = null;
    target.mCopy = null;
    target.mPaste = null;
  }
}
