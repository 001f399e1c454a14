package com.renlario.stickman.editor2.events;

public class NewColorEvent {
    public final int color;

    public NewColorEvent(int color) {
        this.color = color;
    }
}
