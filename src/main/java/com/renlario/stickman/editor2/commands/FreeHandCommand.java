/*
 * Freehand stroke command: the curve held by BezierCommand is a FreehandLine2, drawn and typed as
 * a Bezier, but trivial below three points.
 */
package com.renlario.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.tools.shapes.FreehandLine2;

public class FreeHandCommand extends BezierCommand {
  public FreeHandCommand(FreehandLine2 line) {
    super(line);
  }

  public FreehandLine2 getLine() {
    return (FreehandLine2) mCurve;
  }

  @Override
  public void run(Canvas canvas, Bitmap bitmap) {
    mCurve.draw(canvas);
  }

  @Override
  public ToolsManager.TOOL getType() {
    return ToolsManager.TOOL.BEZIER;
  }

  @Override
  public FreeHandCommand clone() throws CloneNotSupportedException {
    FreehandLine2 line = getLine().clone();
    return new FreeHandCommand(line);
  }

  public boolean isTrivial() {
    return mCurve.getPoints().size() < 3;
  }
}
