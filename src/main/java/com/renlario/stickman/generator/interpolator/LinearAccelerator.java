/*
 * Splits a range into intervals that grow steadily and then shrink steadily. Half the range goes
 * to an increasing arithmetic run of length/2 + 1 values and half to a decreasing run of length/2
 * values. These are copied back to back, and the total is then checked against the range.
 */
package com.renlario.stickman.generator.interpolator;

class LinearAccelerator extends Accelerator
{
    /**
     * With factor 2, the smallest interval of each run is half that run's average interval.
     */
    private static float FACTOR = 2;

    LinearAccelerator (int maxIntervals, float range)
    {
        mValues = new float[maxIntervals];
        mSum = range;

        calculate();
    }

    private void calculate ()
    {
        // For five intervals and range 12, the increasing run of three gets 6 (1, 2, 3) and the
        // decreasing run of two gets 6 (4.5, 1.5), giving 1, 2, 3, 4.5, 1.5.
        float[] increasing = new float[mValues.length / 2 + 1];
        float[] decreasing = new float[mValues.length / 2];

        float range = mSum / 2;

        calculateIncreased(increasing, range);
        calculateDecreased(decreasing, range);

        for (int i = 0; i < mValues.length / 2 + 1; i++)
        {
            mValues[i] = increasing[i];
        }

        for (int i = 0; i < mValues.length / 2; i++)
        {
            mValues[mValues.length / 2 + 1 + i] = decreasing[i];
        }

        super.checkSum();
    }

    private static void calculateDecreased (float[] values, float range)
    {
        int intervals = values.length;

        float smallest = range / (FACTOR * intervals);

        // The growth is chosen so that n * smallest + growth * n(n - 1)/2 equals range. For n = 3
        // and range 6, smallest is 1 and growth is 1, giving 1, 2, 3.
        float maxGrowth = (range - intervals * smallest) * 2.0f / (intervals * (intervals - 1));

        int index = intervals - 1;

        for (int i = index; i >= 0; i--)
        {
            // Index n - 1 gets the smallest value, so the run falls toward the end: n = 2 and
            // range 6 give 4.5, then 1.5.
            float value = smallest + maxGrowth * (index - i);
            values[i] = value;
        }
    }

    private static void calculateIncreased (float[] values, float range)
    {
        int intervals = values.length;
        float smallest = range / (FACTOR * intervals);

        float maxGrowth = (range - intervals * smallest) * 2.0f / (intervals * (intervals - 1));

        for (int i = 0; i < intervals; i++)
        {
            values[i] = smallest + maxGrowth * i;
        }
    }
}
