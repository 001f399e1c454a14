/*
 * Base for metadata types that must copy themselves; string reading defaults to doing nothing.
 */
package com.renlario.stickman.units;

public abstract class AbstractMeta {
    abstract AbstractMeta copy();
    void readFromString(String param){}

    @Override
    public String toString() {
        return "";
    }
}
