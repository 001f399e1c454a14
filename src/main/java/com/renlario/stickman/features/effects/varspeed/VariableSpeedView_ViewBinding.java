/*
 * Binds the drawing surface and the bar strip inside a VariableSpeedView. The one-argument
 * constructor uses the view itself as the search root. findRequiredViewAsType throws when a view
 * is missing or has the wrong type.
 */
package com.renlario.stickman.features.effects.varspeed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.editor2.DrawingSurface;

public class VariableSpeedView_ViewBinding implements Unbinder {
	private VariableSpeedView target;

	@UiThread
	public VariableSpeedView_ViewBinding(VariableSpeedView target) {
		this(target, target);
	}

	@UiThread
	public VariableSpeedView_ViewBinding(VariableSpeedView target, View source) {
		this.target = target;

		target.mVectorSurface = Utils.findRequiredViewAsType(source, R.id.surface, "field 'mVectorSurface'", DrawingSurface.class);
		// The bar strip's ID comes from a different R class than the surface's.
		target.mBarsView = Utils.findRequiredViewAsType(source, com.lansatro.fingerpaint.R.id.varspeed, "field 'mBarsView'", Bars.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		VariableSpeedView target = this.target;
		// A second unbind is rejected, since the first one already cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mVectorSurface = null;
		target.mBarsView = null;
	}
}
