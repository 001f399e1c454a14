/*
 * Contract: run paints onto a canvas or bitmap; freeResources releases held memory.
 */
package com.renlario.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface Command {

  void run(Canvas canvas, Bitmap bitmap);

  void freeResources();

}
