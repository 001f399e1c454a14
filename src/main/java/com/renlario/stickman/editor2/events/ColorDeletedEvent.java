package com.renlario.stickman.editor2.events;

/**
 * A custom colour to remove from the palette.
 */
public class ColorDeletedEvent {
    public final int color;

    public ColorDeletedEvent(int color) {
        this.color = color;
    }
}
