package com.renlario.stickman.events;

/**
 * Posted when a background operation such as an autosave has finished; carries the name of what
 * it produced.
 */
public class CommittedOperationEvent {
    public final String name;

    public CommittedOperationEvent(String name) {
        this.name = name;
    }
}
