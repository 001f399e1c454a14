/*
 * Base for classes that split a total range into a fixed number of interval values. Subclasses
 * fill mValues and mSum in their constructors, and checkSum asserts that the values add up to mSum
 * within 0.1.
 */
package com.renlario.stickman.generator.interpolator;

import com.google.inject.internal.Preconditions;

abstract class Accelerator
{
    protected float[] mValues;
    protected float mSum;

    @Override
    public String toString ()
    {
        String str = "Sum: " + mSum;

        for (int i = 0; i < mValues.length; i++)
        {
            str += " " + mValues[i];
        }

        return str + "\n\n";
    }

    protected void checkSum ()
    {
        float sum = 0;

        for (float value : mValues)
        {
            sum += value;
        }

        // The 0.1 tolerance absorbs float rounding from summing many small intervals; a larger gap
        // throws IllegalStateException with both totals in the message.
        Preconditions.checkState(Math.abs(sum - mSum) < .1, sum + "   " + mSum);
    }

    /**
     * Returns the running total of values 0 through index inclusive; for values 1, 2, 3 and index
     * 1 it returns 3.
     */
    public float getIntegralValue (int index)
    {
        float result = 0;

        for (int i = 0; i < index; i++)
        {
            result += mValues[i];
        }

        result += mValues[index];

        return result;
    }

    public float getValue (int index)
    {
        return mValues[index];
    }
}
