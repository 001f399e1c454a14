/*
 * Produces arrays of count values going from x1 toward x2 under a chosen easing curve, and the
 * caller picks one value per animation step. NO spaces values evenly from x1, with the last one a
 * step short of x2. The in, out and in-out curves evaluate at positions 1 to count, so their first
 * value already moves off x1 and the last equals x2. For count 4 from 0 to 1, NO gives 0, 0.25,
 * 0.5, 0.75, and CUBIC_IN gives 1/64, 8/64, 27/64, 1.
 */
package com.renlario.stickman.generator.interpolator;

public class Easing
{
    private interface EasingFunction
    {
        float[] ease (float x1, float x2, int count);
    }

    public enum EASING
    {
        NO(0),

        CUBIC_IN(3), CUBIC_OUT(3), CUBIC_IN_OUT(3), QUINT_IN(5), QUINT_OUT(5), QUINT_IN_OUT(5), SUPER_IN(
                7), SUPER_OUT(7), SUPER_IN_OUT(7);

        /**
         * Exponent of the curve; NO stores 0, and its evenly spaced values never use it.
         */
        private int mPower;

        EASING (int power)
        {
            mPower = power;
        }
    }

    public static float[] make (EASING easing, float x1, float x2, int count)
    {
        EasingFunction easingFunction = null;

        // Every constant is handled, so easingFunction is set before use; each group shares one
        // curve with its own power.
        switch (easing)
        {
        case NO:
            easingFunction = no();
            break;
        case CUBIC_IN:
        case SUPER_IN:
        case QUINT_IN:
            easingFunction = in(easing.mPower);
            break;
        case CUBIC_OUT:
        case SUPER_OUT:
        case QUINT_OUT:
            easingFunction = out(easing.mPower);
            break;
        case CUBIC_IN_OUT:
        case SUPER_IN_OUT:
        case QUINT_IN_OUT:
            easingFunction = inOut(easing.mPower);
            break;
        }

        return easingFunction.ease(x1, x2, count);
    }

    private static EasingFunction no ()
    {
        return (x1, x2, count) -> {
            float[] result = new float[count];

            // count 0 makes this a float division by zero, but the loop then runs zero times and
            // an empty array is returned.
            float step = (x2 - x1) / count;

            for (int i = 0; i < count; i++)
            {
                result[i] = x1 + i * step;
            }

            return result;
        };
    }

    private static EasingFunction in (int power)
    {
        return (x1, x2, count) -> {
            float[] result = new float[count];

            float length = x2 - x1;

            for (int i = 0; i < count; i++)
            {
                result[i] = x1 + length * in(i + 1, count, power);
            }

            return result;
        };
    }

    private static EasingFunction out (int power)
    {
        return (x1, x2, count) -> {
            float[] result = new float[count];

            float length = x2 - x1;

            for (int i = 0; i < count; i++)
            {
                result[i] = x1 + length * out(i + 1, count, power);
            }

            return result;
        };
    }

    private static EasingFunction inOut (int power)
    {
        return (x1, x2, count) -> {
            float[] result = new float[count];

            float length = x2 - x1;

            for (int i = 0; i < count; i++)
            {
                result[i] = x1 + length * inOut(i + 1, count, power);
            }

            return result;
        };
    }

    private static float in (float x, float xMax, int power)
    {
        return (float)Math.pow(x / xMax, power);
    }

    /**
     * Mirror of in: 1 - (1 - t)^power rises quickly and flattens near the end.
     */
    private static float out (float x, float xMax, int power)
    {
        return (float)(1 - Math.pow(1 - x / xMax, power));
    }

    /**
     * Uses the in curve scaled into the first half and the out curve into the second, and both
     * give 0.5 at the midpoint. For power 3 at t = 0.25 it returns 0.5 * 0.5^3 = 0.0625.
     */
    private static float inOut (float x, float xMax, int power)
    {
        float half = x / xMax;

        if (half < 0.5f)
        {
            return 0.5f * (float)Math.pow(half * 2, power);
        }
        else
        {
            return (float)(1 - 0.5 * Math.pow(2 * (1 - half), power));
        }
    }
}
