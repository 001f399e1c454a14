package com.renlario.stickman.editor2.events;

public class PaletteEvent {
    public final int color;

    public PaletteEvent(int color) {
        this.color = color;
    }
}
