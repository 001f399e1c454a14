/*
 * Tests whether a point lies inside a polygon given as separate X and Y vertex arrays, which are
 * converted from boxed Floats. contains uses the even-odd rule, flipping a flag for each edge that
 * crosses the horizontal line through the point to its left.
 */
package com.renlario.stickman.editor2.utils;

import android.util.Log;

public class PolygonBounds {

    //how many corners the polygon has
    private int polySides;

    //our vertex array
    private float[] polyX;
    private float[] polyY;

    public PolygonBounds(Float[] polyX, Float[] polyY, int polySides) {
        super();
        setValues(polyX, polyY, polySides);
    }

    /**
     * Null entries become 0; polySides must not exceed either array's length, since contains
     * indexes both up to polySides - 1.
     */
    public void setValues(Float[] polyX, Float[] polyY, int polySides) {
        this.polyX = toPrimitive(polyX, 0f);
        this.polyY = toPrimitive(polyY, 0f);
        this.polySides = polySides;
    }

    // even-odd ray casting test
    public boolean contains(float x, float y) {
        boolean oddTransitions = false;
        int transitions = 0;

        int i, j;
        // j trails i, so each step tests edge (j, i); the first step pairs the last vertex with
        // the first, closing the polygon.
        for (i = 0, j = polySides - 1; i < polySides; j = i++) {
            // The half-open test counts a vertex lying on the ray's line only once and skips
            // horizontal edges, so the division below never has a zero denominator.
            if ((polyY[i] < y && polyY[j] >= y)
                    || (polyY[j] < y && polyY[i] >= y)) {
                // Computes where the edge crosses the line y; for the square
                // (0,0),(2,0),(2,2),(0,2) and point (1,1), the crossings are at x=0 and x=2, only
                // x=0 is left of 1, one flip, so the result is inside.
                if (polyX[i] + (y - polyY[i]) / (polyY[j] - polyY[i]) *
                        (polyX[j] - polyX[i]) < x) {
                    oddTransitions = !oddTransitions;
                    transitions++;
                    Log.e("!!!!!!!!", "" + transitions);
                }
            }
        }
        return oddTransitions;
    }

    public static float[] toPrimitive(Float[] array, float valueForNull) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return new float[0];
        } else {
            float[] result = new float[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = array[i] == null ? valueForNull : array[i];
            }
            return result;
        }
    }
}
