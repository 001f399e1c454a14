package com.renlario.stickman.editor2.events;

/**
 * Posted after an undo stack changes, with the number of snapshots it now holds.
 */
public class UndoEvent {
    public final int snapshotsNum;

    public UndoEvent(int snapshotsNum) {
        this.snapshotsNum = snapshotsNum;
    }
}
