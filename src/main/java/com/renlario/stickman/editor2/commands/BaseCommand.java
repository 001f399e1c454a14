/*
 * Base for drawable editor commands: each instance takes a unique id from a static counter and
 * carries a name, a visibility flag and an optional cached bitmap or file. It supplies neutral
 * defaults that shape commands override: no type, no hit, not trivial and no center.
 */
package com.renlario.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.tools.shapes.BoundingBox;

import java.io.File;

public abstract class BaseCommand implements Command {
  /**
   * Shared by all subclasses; the pre-increment makes the first id 1.
   */
  protected static int COMMAND_COUNTER = 0;

  public String mName;

  public int id;

  public BaseCommand() {
    id = ++COMMAND_COUNTER;
  }

  public boolean mVisible = true;

  public abstract BoundingBox getBB();

  public abstract boolean hasOpacity();

  @Override
  public void freeResources() {
    if (mBitmap != null && !mBitmap.isRecycled()) {
      mBitmap.recycle();
      mBitmap = null;
    }
    if (mFileToStoredBitmap != null && mFileToStoredBitmap.exists()) {
      mFileToStoredBitmap.delete();
    }
  }

  public ToolsManager.TOOL getType() {
    return null;
  }

  protected Bitmap mBitmap;

  protected File mFileToStoredBitmap;

  public boolean mInitialDrawingMode = true;

  @Override
  abstract public void run(Canvas canvas, Bitmap bitmap);

  public boolean containsExact(PointF objPt) {
    return false;
  }

  public boolean isTrivial() {
    return false;
  }

  /**
   * Gives a fresh id, for example after copy() has duplicated the original's id.
   */
  public void genNewId(){
    id=++COMMAND_COUNTER;
  }

  public PointF center() {
    return null;
  }

  public abstract BaseCommand copy();
}
