/*
 * Wraps one curve as a command: drawing, hit testing, bounds and triviality all delegate to the
 * curve, and copy() yields an independent curve under the same id.
 */
package com.renlario.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.tools.shapes.BoundingBox;

public class BezierCommand extends BaseCommand {
  public final BezierCurve mCurve;

  public BezierCommand(BezierCurve line) {
    mCurve = line;
  }

  @Override
  public void run(Canvas canvas, Bitmap bitmap) {
    mCurve.draw(canvas);
  }

  @Override
  public boolean containsExact(PointF objPt) {
    return mCurve.containsExact(objPt.x, objPt.y);
  }

  @Override
  public BoundingBox getBB() {
    // Recomputes the box first so the bounds follow the curve's current points; center() reads the
    // box without this step.
    mCurve.updateBB();
    return mCurve.getBoundingBox();
  }

  @Override
  public ToolsManager.TOOL getType() {
    return ToolsManager.TOOL.BEZIER;
  }

  @Override
  public boolean isTrivial() {
    return mCurve.isTrivial();
  }

  @Override
  public PointF center() {
    return mCurve.getBoundingBox().getCenter();
  }

  public BezierCommand copy(){
    BezierCommand cmd = new BezierCommand(mCurve.copy());
    cmd.mVisible = mVisible;
    // Keeps the original id so the copy stands for the same object; call genNewId for a distinct
    // one.
    cmd.id = id;
    cmd.mName = mName;
    return cmd;
  }

  @Override
  public boolean hasOpacity() {
    int subject_fo = mCurve.getFillOpacity();
    int subject_so = mCurve.getStrokeOpacity();
    // True only for partial opacity: a fill of 128 counts, while 0 and 255 on both do not.
    return (subject_fo < 255 && subject_fo > 0) || (subject_so < 255 && subject_so > 0);
  }
}
