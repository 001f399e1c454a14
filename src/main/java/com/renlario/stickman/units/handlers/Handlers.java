/*
 * Three handle kinds, each pairing a string key returned by toString with a bitmap decoded once
 * from a drawable resource.
 */
package com.renlario.stickman.units.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renlario.stickman.StickmanApp;

public enum Handlers {
	MOVE("move_handler", com.evrivel.animation.hero.maker.R.drawable.mover),
	SCALE("scale_handler", com.evrivel.animation.hero.maker.R.drawable.scaler),
	ROTATE("rotate_handler", com.evrivel.animation.hero.maker.R.drawable.rotator);

	private String mName;
	private Bitmap mBm;

	Handlers(String name, int resource) {
		mName = name;
		// Decoding runs when the enum class initialises, so StickmanApp.sInstance must already be
		// set before Handlers is first used.
		mBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), resource);
	}

	public String toString() {
		return mName;
	}

	public Bitmap getBitmap() {
		return mBm;
	}
}
