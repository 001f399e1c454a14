/*
 * Inflates the demo_bezier layout into itself, sets a font on the explanation text, colours the
 * okay button and starts a frame animation loaded from XML. The okay button is public so the host
 * can attach its own click handling.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlario.stickman.editor2.utils.Constants;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.fingerpaint.R;

public class DemoBezier extends RelativeLayout {
	public Button mOkay;

	public DemoBezier(Context context, AttributeSet attrs) {
		super(context, attrs);
		Context c = context;
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.demo_bezier, this, true);
		mOkay = (Button) findViewById(R.id.got_it);
		ImageView image = (ImageView) findViewById(R.id.demo_show);
		TextView explain = (TextView) findViewById(R.id.explain);
		explain.setTypeface(Fonts.getTypeface(1));
		mOkay.setBackgroundColor(Constants.CROP_BEZIER_COLOR);
		try {
			// The cast needs the drawable's root to be an animation list; any failure is only
			// logged and leaves the image without a drawable.
			AnimationDrawable anim = (AnimationDrawable) Drawable.createFromXml(getResources(), getResources().getXml(R.drawable.demo_bez));

			image.setImageDrawable(anim);
			anim.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
