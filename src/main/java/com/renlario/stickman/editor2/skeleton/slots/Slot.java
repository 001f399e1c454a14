/*
 * A numbered slot with a name, written as "index:name" and parsed back with a regex. The name "-"
 * marks an empty slot.
 */
package com.renlario.stickman.editor2.skeleton.slots;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Slot {
    public static final String EMPTY = "-";
    /**
     * The greedy second group keeps later colons in the name, so "3:a:b" gives index 3 and name
     * "a:b".
     */
    private static Pattern mSlotPattern = Pattern.compile("([0-9]+):(.+)");
    public int mIndex = 0;
    public String mName = EMPTY;

    public Slot(int mIndex, String mName) {
        this.mIndex = mIndex;
        this.mName = mName;
    }

    public Slot(String s) {
        readFromString(s);
    }

    public boolean isEmpty() {
        return EMPTY.equals(mName);
    }

    @Override
    public String toString() {
        return mIndex + ":" + mName;
    }

    /**
     * Throws IllegalStateException when there is no digits-colon-text part; digits too large for
     * an int make parseInt throw NumberFormatException.
     */
    void readFromString(String s) {
        Matcher mSlotMatcher = mSlotPattern.matcher(s);
        if (mSlotMatcher.find()) {
            mIndex = Integer.parseInt(mSlotMatcher.group(1));
            mName = mSlotMatcher.group(2);
        } else {
            throw new IllegalStateException("str:" + s);
        }
    }
}
