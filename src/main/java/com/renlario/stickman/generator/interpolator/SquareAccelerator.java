/*
 * Fills the intervals with a geometric progression start * base^i for i from 1 to n. start is a
 * quarter of the average interval, and base comes from the range minus start over the range minus
 * twice the average. The constructor then asserts through checkSum that the values total the range
 * within 0.1.
 */
package com.renlario.stickman.generator.interpolator;

import android.util.Log;

public class SquareAccelerator extends Accelerator
{
    SquareAccelerator (int maxIntervals, float range)
    {
        mValues = new float[maxIntervals];
        mSum = range;

        calculate();
        checkSum();
    }

    private void calculate ()
    {
        int intervals = mValues.length;

        float start = mSum / (4 * intervals);
        float finish = mSum / (intervals / 2f);

        Log.d("!>>>>", start + " " + finish);

        float start2 = mSum - start;
        float finish2 = mSum - finish;

        float base = start2 / finish2;

        for (int i = 1; i < mValues.length + 1; i++)
        {
            mValues[i - 1] = (float)(start * Math.pow(base, i));
        }

        Log.d("!!!", toString());
    }
}
