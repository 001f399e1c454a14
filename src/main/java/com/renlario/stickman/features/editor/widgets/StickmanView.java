/*
 * Draws the scene's current frame and turns touches into edits on it. ACTION_DOWN decides whether
 * to capture a nearby point, grab one of the active unit's handlers, or start panning. ACTION_MOVE
 * drags the captured point or pans, and ACTION_UP releases the point and may attach a straying
 * unit to a master point. Two-finger input rotates or scales the active unit, or shifts and zooms
 * the view when no unit is active. The touch stages share state through mCaptured, mActiveUnit,
 * mLastX/mLastY and mTouchOffset, and nearly every method expects setScene to have been called
 * first.
 */
package com.renlario.stickman.features.editor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.widget2.core.NavigableView;
import com.renlario.stickman.features.background.PictureMove;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.editor.tutorials.MainTutorial;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.units.SlavesRegistry;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.drawers.Drawers;
import com.renlario.stickman.units.drawers.frame.FrameDrawer;
import com.renlario.stickman.units.handlers.ui.AbstractHandler;
import com.renlario.stickman.utils.MathUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.R;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.MatrixUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads and writes mMatrix, mInvertMatrix, mConstantXOffset, mConstantYOffset, mScaleKoeff,
 * mDefaultMultiplier and mViewport, which are not declared here and so come from NavigableView,
 * along with shift, simpleScale and resetViewport.
 */
public class StickmanView extends NavigableView {

    /**
     * Distance in scene coordinates (touch coordinates after inverseTransform) within which a
     * touch on ACTION_DOWN captures the nearest point.
     */
    public static final int CAPTURE_RAD = 50;

