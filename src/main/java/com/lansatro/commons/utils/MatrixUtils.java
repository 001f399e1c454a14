package com.lansatro.commons.utils;

import android.graphics.Matrix;

public class MatrixUtils {
    private static final Matrix sMatrix = new Matrix();

    /**
     * One shared scratch matrix, the same instance on every call. Callers reset it before use and
     * must not keep it. UI thread only.
     */
    public static Matrix matrix() {
        return sMatrix;
    }

    /**
     * The scale factor of the matrix, rotation included: 2 for a scale by 2 rotated by any angle.
     */
    public static float getMatrixMultiplier(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        float a = values[Matrix.MSCALE_X];
        float c = values[Matrix.MSKEW_Y];
        return (float) Math.sqrt(a * a + c * c);
    }
}
