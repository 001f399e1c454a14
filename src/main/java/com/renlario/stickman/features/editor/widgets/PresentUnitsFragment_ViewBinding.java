/*
 * Binds PresentUnitsFragment's caption: the constructor looks up unit_props_caption in the given
 * view and stores it in mCaption, failing if it is missing or is not a TextView. unbind() clears
 * it.
 */
package com.renlario.stickman.features.editor.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;

public class PresentUnitsFragment_ViewBinding implements Unbinder {
  private PresentUnitsFragment target;

  @UiThread
  public PresentUnitsFragment_ViewBinding(PresentUnitsFragment target, View source) {
    this.target = target;

    target.mCaption = Utils.findRequiredViewAsType(source, R.id.unit_props_caption, "field 'mCaption'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PresentUnitsFragment target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaption = null;
  }
}
