package com.renlario.stickman.editor2.events;

/**
 * Sets the palette's current colour without posting it on.
 */
public class PaletteEvent {
    public final int color;

    public PaletteEvent(int color) {
        this.color = color;
    }
}