    /**
     * These colours are read from the application's resources when the class loads, so
     * StickmanApp.sInstance must already exist by then.
     */
    private static final int GRID_LIGHT_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.light_grey);
    private static final int GRID_DARK_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.dark_grey);
    private static final int PANE_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.pane);
    private static final int BOUND_FRAME_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.pane_contrast);
    public static final int REQUEST_EDIT_ITEM = 0x2a;
    private static final String TAG = "stickmanView";

    /**
     * The point being dragged right now, or null. mLastCaptured keeps the last captured point
     * after release until selectUnit runs with nothing captured.
     */
    private UPoint mCaptured;
    private UPoint mLastCaptured;
    /**
     * Scene-coordinate position of the touch marker drawn by drawTouch; it follows the finger or
     * the captured point.
     */
    private PointF mPointer = new PointF(50, 50);
    private Unit mActiveUnit;
    private PaintFlagsDrawFilter mPaintFilter;

    /**
     * Created in init only when the view was not built in preview mode, or later by
     * resetScaleGestureDetector.
     */
    private ExtScaleGestureDetector mScaleGestureDetector;

    /**
     * -1 in both fields means no pan anchor; ACTION_MOVE pans only when at least one of them
     * differs from -1.
     */
    private float mLastX = -1;
    private float mLastY = -1;
    /**
     * Reused scratch points holding the two finger positions mapped into scene coordinates.
     */
    private UPoint mTouchPoint1 = new UPoint(0, 0);
    private UPoint mTouchPoint2 = new UPoint(0, 0);

    /**
     * True from a second finger going down until a pointer lifts; while it is set, drawTouch hides
     * the marker.
     */
    private boolean mMultitouchAction = false;
    /**
     * Offset between the touch and the captured point at capture time, so the point keeps its
     * distance from the finger instead of jumping under it; ACTION_UP resets it to zero.
     */
    private float[] mTouchOffset = {0, 0};

    private Paint mPaint = new Paint();
    private Paint mColorPaint = new Paint();
    /**
     * A pooled rectangle reused by onDraw for clipping, so no object is allocated per frame.
     */
    private RectF mPoolRectf = new RectF();

    private Path mViewportPath = new Path();
    /**
     * Set when a scale gesture ends; ACTION_MOVE is then ignored until the next ACTION_DOWN or
     * ACTION_UP clears it, so the finger left on the screen neither pans nor drags.
     */
    private boolean mStopMoving;
    /**
     * In preview mode touches are refused and the pane fill, grid, skeletons, camera rectangle and
     * handlers are not drawn.
     */
    private boolean mIsPreview = false;

    /**
     * Most methods dereference this without a check; only onDraw and updateViewportProps handle
     * null.
     */
    public Scene mScene;
    public boolean mIsItemPreview = false;
    public boolean mDrawBound = true;
    public boolean mDrawBoundFrame = true;
    public boolean mBoldBoundFrame = false;
    /**
     * Set true during single-finger ACTION_MOVE and false on ACTION_UP.
     */
    private boolean mShowMarker = false;
    public boolean mUseHandlers = true;
    public boolean mPointsDebug = false;
    public boolean mAllowSceneMovements = true;
    public boolean mNoBackground = false;
    public boolean mClipMovieArea = false;
    public boolean mRestrictDrawAreaByCamera = false;
    public boolean mApplyCamera = false;


    public StickmanView(Context context) {
        super(context);
        init();
    }


    public StickmanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public StickmanView(Context context, boolean isPreview) {
        super(context);
        // Assigned before init so that init already sees preview mode and skips creating the
        // gesture detector.
        mIsPreview = isPreview;
        init();
    }


    /**
     * Each constructor calls this after super. In the layout editor (isInEditMode) it stops before
     * any paint or detector setup.
     */
    @Override
    protected void init() {
        super.init();

        if (isInEditMode()) return;
        mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        if (!mIsPreview) {
            mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
        }
        mColorPaint.setColor(PANE_COLOR);
        // The scene matrix multiplier is published for handlers here and refreshed again on every
        // ACTION_UP.
        AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
    }


    public void setDrawBound(boolean drawBound) {
        mDrawBound = drawBound;
    }


    /**
     * Turning preview on also limits drawing to the camera area; the viewport is reset because
     * preview changes how the scene is framed.
     */
    public void setPreviewMode(boolean isOn) {
        mIsPreview = isOn;
        mRestrictDrawAreaByCamera = isOn;
        resetViewport();
    }


    public void setScene(Scene scene) {
        mScene = scene;
    }


    public Scene getScene() {
        return mScene;
    }


    public void updateViewportProps() {
        updateViewportProps(getWidth(), getHeight(), 1);
    }


    public void updateViewportProps(float iterationStartKoeff) {
        updateViewportProps(getWidth(), getHeight(), iterationStartKoeff);
    }


    /**
     * Picks a scale from the view height and centres the scene. Example: height 1280,
     * ScrProps.screenHeight 1280, koeff 1, mDefaultMultiplier 1 gives scale = 1 * 1 * 1280 / 640 =
     * 2. With width 720 and a scene 640 wide, the x offset is (720 - 1280) / 2 = -280, so the
     * scene overflows both sides equally. It does nothing when there is no scene.
     */
    public void updateViewportProps(int width, int height, float iterationStartKoeff) {
        if (mScene == null) return;
        float floatHeight = height;
        float scale = iterationStartKoeff * (floatHeight / ScrProps.screenHeight) * floatHeight / (640 * mDefaultMultiplier);
        mConstantXOffset = (width - mScene.mSize.w * mDefaultMultiplier * scale) / 2;
        mConstantYOffset = (floatHeight - mScene.mSize.h * mDefaultMultiplier * scale) / 2;
        // The viewport is kept in scene units (scene width and height), not in pixels.
        mViewport = new float[] {mScene.mSize.w, mScene.mSize.h};
        resetViewport(scale);
    }


    /**
     * Acts only when the scene overflows the view on at least one axis. It then picks a scale at
     * which the scene height fills the screen height, centres the scene horizontally and pins it
     * to the top.
     */
    public void fitSceneIntoScreen() {
        if (!(mConstantXOffset < 0 || mConstantYOffset < 0)) return;
        mScaleKoeff = (ScrProps.screenHeight / (mDefaultMultiplier * mScene.mSize.h));
        mConstantXOffset = (ScrProps.screenWidth - sceneScale() * mScene.mSize.w) / 2;
        mConstantYOffset = 0;
    }


    /**
     * A captured handler reports the unit it controls. For a plain unit, the last captured point
     * wins if its host frame lists it as a slave. mLastCaptured survives clearCaptured, so this
     * still holds after the finger lifts, until a unit is selected without a captured point.
     */
    public Optional<Unit> getActiveUnit() {
        if (mActiveUnit == null) {
            return Optional.absent();
        }
        if (mActiveUnit instanceof AbstractHandler) {
            return Optional.of(mActiveUnit.getControlled());
        }
        else {
            if (mLastCaptured != null) {
                // The host frame's slave registry maps a captured point to the slave unit attached
                // there; if there is none, the active unit itself is reported.
                SlavesRegistry slaves = mLastCaptured.getHostUnit().getOwnFrame().slaves();
                return Optional.of(slaves.hasSlave(mLastCaptured) ? slaves.getSlave(mLastCaptured) : mActiveUnit);
            }
        }
        return Optional.of(mActiveUnit);
    }


    /**
     * Drawing order: pane fill or clip under the matrix from resetMatrix(), then scene content
     * under the context matrix, then restore. The bold bound and debug text are drawn after
     * restore, so they are outside any clip.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // With no scene, the view is filled with a single solid colour and nothing else is drawn.
        if (mScene == null) {
            canvas.drawColor(0xFF00FF00);
            return;
        }

        canvas.setDrawFilter(mPaintFilter);
        canvas.setMatrix(resetMatrix());

        canvas.save();
        // Clipping to the movie area replaces the pane fill; the clip rectangle is given in scene
        // units.
        if (mClipMovieArea) {
            mPoolRectf.set(0, 0, mViewport[0], mViewport[1]);
            canvas.clipRect(mPoolRectf);
        }
        else if (!mIsPreview) {
            canvas.drawPaint(mColorPaint);
        }
        // The camera matrix is used when mApplyCamera is set, as during thumbnail rendering;
        // otherwise the view's own navigation matrix is used.
        Matrix contextMatrix = mApplyCamera? cameraMatrix() : mMatrix;
        canvas.setMatrix(contextMatrix);

        drawFrame(frame(), canvas, contextMatrix);
        drawTouch(canvas);

        canvas.restore();
        if (mBoldBoundFrame) {
            drawBound(canvas, true);
        }
        // Debug text is drawn at a fixed position after restore, showing the captured point's id
        // and scene coordinates.
        if (mPointsDebug && mCaptured != null) {
            canvas.drawText(String.format(Locale.getDefault(),"%d(%f, %f)", mCaptured.getId(), mCaptured.x, mCaptured.y), 20, 20, mPaint);
        }
    }


    /**
     * Sizes are divided by the matrix multiplier so the marker keeps a constant size on screen.
     * Example: a multiplier of 2 gives a stroke of 2 and a radius of 5 in scene units, which is 4
     * and 10 pixels. mPaint is shared, so its style and stroke width are restored afterwards.
     */
    private void drawTouch(Canvas canvas) {
        if (!mIsPreview && mShowMarker && !mMultitouchAction) {
            float multiplier = MatrixUtils.getMatrixMultiplier(mMatrix);
            mPaint.setColor(Color.BLUE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4 / multiplier);
            canvas.drawCircle(mPointer.x, mPointer.y, 10 / multiplier, mPaint);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(1);
        }
    }


    /**
     * Builds scale, then rotate about the origin, then translate. Example: sceneScale 2 with
     * camera scale 1.5 gives a scale of 3, and a camera translate x of 10 moves the content by
     * mConstantXOffset + 20. A new Matrix is returned so the caller does not share the instance
     * obtained from MatrixUtils.matrix().
     */
    private Matrix cameraMatrix() {
        Matrix cameraMatrix = MatrixUtils.matrix();
        cameraMatrix.reset();
        PictureMove camera = frame().mCameraMove;
        cameraMatrix.setScale(sceneScale() * camera.scale, sceneScale() * camera.scale);
        cameraMatrix.postRotate(camera.rotate);
        cameraMatrix.postTranslate(mConstantXOffset + sceneScale() * camera.translate[0],
                                   mConstantYOffset + sceneScale() * camera.translate[1]);
        return new Matrix(cameraMatrix); // return copy
    }


    /**
     * Shades everything outside the viewport, then optionally outlines it. The four rectangles
     * cover the areas above, right of, left of and below the viewport, out to a large fixed
     * extent, and do not overlap, so the alpha-160 fill looks even.
     */
    private void drawBound(Canvas canvas, boolean boldForItemEdit) {
        mPaint.setColor(StickmanView.PANE_COLOR);
        mPaint.setAlpha(160);
        mPaint.setStyle(Paint.Style.FILL);
        mViewportPath.reset();
        mViewportPath.addRect(-2043 * 2, -2043 * 2 ,  2043 * 2,  0, Path.Direction.CW);
        mViewportPath.addRect(mViewport[0],   0, 2043 * 2 , 2043 * 2, Path.Direction.CW);
        mViewportPath.addRect(-2043 * 2, 0, 0 , 2043 * 2, Path.Direction.CW);
        mViewportPath.addRect(0, mViewport[1], mViewport[0], 2043 * 2, Path.Direction.CW);
        canvas.drawPath(mViewportPath, mPaint);
        mPaint.setAlpha(255);
        // The outline is drawn when asked for, or when editing a frame whose background is solid.
        boolean drawFrame = mDrawBoundFrame || (!mIsPreview && BackgroundData.isSolid(frame().getBg()));

        if (drawFrame) {
            // The bold variant, used after onDraw restores the canvas, draws a thicker stroke (6
            // instead of 2) in a fixed colour.
            mPaint.setColor(boldForItemEdit? Color.parseColor("#1c5ea3") : BOUND_FRAME_COLOR);
            mPaint.setStrokeWidth(boldForItemEdit? 6 : 2);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(0, 0, mViewport[0], 0, mPaint);
            canvas.drawLine(mViewport[0], 0, mViewport[0], mViewport[1], mPaint);
            canvas.drawLine(mViewport[0], mViewport[1], 0, mViewport[1], mPaint);
            canvas.drawLine(0, mViewport[1], 0, 0, mPaint);
        }
    }


    /**
     * The cell size is the viewport width divided by 30, truncated, and the same size is used on
     * both axes. Example: a 640×480 viewport gives a cell of 21, vertical lines at 21…609 and 22
     * horizontal lines, the last at 462. Every fourth line uses the darker colour.
     */
    private void drawGrid(Canvas canvas) {
        int dimension = (int)(mViewport[0] / 30);
        int maxY = (int)(mViewport[1] / dimension);
        for (int x = 1; x < 30; x++) {
            mPaint.setColor(x % 4 == 0? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
            mPaint.setAlpha(80);
            canvas.drawLine(x * dimension, 0, x * dimension, mViewport[1], mPaint);
        }
        for (int y = 1; y <= maxY; y++) {
            mPaint.setColor(y % 4 == 0? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
            mPaint.setAlpha(80);
            canvas.drawLine(0, y * dimension, mViewport[0], y * dimension, mPaint);
        }
        mPaint.setAlpha(255);
    }


    /**
     * Layers, bottom to top: background, grid, onion skins, units, viewport bound. Outside preview
     * it then adds skeletons, the camera rectangle and the active unit's handlers.
     * isFrameUnselected is true when the current frame lies outside a non-empty selected range.
     */
    private void drawFrame(Frame frame, Canvas canvas, Matrix matrix) {
        final boolean unselected = isFrameUnselected();

        if ((StickmanApp.getSettings().mShowBg || mIsPreview) && !mNoBackground) {
            // The background is drawn pale when the frame is outside the selection or any unit is
            // locked.
            boolean isPale = unselected || mScene.lockedUnit().has();
            BackgroundData.BgDrawer.draw(frame.getBg(), canvas, frame.mBgMove, mScene, isPale ? GraphicUtils.sPaleFilter : null, frame().mCameraMove);
        }

        if (StickmanApp.getSettings().mShowGrid && !mIsPreview) {
            drawGrid(canvas);
        }

        FrameDrawer.FrameDrawerConfig config = new FrameDrawer.FrameDrawerConfig();
        config.mIsFrameSelected = !isFrameUnselected();
        config.mIsPreview = mIsPreview;
        config.mMatrix = new Matrix(matrix);
        config.mCaptured = mCaptured;
        config.mRestrictDrawAreaByCamera = mRestrictDrawAreaByCamera;
        // The screen rectangle is mapped through the inverse matrix, so FrameDrawer receives the
        // visible area in scene coordinates.
        config.mVisibleScreen = new RectF(0, 0, ScrProps.screenWidth, ScrProps.screenHeight);
        mInvertMatrix.mapRect(config.mVisibleScreen);

        if (mCaptured != null) {
            // Every unit connected to the captured point's host is added to the config's
            // mNoAlphaSet.
            config.mNoAlphaSet.addAll(mCaptured.getHostUnit().getAllConnected());
        }

        FrameDrawer.drawOnions(frame, canvas, mPaint, config);
        FrameDrawer.drawUnits(frame, canvas, config);

        if (mDrawBound) {
            drawBound(canvas, false);
        }

        if (!mIsPreview) {
            if (!unselected) {
                FrameDrawer.drawSkeletons(canvas, frame, mPaint, config);
            }

            if (StickmanApp.getSettings().mShowCamera && !frame.mCameraMove.isZero()) {
                mScene.getIndexOf(frame);
                drawCameraRectangle(frame, canvas, false);
            }

            // Handlers belong to the active unit's root master and are drawn only when no point is
            // captured, so they disappear during a drag. They are drawn with mMatrix rather than
            // the context matrix.
            if (mUseHandlers) {
                Optional<Unit> activeUnit = getActiveUnit();
                Unit active = activeUnit.isPresent()? activeUnit.get().getRootMaster() : null;
                if (active != null && active.hasHandlers() && mCaptured == null) {
                    Drawers.ofHandler().draw(active.getScaleHandler(), canvas, mMatrix);
                    Drawers.ofHandler().draw(active.getMoveHandler(),  canvas, mMatrix);
                    Drawers.ofHandler().draw(active.getRotateHandler(), canvas, mMatrix);
                }
            }
        }
    }


    /**
     * Inverts the camera move and maps the scene rectangle through it. The five points close the
     * loop. drawLines from offset 0 draws segments p0-p1 and p2-p3, and from offset 2 draws p1-p2
     * and p3-p4, which together give all four edges.
     */
    private void drawCameraRectangle(Frame f, Canvas canvas, boolean gray) {
        Matrix matrix = MatrixUtils.matrix();
        PictureMove camera = f.mCameraMove;
        camera.setMoveToMatrix(matrix);
        matrix.invert(matrix);

        float[] frame = new float[] {
                0, 0,
                mScene.mSize.w, 0,
                mScene.mSize.w, mScene.mSize.h,
                0, mScene.mSize.h,
                0, 0
        };

        matrix.mapPoints(frame);
        mPaint.setStrokeWidth(8 / MatrixUtils.getMatrixMultiplier(mMatrix));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor(gray? "#555555" : "#1c5ea3"));
        canvas.drawLines(frame, 0, 8, mPaint);
        canvas.drawLines(frame, 2, 8, mPaint);
    }


    private void drawBoundingBox(Canvas canvas, Frame frame) {
        mPaint.setColor(Color.DKGRAY);
        if (mActiveUnit != null) {
            Drawers.of(mActiveUnit).drawBoundingBox(mActiveUnit, canvas, mPaint);
        }
    }


    /**
     * Maps the point through the matrix and writes the result back into the same point.
     */
    private void translatePoint(Matrix matrix, UPoint point) {
        float[] coords = {point.x, point.y};
        matrix.mapPoints(coords);
        point.x = coords[0];
        point.y = coords[1];
    }


    /**
     * A second pointer going down starts a gesture: rotation of the active unit, with an undo
     * snapshot, or a view shift when no unit is active. A pointer going up ends it, and other
     * events continue it. The scale detector then receives every event, for pinch scaling.
     */
    private void processMultitouch(MotionEvent event) {
        if (!mAllowSceneMovements) return;
        try {
            // getX(1) and getY(1) throw IllegalArgumentException when the pointer index is out of
            // range; the catch below absorbs this.
            float touch1_x = event.getX(0);
            float touch1_y = event.getY(0);

            float touch2_x = event.getX(1);
            float touch2_y = event.getY(1);

            mTouchPoint1.x = touch1_x;
            mTouchPoint1.y = touch1_y;
            mTouchPoint2.x = touch2_x;
            mTouchPoint2.y = touch2_y;

            translatePoint(mInvertMatrix, mTouchPoint1);
            translatePoint(mInvertMatrix, mTouchPoint2);

            int action = event.getAction() & MotionEvent.ACTION_MASK;
            boolean multitouch = action == MotionEvent.ACTION_POINTER_UP;
            boolean multitouch_start = action == MotionEvent.ACTION_POINTER_DOWN;

            if (multitouch_start) {
                if (mCaptured != null) {
                    Unit src = mCaptured.getHostUnit();
                    // The captured host's bounding box is refreshed before the gesture starts.
                    src.updateBoundingBox();
                }
                mScaleGestureDetector.mUnitToZoom = null;
                mScaleGestureDetector.mUnitToZoom = mActiveUnit;
                if (mScaleGestureDetector.mUnitToZoom != null) {
                    double angle = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                    mScaleGestureDetector.onStartRotate((float)Math.toDegrees(angle));
                    mScene.getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
                }
                else {
                    mScaleGestureDetector.onStartShift(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                }
                mMultitouchAction = true;
            }
            else {
                if (multitouch) {
                    if (mActiveUnit != null) {
                        mActiveUnit.onFinishMove();
                    }
                    mScaleGestureDetector.mUnitToZoom = null;
                    mMultitouchAction = false;
                }
                else {
                    if (mScaleGestureDetector.mUnitToZoom != null) {
                        double angle = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                        mScaleGestureDetector.onRotate((float)Math.toDegrees(angle));
                    }
                    else {
                        mScaleGestureDetector.onShift(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                    }
                }
            }
            mScaleGestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }


    /**
     * Two pointers go to multitouch handling, and three or more are ignored. Single-pointer
     * coordinates are converted to scene space before dispatch.
     */
    private void onTouch(@Nonnull MotionEvent event) {
        if (event.getPointerCount() == 2) {
            processMultitouch(event);
            return;
        }
        else if (event.getPointerCount() > 2) {
            return;
        }
        boolean refresh = false;

        float[] coords = new float[] {event.getX(), event.getY()};
        inverseTransform(coords);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                refresh = true;
                mStopMoving = false;
                handleCommonTouchDown(coords);
                break;
            case MotionEvent.ACTION_UP:
                refresh = true;
                mStopMoving = false;
                // The capture is released before onUpAction and before a handler's controlled unit
                // is reselected.
                clearCaptured();
                onUpAction();
                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;
                if (mActiveUnit != null) {
                    // Releasing a handler moves the selection to the unit it controls;
                    // onFinishMove and the tutorial event then apply to that unit.
                    if (mActiveUnit.isHandler()) {
                        selectUnit(Optional.of(mActiveUnit.getControlled()));
                    }
                    mActiveUnit.onFinishMove();
                    EventBus.getDefault().post(new MainTutorial.BoneMovedEvent());
                }
                mPointer.set(coords[0], coords[1]);

                mShowMarker = false;
                AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return;
                }
                mPointer.x = coords[0];
                mPointer.y = coords[1];
                // A captured point is moved to the finger minus mTouchOffset. Otherwise the view
                // pans by the distance from the anchor recorded on ACTION_DOWN, which is not
                // updated here.
                if (mCaptured != null) {
                    move(coords[0] - mTouchOffset[0], coords[1] - mTouchOffset[1]);
                }
                else {
                    if (mLastX != -1 || mLastY != -1) {
                        if (mAllowSceneMovements) {
                            shift(coords[0] - mLastX, coords[1] - mLastY);
                        }
                    }
                    refresh = true;
                }
                mShowMarker = true;
                break;
            default:
                refresh = true;
                break;
        }

        if (refresh) {
            invalidate();
        }
    }


    /**
     * Sets both fields so that getActiveUnit can still resolve slaves after clearCaptured.
     */
    private void capturePoint(@Nonnull UPoint point) {
        mCaptured       = point;
        mLastCaptured   = point;
    }


    private void clearCaptured() {
        mCaptured = null;
    }


    /**
     * Returns false in preview mode or for a null event, so those events go elsewhere. Any
     * Throwable from handling is printed and the event still counts as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsPreview || event == null) {
            return false;
        }
        try {
            onTouch(event);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Removes handlers from all units of the current frame, so only the newly selected unit's
     * handlers remain afterwards.
     */
    private void removeAllHandlers() {
        for (Unit unit : frame().getUnits()) {
            unit.removeHandlers();
        }
    }


    /**
     * Checks in order: a nearby point in the active unit's structure (or, with a lock, the locked
     * unit's structure); then a handler of the active root master under the finger; then, only
     * without a lock, any nearby point. If none match, the selection is cleared and panning
     * starts.
     */
    private void handleCommonTouchDown(float[] coords) {
        UPoint pointer = new UPoint(coords[0], coords[1]);
        UPoint nearest = frame().findNearestPoint(coords[0], coords[1]);
        // A frame outside the selected range, or one with no points, always pans instead of
        // capturing.
        if (isFrameUnselected() || nearest == null) {
            clearCaptured();
            mLastX = coords[0];
            mLastY = coords[1];
            selectUnit(Optional.absent());
            return;
        }
        boolean hasLock = mScene.lockedUnit().has();
        List<Unit> connectedSet = new LinkedList<>();
        if (mActiveUnit != null && mActiveUnit.doesBelongToStructure(nearest)) {
            connectedSet.addAll(mActiveUnit.getAllConnected());
        }
        else {
            if (hasLock) {
                // The lock only gives a name, so the locked unit is looked up by that exact name
                // in the current frame.
                Optional<Unit> locked = frame().findUnitByExactName(mScene.lockedUnit().getName().get());
                if (locked.isPresent() && locked.get().doesBelongToStructure(nearest)) {
                    connectedSet.addAll(locked.get().getAllConnected());
                }
            }
        }
        if (!connectedSet.isEmpty() && MathUtils.getLength(coords[0], coords[1], nearest.x, nearest.y) < CAPTURE_RAD) { // capture point
            mLastX = -1;
            mLastY = -1;
            // Example: a touch at (105, 98) with the nearest point at (100, 100) gives an offset
            // of (5, -2). When the finger then reaches (125, 98), the point moves to (120, 100).
            mTouchOffset[0] = coords[0] - nearest.x;
            mTouchOffset[1] = coords[1] - nearest.y;
            capturePoint(nearest);
            selectUnit(Optional.of(mCaptured.getHostUnit()));
            onStartMove();
            return;
        }

        Unit activeRootMaster = mActiveUnit == null? null : mActiveUnit.getRootMaster();
        if (mUseHandlers) {
            if (activeRootMaster != null && activeRootMaster.hasHandlers()) {
                for (AbstractHandler handler : new AbstractHandler[] {activeRootMaster.getMoveHandler(), activeRootMaster.getRotateHandler(), activeRootMaster.getScaleHandler()}) {
                    if (handler.isPointInside(pointer)) {
                        // A handler is captured through its base point, and the handler itself
                        // becomes the active unit, so move takes the handler branch.
                        capturePoint(handler.getBasePoint());
                        selectUnit(Optional.of(handler));
                        onStartMove();
                        mLastX = coords[0];
                        mLastY = coords[1];
                        return;
                    }
                }
            }
        }
        // The same capture as above, but here any structure qualifies, because no lock restricts
        // the choice.
        if (!hasLock && MathUtils.getLength(coords[0], coords[1], nearest.x, nearest.y) < CAPTURE_RAD) { // capture point
            mLastX = -1;
            mLastY = -1;
            mTouchOffset[0] = coords[0] - nearest.x;
            mTouchOffset[1] = coords[1] - nearest.y;
            capturePoint(nearest);
            selectUnit(Optional.of(mCaptured.getHostUnit()));
            onStartMove();
            return;
        }
        selectUnit(Optional.absent());
        // if nothing nearby - just shift canvas
        mLastX = coords[0];
        mLastY = coords[1];
        clearCaptured();
    }


    /**
     * The undo snapshot is committed before any change. mActiveUnit must be non-null, which holds
     * because every caller selects a present unit just before.
     */
    public void onStartMove() {
        mScene.getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
        mActiveUnit.ensureHandlers();
        mActiveUnit.onStartMove();
    }


    public void selectByName(@Nonnull String name) {
        // Takes the first unit in the frame whose name is equal; if none matches, the selection is
        // cleared.
        Optional<Unit> unit = FluentIterable.from(frame().getUnits()).firstMatch(u -> name.equals(u.getName()));
        selectUnit(unit);
    }


    /**
        Makes the given unit active (or clears the selection
        when absent) and notifies listeners
    */
    public void selectUnit(@Nonnull Optional<Unit> unit) {
        removeAllHandlers();
        mActiveUnit = unit.orNull();
        // Selecting a unit with nothing captured also forgets the last captured point, so
        // getActiveUnit stops resolving slaves.
        if (mCaptured == null) mLastCaptured = null;
        if (mActiveUnit != null) {
            mActiveUnit.select();

            if (mCaptured != null) {
                // Dragging a straying unit's base point, or a handler whose controlled unit is
                // straying, exposes the frame's master points and the unit's slave point, showing
                // where it can attach.
                boolean frontCapture = mActiveUnit.isStraying() && mCaptured.isBase();
                boolean backCapture  = mActiveUnit.isHandler() && mActiveUnit.getControlled().isStraying();
                // straying points
                if (frontCapture || backCapture) {
                    frame().exposeMPoints(true);
                    mActiveUnit.exposeSlavePoint(true);
                }
            }

            // An enslaved unit gets no handlers of its own; its root master receives them instead.
            if (mActiveUnit.isEnslaved()) {
                mActiveUnit.getRootMaster().ensureHandlers();
            }
            else {
                mActiveUnit.ensureHandlers();
            }

            EventBus.getDefault().post(new MainEditor.OnSelectUnitEvent(mActiveUnit.getName()));
        } else {
            clearCaptured();
            frame().unselectAll();
            EventBus.getDefault().post(new MainEditor.OnSelectUnitEvent(null));
        }
        invalidate();
    }


    private void move(float x, float y) {
        Preconditions.checkNotNull(mCaptured);
        Preconditions.checkNotNull(mActiveUnit);
        // For a handler, the unit is moved through its base point, and the captured point, which
        // is that base point, is updated here too. For a plain unit, the unit moves the captured
        // point itself.
        if (mActiveUnit.isHandler()) {
            mActiveUnit.move(mActiveUnit.getBasePoint(), x, y);
            mCaptured.x = x;
            mCaptured.y = y;
        }
        else {
            mActiveUnit.move(mCaptured, x, y);
        }

        mPointer.set(mCaptured.x, mCaptured.y);
        invalidate();
    }


    /**
     * Hides the exposed points. Then, if the active unit is straying, it looks for the master
     * point closest to the moving unit's base point and attaches there when allowed.
     */
    private void onUpAction() {
        if (mCaptured != null) {
            mCaptured.getHostUnit().onFinishMove();
        }
        frame().exposeMPoints(false);
        frame().exposeSPoint(false);

        if (mActiveUnit == null) return;
        if (!mActiveUnit.isStraying()) return;

        final List<Frame> frames = new LinkedList<>();

        Unit moving = mActiveUnit.isHandler()?
                      mActiveUnit.getControlled() : mActiveUnit;

        UPoint nearestM = frame().findCloseMasterPoint(moving.getBasePoint());
        if (moving.canAttachTo(nearestM)) {
            // The target is identified by host unit name and point id rather than by object,
            // because each frame holds its own unit instances.
            final String unitName = nearestM.getHostUnit().getName();
            final int pointId = nearestM.getId();

            // attach the same unit in every active frame where the target point exists
            mScene.applyOnActiveFrames(moving.getName(), frame -> {
                Optional<Unit> unit = frame.getOwnFrame().findUnitByExactName(unitName);
                if (unit.isPresent()) {
                    UPoint mPoint = unit.get().findPointById(pointId);
                    if (frame.canAttachTo(mPoint)) {
                        frame.doAttachTo(mPoint);
                        frames.add(frame.getOwnFrame());
                    }
                }
            });
        }

        // Attachment in at least one frame gives optional 30 ms haptic feedback, clears the lock
        // and rebuilds the selection from a root master.
        if (!frames.isEmpty()) {
            if (StickmanApp.getSettings().mVibrate) {
                StickmanApp.vibrate(30);
            }
            mScene.lockedUnit().clear();
            selectUnit(Optional.of((mActiveUnit.isHandler()? mActiveUnit : mActiveUnit.getControlled()).getRootMaster()));
        }
    }


    @SuppressLint("WrongCall")
    public void makeBitmapFromCurrentFrame(float ratio, Bitmap bitmap) {

        // Draws into the bitmap with the camera applied, zero offsets, the multiplier scaled by
        // ratio (for example 2 × 0.5 = 1) and preview mode on.
        boolean oldApplyCamera = mApplyCamera;
        mApplyCamera = true; // apply camera move for make thumbnail bitmap

        // The frame is drawn from the bitmap origin, with the multiplier scaled by ratio; the
        // camera flag, the offsets and the multiplier are restored after drawing.
        float oldXOffset = mConstantXOffset;
        float oldYOffset = mConstantYOffset;
        mConstantXOffset = 0;
        mConstantYOffset = 0;
        float oldDefMulti = mDefaultMultiplier;
        mDefaultMultiplier *= ratio;

        Canvas canvas = new Canvas(bitmap);
        setPreviewMode(true);
        canvas.drawColor(Color.BLACK);
        // onDraw is called directly on the bitmap canvas; @SuppressLint("WrongCall") silences the
        // lint warning about that direct call.
        onDraw(canvas);
        mApplyCamera = oldApplyCamera;
        mConstantXOffset = oldXOffset;
        mConstantYOffset = oldYOffset;
        setPreviewMode(false);
        mDefaultMultiplier = oldDefMulti;
    }


    public Bitmap makeBitmapFromCurrentFrame(float ratio) {
        // The bitmap has the scene's pixel size in RGB_565, a format with no alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(mScene.mSize.w, mScene.mSize.h, Bitmap.Config.RGB_565);
        makeBitmapFromCurrentFrame(ratio, bitmap);
        return bitmap;
    }


    /**
     * Drops the selection when the active unit belongs to a frame other than the current one, then
     * redraws.
     */
    public void update() {
        if (mActiveUnit != null && mActiveUnit.getOwnFrame() != frame()) {
            selectUnit(Optional.absent());
            clearCaptured();
        }
        invalidate();
    }


    public boolean hasActiveUnit() {
        return mActiveUnit != null;
    }


    /**
     * performs frame switch, resets
     * active unit and its selections, captured points if any
     * @param oldIndex index of frame to be left
     * @param newIndex index of frame to switch on
     */
    public void onFrameChanged(int oldIndex, int newIndex) {
        Frame frame = mScene.getFrameByIndex(oldIndex);
        // The old frame's selection is carried over by name, since the new frame holds different
        // instances of the same units.
        Optional<Unit> selected = frame.getSelected();
        Optional<Unit> unit = Optional.absent();
        if (!isFrameUnselected() && selected.isPresent()) {
            selected.get().removeHandlers();
            unit = frame().findUnitByExactName(selected.get().getName());
            // remove captured point if no such point name/Id in new frame
            // replace captured by new instance if such
            if (mCaptured != null) {
                // The captured point is resolved again in the new frame by host unit name and
                // point id.
                Optional<UPoint> cptr = frame().findPoint(mCaptured.getHostUnit().getName(), mCaptured.getId());
                if (cptr.isPresent()) {
                    capturePoint(cptr.get());
                }
                else {
                    clearCaptured();
                }
            }
        }
        else {
            // discard captured point if no units selected in new frame
            clearCaptured();
        }
        // Runs even when nothing was found, which clears the selection in the new frame.
        selectUnit(unit); // in new frame
        frame().exposeMPoints(false);
        frame().exposeSPoint (false);
        frame().onUnitsChanged();
        invalidate();
    }


    /**
     * With no unit to zoom, a pinch zooms the view around the focus point; otherwise it scales
     * that unit. The raw factor is square-rooted to soften it, so 1.21 becomes 1.1.
     */
    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        Matrix mStartScaleMatrix;
        float[] mCenter;
        Unit mUnitToZoom;


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float detectorFactor = (float) Math.sqrt(detector.getScaleFactor());

            if (mUnitToZoom == null) {
                // Zooming is allowed strictly inside (MIN_ZOOM, MAX_ZOOM); outside that range it
                // is allowed only in the direction that brings the zoom back toward it.
                boolean doScale = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
                doScale |= mScaleKoeff < MIN_ZOOM && detectorFactor > 1;
                doScale |= mScaleKoeff > MAX_ZOOM && detectorFactor < 1;
                if (doScale) {
                    if (mCenter == null) {
                        mCenter = new float[2];
                    }
                    mCenter[0] = detector.getFocusX();
                    mCenter[1] = detector.getFocusY();
                    // The focus point is mapped to scene coordinates, and scaling starts from the
                    // matrix saved at the beginning of the gesture.
                    mInvertMatrix.mapPoints(mCenter);
                    simpleScale(mScaleKoeff * detectorFactor, mCenter, mStartScaleMatrix);
                }
            }
            else {
                mUnitToZoom.scaleBy(detectorFactor, true);
                invalidate();
            }
            return true;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The unit chosen on the second pointer going down is copied from the detector, and
            // the current matrix is saved as the starting point.
            mUnitToZoom = ((ExtScaleGestureDetector) detector).mUnitToZoom;
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
            return true;
        }


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Blocks the leftover single-finger moves that follow a pinch; bounding boxes are
            // refreshed because units may have been scaled.
            mStopMoving = true;
            mCenter = null;
            mStartScaleMatrix = null;
            ((ExtScaleGestureDetector) detector).mUnitToZoom = null;
            mUnitToZoom = null;
            frame().updateBoundingBoxes();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(measureDimension(desiredWidth, widthMeasureSpec), measureDimension(desiredHeight, heightMeasureSpec));
    }


    /**
     * EXACTLY takes the spec size, AT_MOST takes the smaller of the desired and spec sizes, and
     * UNSPECIFIED takes the desired size. The desired size is the suggested minimum plus padding.
     */
    private int measureDimension(int desiredSize, int measureSpec) {
        int result = 0;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            result = Math.min(desiredSize, specSize);
        } else {
            result = desiredSize;
        }
        return result;
    }


    /**
     * Replaces the detector and its listener, discarding any gesture state and unit to zoom.
     */
    public void resetScaleGestureDetector() {
        mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    }


    /**
     * Scale gesture detector that also keeps the unit
     * to zoom and tracks two-finger rotation and shift
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        /**
         * Set on the second pointer going down and read by the listener in onScaleBegin; cleared
         * when the gesture ends.
         */
        Unit mUnitToZoom;


        ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                new IllegalStateException("motion event is null");
                return true;
            }
            return super.onTouchEvent(event);
        }


        float mStartX1;
        float mStartX2;
        float mStartY1;
        float mStartY2;

        float mCurrAngle = 0;


        void onStartRotate(float initial) {
            mCurrAngle = initial;
        }


        /**
         * Rotates by the change since the last angle, about the unit's centre. Example: a start
         * angle of 30° and a current one of 45° rotate by 15° and store 45°. mUnitToZoom must be
         * non-null.
         */
        void onRotate(float currAngle) {
            UPoint pivot = mUnitToZoom.getCenter();
            mUnitToZoom.mState.rotate(currAngle - mCurrAngle, pivot.x, pivot.y);
            mCurrAngle = currAngle;
            invalidate();
        }


        /**
         * The view shifts only when both fingers move in roughly the same direction: the dot
         * product of their displacement vectors must reach 200. Example: both fingers moving (10,
         * 10) give 200, which shifts the view by (15, 15), 1.5 times the first finger's movement.
         * A still finger gives 0. The start positions advance only after a shift, so small
         * movements add up until they pass the threshold.
         */
        public boolean onShift(float x1, float y1, float x2, float y2) {

            float[] vec1 = new float[] {x1 - mStartX1, y1 - mStartY1};
            float[] vec2 = new float[] {x2 - mStartX2, y2 - mStartY2};
            if (vec1[0] * vec2[0] + vec1[1] * vec2[1] >= 200) {
                shift(vec1[0] * 1.5f, vec1[1] * 1.5f);
            }
            else {
                return false;
            }

            mStartX1 = x1;
            mStartX2 = x2;
            mStartY1 = y1;
            mStartY2 = y2;
            return true;
        }


        /**
         * Records where both fingers start, so onShift can measure displacement from these
         * positions.
         */
        public void onStartShift(float x1, float y1, float x2, float y2) {
            mStartX1 = x1;
            mStartX2 = x2;
            mStartY1 = y1;
            mStartY2 = y2;
        }
    }


    /**
     * Requires a scene to be set.
     */
    public Frame frame() {
        return mScene.currentFrame();
    }


    /**
     * An empty selection range counts as selected, so this is true only when a non-empty range
     * excludes the current index.
     */
    private boolean isFrameUnselected() {
        return !mScene.selectedRange().isEmpty() && !mScene.selectedRange().contains(mScene.getCurrentIndex());
    }


    /**
     * Reads the current translation from the matrix (value indices 2 and 5), truncated to int. A
     * shift component is halved when it would push the scene further past a screen edge. Example:
     * screen width 720, scene width 640: with translate x at 100 (more than 80) and x = +10, the
     * view shifts by 5.
     */
    @Override
    protected float[] modShift(float x, float y) {
        float[] currTransform = new float[9];
        mMatrix.getValues(currTransform);
        int shiftedX = (int) currTransform[2];
        int shiftedY = (int) currTransform[5];

        float[] resultShift = new float[2];
        boolean clamp = false;

        // halve the shift once the scene is moved past the screen edges
        clamp = shiftedX > ScrProps.screenWidth - mScene.mSize.w * 1
                        && x > 0
                        || shiftedX < - mScene.mSize.w * 1
                        && x < 0;

        resultShift[0] = clamp? x / 2 : x;

        clamp = shiftedY > ScrProps.screenHeight - mScene.mSize.h * 1
                        && y > 0
                        || shiftedY < - mScene.mSize.h * 1
                        && y < 0;

        resultShift[1] = clamp ? y / 2 : y;

        return resultShift;
    }

}
