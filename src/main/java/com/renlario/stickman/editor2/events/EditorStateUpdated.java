package com.renlario.stickman.editor2.events;

/**
 * Posted after the vector editor switches between background and bone mode.
 */
public class EditorStateUpdated {
}
