/*
 * Keeps a bounded history of copied command stacks behind one shared instance; commit pushes a
 * copy and undo pops the newest.
 */
package com.renlario.stickman.editor2.commands;

import android.util.Log;

import com.renlario.stickman.editor2.vector.CommandStack;

import java.util.LinkedList;

public class UndoRedoManager {
  private final static String TAG = "UndoRedoManager";

  private final static int MAX_COMMANDS = 8;
  private LinkedList<CommandStack> mSnapshots = new LinkedList<>();


  public static final UndoRedoManager sInstance = new UndoRedoManager();

  public boolean hasSnapshots() {
    return !mSnapshots.isEmpty();
  }

  /**
   * Returns null when there is nothing to undo. Posts no UndoEvent: that stream is the scene's.
   */
  public synchronized CommandStack undo() {
    return mSnapshots.pollLast();
  }

  public synchronized void redo() {

  }

  public void commit(CommandStack stack) {
    // Trims before adding, so the list tops out at nine: at nine entries the oldest is dropped,
    // then the new copy makes nine again.
    if (mSnapshots.size() > MAX_COMMANDS) {
      mSnapshots.pollFirst();
    }
    CommandStack clone = stack.copy();
    mSnapshots.add(clone);
    Log.d(TAG, "committed " + mSnapshots.size());
  }

  public void clear(){
    mSnapshots.clear();
  }
}
