package com.renlario.stickman.editor2.events;

public class ColorDeletedEvent {
    public final int color;

    public ColorDeletedEvent(int color) {
        this.color = color;
    }
}
