// Stand-in for com.shawnlin.numberpicker.NumberPicker (a third-party number picker view); written
// from its caller AdvancedUnitProperties (layout dialog_unit_advanced).
package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A number picker built on the platform picker. Unlike the platform one, a value asked for before
 * its range is set is kept and applied once the range holds it: AdvancedUnitProperties calls
 * setMinValue(0), setValue(n), setMaxValue(9) in that order, and the picker then shows n, not 0.
 * A value outside the final range is shown clamped to it.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /**
     * A value asked for through setValue that the range at that time did not hold. It is applied
     * once a later range change makes it fit.
     */
    private int mPendingValue;
    private boolean mHasPendingValue;

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);
        mPendingValue = value;
        mHasPendingValue = getValue() != value;
    }

    @Override
    public void setMinValue(int minValue) {
        super.setMinValue(minValue);
        reapplyRequestedValue();
    }

    @Override
    public void setMaxValue(int maxValue) {
        super.setMaxValue(maxValue);
        reapplyRequestedValue();
    }

    private void reapplyRequestedValue() {
        if (mHasPendingValue && mPendingValue >= getMinValue() && mPendingValue <= getMaxValue()) {
            mHasPendingValue = false;
            super.setValue(mPendingValue);
        }
    }
}
