package com.renlario.stickman.editor2.events;

public class WriteUndoEvent {
}
