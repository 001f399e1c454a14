/*
 * Binds the fragment's four view fields by ID from the inflated layout; findRequiredViewAsType
 * throws if a view is missing or has the wrong type. unbind clears those fields and drops the
 * target.
 */
package com.renlario.stickman.features.effects.varspeed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;

public class VarSpeedCompoundFragment_ViewBinding implements Unbinder {
	private VarSpeedCompoundFragment target;

	@UiThread
	public VarSpeedCompoundFragment_ViewBinding(VarSpeedCompoundFragment target, View source) {
		this.target = target;

		target.mVarSpeedView = Utils.findRequiredViewAsType(source, R.id.varspeed_view, "field 'mVarSpeedView'", VariableSpeedView.class);
		target.mVSPlay = Utils.findRequiredViewAsType(source, R.id.varspeed_play, "field 'mVSPlay'", Button.class);
		target.mVSApply = Utils.findRequiredViewAsType(source, R.id.varspeed_apply, "field 'mVSApply'", Button.class);
		target.mUndoBtn = Utils.findRequiredViewAsType(source, R.id.varspeed_undo, "field 'mUndoBtn'", Button.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		VarSpeedCompoundFragment target = this.target;
		// A second unbind is rejected, since the first one already cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mVarSpeedView = null;
		target.mVSPlay = null;
		target.mVSApply = null;
		target.mUndoBtn = null;
	}
}
