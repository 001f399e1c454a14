package com.renlario.stickman.events;

/**
 * Posted when a background operation such as an autosave has failed; carries a message.
 */
public class FailedOperationEvent {
    public final String message;

    public FailedOperationEvent(String message) {
        this.message = message;
    }
}
