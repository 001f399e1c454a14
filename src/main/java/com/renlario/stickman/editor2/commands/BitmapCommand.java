package com.renlario.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.renlario.stickman.editor2.tools.shapes.BoundingBox;

public abstract class BitmapCommand extends BaseCommand {

  /**
   * Keeps its own copy of the source bitmap. A null source leaves mBitmap null, and run()
   * then does nothing.
   */
  public BitmapCommand(Bitmap bitmap){
    if (bitmap!=null){
      mBitmap = Bitmap.createBitmap(bitmap);
      if (mBitmap == bitmap) {
        mBitmap = bitmap.copy(bitmap.getConfig(), false);
      }
    }
  }

  @Override
  public void run(Canvas canvas, Bitmap bitmap) {
    if(mBitmap!=null) {
      if (bitmap!=null) {
        bitmap.eraseColor(Color.TRANSPARENT);
      }
      Log.e("!!!!!!!!!!","BM COMMANS");
    }
  }

  /**
   * Always throws.
   */
  @Override
  public BoundingBox getBB() {
    throw new IllegalArgumentException();
  }
}
