/*
 * Stores saved states as a bounded stack: commit pushes a state and undo pops the latest, while
 * two counters track the position.
 */
package com.renlario.stickman.editor2.tools;

import java.util.LinkedList;

public class UndoRedoManager<T> {

    private static final int MAX_COMMANDS = 128;
    /**
     * index of the current command, decreases in undo
     */
    public int mCommandIndex = 1;
    /**
     * list of all commands
     */
    private LinkedList<T> mStates = new LinkedList<>();
    /**
     * number of commands, decreases in undo
     */
    private int mCommandCounter = 1;

    public boolean hasCommands() {
        return (mStates.size() != 0);
    }

    public synchronized boolean hasNextCommand() {
        return (mCommandIndex < mCommandCounter);
    }

    public synchronized T undo() {
        if(mStates.size() == 0) {
            return null;
        } else {
            T state = mStates.removeLast();
            mCommandCounter--;
            mCommandIndex--;
            return state;
        }
    }

    public synchronized void redo() {
    }

    public void commit(T state) {
        // At the cap the oldest state is dropped and mCommandCounter stays the same, so both
        // counters stop growing; below the cap the counter grows by one. Example: starting from 1,
        // three commits leave both the counter and the index at 4.
        if (mStates.size() >= MAX_COMMANDS) {
            mStates.removeFirst();
        } else {
            mCommandCounter++;
        }
        mCommandIndex = mCommandCounter;
        mStates.add(state);
    }

}
