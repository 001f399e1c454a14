package com.renlario.stickman.editor2.events;

public class ModelUpdated {
    public final boolean structural;

    public ModelUpdated(boolean structural) {
        this.structural = structural;
    }
}
