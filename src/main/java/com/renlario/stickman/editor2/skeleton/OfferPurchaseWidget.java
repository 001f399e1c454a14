/*
 * A Button that styles itself when built: typeface index 1 from Fonts, white text at 13 scaled
 * pixels, and an uppercased HTML label offering a PRO upgrade for unlimited slots.
 */
package com.renlario.stickman.editor2.skeleton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lansatro.commons.utils.Fonts;

public class  OfferPurchaseWidget extends Button {
	/**
	 * The constructor with an AttributeSet is the one used when the widget is inflated from XML.
	 */
	public OfferPurchaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setTypeface(Fonts.getTypeface(1), Typeface.NORMAL);
		setText(Html.fromHtml("Upgrade to <big><b>PRO</b></big> version to get unlimited number of slots".toUpperCase()));
		setTextColor(Color.parseColor("#ffffff"));
		setTextSize(13f);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				Intent i = new Intent();
			}
				
		});
		
	}
	
	
}
