package com.renlario.stickman.editor2.events;

/**
 * Asks for an undo snapshot before an edit begins.
 */
public class WriteUndoEvent {
}
