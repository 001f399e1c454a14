package com.renlario.stickman.editor2.events;

/**
 * The colour now selected in the palette, for the brush or the crop border.
 */
public class ColorEvent {
    public final int color;

    public ColorEvent(int color) {
        this.color = color;
    }
}
