/*
 * Fills the view fields of an EasingChoiceFragment by resource id and clears them again. The
 * constructor looks up each required view in the given root and casts it to the field's type.
 * unbind nulls the same fields and may run only once per binding.
 */
package com.renlario.stickman.widgets.rangeops;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;

public class EasingChoiceFragment_ViewBinding implements Unbinder {
	private EasingChoiceFragment target;

	@UiThread
	public EasingChoiceFragment_ViewBinding(EasingChoiceFragment target, View source) {
		this.target = target;

		// Each lookup throws, naming the field, if the id is absent from source or the view has
		// another type.
		target.mCaption = Utils.findRequiredViewAsType(source, R.id.easing_caption, "field 'mCaption'", TextView.class);
		target.mPower = Utils.findRequiredViewAsType(source, R.id.easing_power, "field 'mPower'", SeekBar.class);
		target.mIn = Utils.findRequiredViewAsType(source, R.id.easing_check_in, "field 'mIn'", CheckBox.class);
		target.mOut = Utils.findRequiredViewAsType(source, R.id.easing_check_out, "field 'mOut'", CheckBox.class);
		target.mApply = Utils.findRequiredViewAsType(source, R.id.easing_ok, "field 'mApply'", ImageButton.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		EasingChoiceFragment target = this.target;
		// A second call throws, because the first call cleared target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mCaption = null;
		target.mPower = null;
		target.mIn = null;
		target.mOut = null;
		target.mApply = null;
	}
}
