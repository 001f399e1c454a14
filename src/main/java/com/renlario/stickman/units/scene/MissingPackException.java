/*
 * Exception carrying the names of the packs that could not be found.
 */
package com.renlario.stickman.units.scene;

import java.util.Set;

public class MissingPackException extends Exception {
    public Set<String> mMissedPacks;

    public MissingPackException(Set<String> missed) {
        mMissedPacks = missed;
    }
}
