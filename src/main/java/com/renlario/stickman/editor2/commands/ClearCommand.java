/*
 * Command that fills the whole target bitmap with one color, transparent by default; it has no
 * bounds, so getBB throws, and it reports no opacity.
 */
package com.renlario.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.renlario.stickman.editor2.tools.shapes.BoundingBox;

public class ClearCommand extends BaseCommand {
  protected int mColor;

  public ClearCommand() {
    mColor = Color.TRANSPARENT;
  }

  public ClearCommand(int color){
    mColor = color;
  }

  @Override
  public void run(Canvas canvas, Bitmap bitmap) {
    // A null bitmap skips the fill, and nothing is drawn on the canvas.
    if(bitmap!=null) {
          bitmap.eraseColor(mColor);
    }
    Log.e("!!!!!!!!!!","ERASE COMMANS");
  }

  @Override
  public BoundingBox getBB() {
    throw new IllegalArgumentException();
  }

  @Override
  public boolean hasOpacity() {
    return false;
  }

  @Override
  public BaseCommand copy() {
    return null;
  }
}
