package com.renlario.stickman.editor2.events;

/**
 * A colour made in the picker or picked from the picture; the palette stores and selects it.
 */
public class NewColorEvent {
    public final int color;

    public NewColorEvent(int color) {
        this.color = color;
    }
}
