/*
 * Keeps a bounded, time-throttled stack of snapshots: commit appends newest at the tail and undo
 * pops it back, returning null when empty.
 */
package com.renlario.stickman.utils;

import java.util.Deque;
import java.util.LinkedList;

import javax.annotation.Nonnull;

/**
 * A class saving a snapshots stream used for undo/redo.&nbsp;
 * Snapshots are taking no more than once a second.
 */
public class SimpleUndoManager<T> {

    protected Deque<T> mStates = new LinkedList<>();
    private static final String TAG = "SimpleUndoManager";

    private static final int MAX_COMMANDS = 36;
    private long mLastSavedTs;

    public SimpleUndoManager() {
        mLastSavedTs = System.currentTimeMillis();
    }

    public boolean hasSnapshots() {
        return !mStates.isEmpty();
    }

    public int size(){
        return mStates.size();
    }

    protected T undo() {
        return mStates.pollLast();
    }
    
    private void redo() {
    }

    private static final long TIMEOUT = 1000; // millis 
    
    /**
     * Saves only when more than 1000 ms have passed since the last save; the clock starts at
     * construction, so commits in the first second are dropped.
     */
    protected boolean commit(@Nonnull T state, long ts) {
        if (ts - mLastSavedTs > TIMEOUT) {
            mLastSavedTs = ts;
            commit(state);
            return true;
        }
        return false;
    }

    protected void commit(@Nonnull T state) {
        // The oldest snapshot is dropped only once size exceeds 36, so the deque holds at most 37:
        // at 37 one is removed, then one added.
        if (mStates.size() > MAX_COMMANDS) {
            mStates.pollFirst();
        }
        mStates.add(state);
    }
    
    protected void clear(){
        mStates.clear();
    }
}
