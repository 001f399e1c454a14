/*
 * Holds a rotation, an x/y translation and a uniform scale. It can write and read them as
 * space-separated text and load them into an android Matrix, applied in the order scale, rotate,
 * translate.
 */
package com.renlario.stickman.editor2.widget2;

import android.graphics.Matrix;

import java.util.Scanner;

public class Movement implements Cloneable {
	public float rotate;
	public float[] translate = new float[2]; // x, y
	public float scale;
	float[] center = new float[2];

	public Movement() {
		reset();
	}

	public void reset() {
		rotate = 0;
		translate[0] = 0;
		translate[1] = 0;
		scale = 1;
	}


	@Override
	public String toString() {
		return "r: " + rotate + " t: " +
				translate[0] + " " + translate[1] + " s:"+
				scale;
	}

	/**
	 * The order is scale, rotate, tx, ty, which is what deserialize expects and differs from
	 * toString; for example "2.0 90.0 10.0 5.0".
	 */
	public String serialize() {
		return scale + " " +
				rotate + " " +
				translate[0] + " " + translate[1];
	}

	public void deserialize(String str) {
		try {
			Scanner scan = new Scanner(str);
			// All four values are parsed before any field is set, so short or malformed input
			// leaves the movement unchanged and only logs the exception.
			float s = Float.parseFloat(scan.next());
			float r = Float.parseFloat(scan.next());
			float tx = Float.parseFloat(scan.next());
			float ty = Float.parseFloat(scan.next());
			scale = s;
			rotate = r;
			translate[0] = tx;
			translate[1] = ty;
		} catch (Exception h) {
			h.printStackTrace();
		}
	}

	public void set(Movement movement) {
		reset();
		rotate = movement.rotate;
		translate[0] = movement.translate[0];
		translate[1] = movement.translate[1];
		scale = movement.scale;
	}

	/**
	 * The extra factor c is applied before scale, so the net scale is c * scale, with rotation
	 * about the origin.
	 */
	public void applyToMatrix(Matrix m, float c) {
		m.reset();
		m.setScale(c, c);
		m.postScale(scale, scale);
		m.postRotate(rotate);
		m.postTranslate(translate[0], translate[1]);
	}
	public void applyToMatrix(Matrix m) {
		m.reset();
		m.setScale(scale, scale);
		m.postRotate(rotate);
		m.postTranslate(translate[0], translate[1]);
	}

	@Override
	public Movement clone() throws CloneNotSupportedException {
		super.clone();
		// Copies the values through set, so the clone gets its own translate array.
		Movement newME = new Movement();
		newME.set(this);
		return newME;
	}
}
