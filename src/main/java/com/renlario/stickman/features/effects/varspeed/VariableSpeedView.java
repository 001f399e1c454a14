/*
 * Edits a speed curve over the scene's frames: a Bezier curve on a drawing surface sits above a
 * Bars strip with one bar per frame. A speed point's frame index becomes x = index * SPAN and its
 * speed becomes a y position through speedToY. When a touch ends, unpinned points snap to the
 * nearest bar, are converted back into SpeedPoints for mModifier, and bars and curve are rebuilt
 * before the change handler is notified. The editor singletons CommandsManager, State and
 * ToolsManager are reset and driven from here. hlFrame shifts the bars and the surface by the same
 * amount so they stay aligned.
 */
package com.renlario.stickman.features.effects.varspeed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renlario.stickman.editor2.DrawingSurface;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.tools.BezierTool;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.renlario.stickman.editor2.vector.State;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.speed.SpeedModifier;
import com.renlario.stickman.units.speed.SpeedPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.lansatro.fingerpaint.R;

import javax.annotation.Nonnull;

public class VariableSpeedView extends FrameLayout {
  /**
   * Set only when a curve edit is reported to a handler.
   */
  public boolean mTampered = false;

  private static final String TAG = "VariableSpeedFragment";

  private GlobalLayoutListener mListener;

  private Scene mScene;
  /**
   * Package-visible so the fragment can read the edited modifier when Apply is pressed.
   */
  SpeedModifier mModifier;

  @BindView(com.evrivel.animation.hero.maker.R.id.surface)
  public DrawingSurface mVectorSurface;
  @BindView(R.id.varspeed)
  public Bars mBarsView;

  private BezierCurve mCurve;
  public Handler onCurveChangedHandler;

  public VariableSpeedView(Context ctx) {
    super(ctx);
    init(ctx);
  }

  public VariableSpeedView(Context ctx, AttributeSet set) {
    super(ctx, set);
    init(ctx);
  }

  private void init(Context ctx) {
    LayoutInflater inflater = (LayoutInflater) ctx
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View root = inflater.inflate(com.evrivel.animation.hero.maker.R.layout.varspeed_view, this, true);
    ButterKnife.bind(this, root);

    mVectorSurface.mMovingCanvas = false;
    mVectorSurface.mNoMultitouch = true;
    mVectorSurface.mDrawBackground = false;
    mVectorSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // These editor singletons are reinitialised each time this view is constructed, which resets
    // their command list and undo stack.
    CommandsManager.sInstance.init();
    CommandsManager.sInstance.mNoClip = true;
    State.sInstance.initPureStack();

    mVectorSurface.mOnTouchListener = new DrawingSurface.OnTouch() {
      @Override
      public void onUp() {
        // If a point was dragged past its right-hand neighbour, snapping and the modifier update
        // are skipped. The rebuild below then redraws the curve from the unchanged modifier, which
        // undoes the drag.
        if (!pointsOrderBroken()) {
          snapToGrid();
          mModifier.setPoints(curveToSpeedPoints());
        }

        updateBarsAndCurve();

        if (onCurveChangedHandler != null) {
          Message msg = onCurveChangedHandler.obtainMessage();
          msg.sendToTarget();
          mTampered = true;
        }
      }

      private boolean pointsOrderBroken() {
        for (int i = 0; i < mCurve.getPoints().size() - 1; i++) {
          BezierPoint p1 = mCurve.getPoints().get(i);
          BezierPoint p2 = mCurve.getPoints().get(i + 1);
          if (p1.x > p2.x) return true;
        }
        return false;
      }
    };

    mListener = new GlobalLayoutListener();

    // The first layout pass builds the bars and curve once the height is known. setData must have
    // run by then, because the build reads mScene and mModifier.
    scheduleUpdateControls();
  }

  private void scheduleUpdateControls() {
    final ViewTreeObserver vto = getViewTreeObserver();
    if (vto.isAlive()) {
      vto.addOnGlobalLayoutListener(mListener);
    }
  }

