package com.renlario.stickman.units;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Optional;

/**
 * Holds at most one locked-on unit name; lockOn and clear return the same object so calls can be
 * chained.
 */
public class UnitSelection {

    @Nullable
    private String mLockedOn;

    public boolean has() {
        return !TextUtils.isEmpty(mLockedOn);
    }

    /**
     * name must not be null. An unset selection matches no name.
     */
    public boolean isLockedOn(String name) {
        return name.equals(mLockedOn);
    }

    public UnitSelection lockOn(String name) {
        mLockedOn = name;
        return this;
    }

    public Optional<String> getName() {
        return Optional.fromNullable(mLockedOn);
    }

    public UnitSelection clear() {
        mLockedOn = null;
        return this;
    }

    @Override
    public String toString() {
        return getName().isPresent() ? getName().get() : "<empty unit selection>";
    }
}
