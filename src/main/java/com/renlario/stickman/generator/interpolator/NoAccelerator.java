/*
 * Splits the range into equal intervals, for example 2.5 each for range 10 over four intervals.
 * checkSum is overridden to do nothing, so the constructor call performs no check.
 */
package com.renlario.stickman.generator.interpolator;

public class NoAccelerator extends Accelerator
{
    NoAccelerator (int maxIntervals, float range)
    {
        mValues = new float[maxIntervals];
        mSum = range;

        calculate();
        checkSum();
    }

    private void calculate ()
    {
        int intervals = mValues.length;

        float value = mSum / intervals;

        for (int i = 0; i < mValues.length; i++)
        {
            mValues[i] = value;
        }
    }

    @Override
    protected void checkSum ()
    {

    }
}
