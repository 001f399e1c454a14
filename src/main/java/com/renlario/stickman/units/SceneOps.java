/*
 * Applies one affine transform to every point of every unit in every frame of a scene, to
 * translate or uniformly scale the whole animation.
 */
package com.renlario.stickman.units;

import android.graphics.Matrix;

import java.util.Iterator;

public class SceneOps {
    public static void moveBy(Scene scene, float dx, float dy) {
        Matrix m = new Matrix();
        m.setTranslate(dx, dy);
        applyMatrix(scene, m);
    }

    public static void scale(Scene scene, float factor, float[] center) {
        Matrix m = new Matrix();
        // center holds the pivot as x then y; e.g. factor 2 about (100, 100) maps (150, 100) to
        // (200, 100).
        m.setScale(factor, factor, center[0], center[1]);
        applyMatrix(scene, m);
    }

    private static void applyMatrix(Scene scene, Matrix m) {
        Iterator<Frame> fIt = scene.mFrames.iterator();
        while(fIt.hasNext()) {
            Frame f = fIt.next();
            for (Unit u : f.getUnits()) {
                for (UPoint up : u.getPoints()) {
                    up.map(m);
                }
                u.updateBoundingBox();
            }
        }
    }
}
