package com.renlario.stickman.editor2.events;

/**
 * Posted after the vector editor's model changes: true for structural changes (shapes added,
 * removed, reordered, undone), false for attribute changes.
 */
public class ModelUpdated {
    public final boolean structural;

    public ModelUpdated(boolean structural) {
        this.structural = structural;
    }
}
