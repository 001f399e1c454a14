package com.renlario.stickman.editor2.events;

public class ColorEvent {
    public final int color;

    public ColorEvent(int color) {
        this.color = color;
    }
}