  private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override
    public void onGlobalLayout() {
      // The listener removes itself before building, so the build happens only on the first
      // layout.
      getViewTreeObserver().removeGlobalOnLayoutListener(this);
      updateBarsAndCurve();
    }
  }


  public void setData(@Nonnull Scene scene, @Nonnull SpeedModifier modifier) {
    mScene = scene;
    mModifier = modifier;
    // Before layout the height is 0, so the layout listener does the build instead.
    if (getHeight() > 0) updateBarsAndCurve();
  }

  private void updateBarsAndCurve() {
    // One bar per frame, SPAN apart: four frames give bars at 0, 50, 100 and 150.
    Bars.GridPoint grid[] = new Bars.GridPoint[mScene.getFramesNumber()];

    for (int i = 0; i < grid.length; i++) {
      grid[i] = new Bars.GridPoint();
      grid[i].index = i;
      grid[i].barX = i * Bars.SPAN;
    }

    float fineSpeedValues[] = mModifier.getFineSpeedValues(mScene.getFramesNumber());
    // The loop runs over the returned values but writes into grid, so getFineSpeedValues must not
    // return more values than there are frames.
    for (int i = 0; i < fineSpeedValues.length; i++) {
      grid[i].speed = fineSpeedValues[i];
    }

    makeCurve(mModifier.mPoints, grid);
    mBarsView.setGrid(grid);
  }

  public void hlFrame(int index) {
    float dx = mBarsView.hlIndex(index);
    // Shifting the surface by the same dx keeps the curve lined up with the bars. hlIndex does not
    // invalidate, which is why the call below is needed.
    mVectorSurface.shift(dx, 0);
    mBarsView.invalidate();
  }

  private void makeCurve(SpeedPoint[] points, Bars.GridPoint[] grid) {
    Log.d(TAG, "Len " + points.length);
    // Starts from an empty command list so this curve is the only one.
    CommandsManager.sInstance.clear();

    BezierTool tool = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
    tool.mAllowCatchingCurves = false;
    tool.mAllowMoving = false;
    tool.mAllowClosing = false;
    tool.mSingleCurveMode = true;

    mCurve = new BezierCurve();

    Preconditions.checkState(points.length > 1);
    BezierPoint[] bezierPoints = FluentIterable.from(points)
      .transform(
        point -> new BezierPoint(grid[point.index].barX, speedToY(point.speedValue, getHeight()))
      )
      .toArray(BezierPoint.class);
    // Pinned ends are skipped by snapToGrid, so they keep the x of the first and last speed
    // points.
    bezierPoints[0].mXPinned = true;
    bezierPoints[bezierPoints.length - 1].mXPinned = true;

    mCurve.addPoints(bezierPoints);
    mCurve.updatePath(true);
    BezierCommand cmd = new BezierCommand(mCurve);

    cmd.mInitialDrawingMode = false;

    CommandsManager.sInstance.commitCommand(cmd);
    // snapToGrid later reaches the curve through the current tool's command rather than through
    // mCurve.
    ToolsManager.getCurrentTool().startEditCommand(cmd);
  }

  // Upper half maps to speeds 1..0.2, lower half to 1..7
  public static float yToSpeed(float y, float h) {
    // x is the distance from the middle as a fraction of half the height. With h 200, y 50 gives x
    // 0.5 and speed 0.6, and y 150 gives speed 4.
    float x = Math.abs((h / 2 - y) / (h / 2));

    return (y < h / 2)
      ? 1 - x * 0.8f
      : 1 + x * 6.0f
      ;
  }

  private SpeedPoint[] curveToSpeedPoints() {
    SpeedPoint[] speedPoints = new SpeedPoint[mCurve.getPoints().size()];

    Preconditions.checkState(speedPoints.length > 1);
    for (int i = 0; i < mCurve.getPoints().size(); i++) {
      BezierPoint point = mCurve.getPoints().get(i);
      // Defaults to index 0 and speed 1 when no bar matches.
      SpeedPoint newSpeedPoint = new SpeedPoint(0, 1f);

      for (Bars.GridPoint gridPoint : mBarsView.getGrid()) {
        // Relies on snapToGrid having placed x exactly on a bar; if several bars match, the last
        // one wins.
        if (Math.abs(gridPoint.barX - point.x) < 0.1f) {
          newSpeedPoint.index = gridPoint.index;
        }
      }
      newSpeedPoint.speedValue = yToSpeed(point.y, getHeight());
      speedPoints[i] = newSpeedPoint;
    }

    return speedPoints;
  }

  private void snapToGrid() {
    Bars.GridPoint[] grid = mBarsView.getGrid();
    BezierCurve curve = ToolsManager.getCurrentTool().mCommand.mCurve;

    for (BezierPoint point : curve.getPoints()) {
      if (!point.mXPinned) snapPointToGrid(point, grid);
    }

    curve.updatePath(true);
  }

  private void snapPointToGrid(BezierPoint point, Bars.GridPoint[] grid) {
    // x is truncated before comparing, and the strict < keeps the earlier bar on a tie. Example:
    // 74.9 becomes 74, which is nearer 50 than 100; 75 is equally far from both and stays at 50.
    int x = (int) point.x;

    int snappedIndex = 0;
    float minOffset = Float.MAX_VALUE;
    for (int i = 0; i < grid.length; i++) {
      if (Math.abs(grid[i].barX - x) < minOffset) {
        minOffset = Math.abs(grid[i].barX - x);
        snappedIndex = i;
      }
    }

    point.x = grid[snappedIndex].barX;

    point.mControl1.reset();
    point.mControl2.reset();
  }

  /**
   * Inverse of yToSpeed. With h 200, speed 0.6 maps to 100 - 0.5 * 100 = 50 and speed 4 maps to
   * 150. Speeds below 0.2 land above the view and speeds above 7 land below it.
   */
  public static float speedToY(float value, float h) {
    float speedZeroY = h / 2;

    if (value <= 1.0f) {
      return speedZeroY - ((1 - value) / 0.8f) * speedZeroY;
    } else {
      return speedZeroY + ((value - 1) / 6.0f) * speedZeroY;
    }
  }
}
