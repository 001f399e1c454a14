/*
 * Tracks which units, by name, act as masks in a scene and in which mode. The map is serialized as
 * a JSON array of name/mode pairs through the app's shared Gson instance. A name missing from the
 * map reads as MODE.NO. Only the one unit name held in maskable may be turned into a mask. Copying
 * goes through JSON, so only active masks are carried over.
 */
package com.renlario.stickman.units;

import android.support.annotation.NonNull;

import com.renlario.stickman.StickmanApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Masks {

    public static int MASK_NUMBER_LIMIT  = 1; ///< no more than N masks per scene

    public static String maskable        = "common:square";

    private Map<String, MODE> mMasks     = new HashMap<>();

    public enum MODE {
        NO(0),
        HIDE_BELOW(1),
        HIDE_ABOVE(2);

        int mMode;

        MODE(int mode) {
            mMode = mode;
        }

        /**
         * Turns a stored int back into a mode; any value other than 1 or 2, including 0, gives NO.
         */
        static MODE from(int what) {
            if (what == 1) return HIDE_BELOW;
            else if (what == 2) return HIDE_ABOVE;
            return NO;
        }
    }

    public boolean empty() {
        return mMasks.isEmpty();
    }

    public void copyInto(Masks into) {
        into.readFromJson(this.toJson());
    }

    public void setMode(@NonNull Unit u, MODE mode) {
        setMode(u.getName(), mode);
    }

    public void setMode(String name, MODE mode) {
        mMasks.put(name, mode);
    }

    public MODE getMode(@NonNull Unit u) {
        return getMode(u.getName());
    }

    public MODE getMode(String name) {
        return mMasks.containsKey(name) ? mMasks.get(name) : MODE.NO;
    }

    public boolean isUnitActiveMask(Unit u) {
        return getMode(u) != MODE.NO;
    }

    public boolean isConvertingToMaskAllowed(String name) {
        return maskable.equals(name);
    }

    @NonNull
    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Entries set to NO are skipped, so clearing a mask drops it from the output; the array
     * follows HashMap iteration order, which is not fixed.
     */
    public String toJson() {
        ArrayList<Mask> masks = new ArrayList<>();
        for (Map.Entry<String, MODE> entry : mMasks.entrySet()) {
            if (MODE.NO != entry.getValue()) {
                masks.add(new Mask(entry.getKey(), entry.getValue().mMode));
            }
        }
        return StickmanApp.sGson.toJson(masks.toArray(new Mask[]{}), Mask[].class);
    }

    /**
     * Adds or overwrites entries without clearing the map first, so copyInto merges into whatever
     * the target already holds.
     */
    public void readFromJson(String json) {
        Mask[] masks = StickmanApp.sGson.fromJson(json, Mask[].class);
        for (Mask mask : masks) {
            mMasks.put(mask.name, MODE.from(mask.mode));
        }
    }

    /**
     * Returns the first unit, in the frame's unit order, whose name has a mode other than NO, or
     * null when no unit does.
     */
    public Unit findMaskOnFrame(Frame frame) {
        for (Unit unit : frame.getUnits()) {
            if (mMasks.containsKey(unit.getName()) && (mMasks.get(unit.getName()) != MODE.NO)) {
                return unit;
            }
        }
        return null;
    }

    /*========================================================================================
        Mask definition presentation
     *======================================================================================*/

    public static class Mask {
        String name;
        int    mode;

        public Mask(String name, int mode) {
            this.name = name;
            this.mode = mode;
        }

        /**
         * Equality and hash use only the name, so two Mask objects with different modes compare
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Mask)) {
                return false;
            }
            return ((Mask) o).name.equals(this.name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
