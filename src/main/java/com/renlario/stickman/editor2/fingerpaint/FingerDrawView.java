/*
 * Interactive finger-painting surface layered on PictureMoverView. Each touch gesture builds a
 * BezierCurve in mCurrentCurve, which onDraw previews live. On release the curve becomes a
 * PathCommand or EraseCommand, is drawn into mWorkingBitmap, shifted into coordinates relative to
 * calcEdgeLineStart, and appended to mCommandsQueue. update() rebuilds the working bitmap by
 * clearing it and replaying the onion bitmap plus every queued command with that same offset, so
 * each change to the queue or to a command must be followed by update() to appear. onDraw needs
 * mWorkingBitmap, which only clearWorkingBitmap creates, so a set*InitialBitmap, setPicture,
 * setHistory or update call has to run before the first frame.
 */
package com.renlario.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renlario.stickman.editor2.events.NewColorEvent;
import com.renlario.stickman.editor2.fingerpaint.commands.BitmapCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.renlario.stickman.editor2.fingerpaint.commands.EraseCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.ICommand;
import com.renlario.stickman.editor2.fingerpaint.commands.PathCommand;
import com.renlario.stickman.editor2.skeleton.EditView;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.tools.points.BezierControl;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.renlario.stickman.editor2.widget2.Movement;
import com.renlario.stickman.editor2.widget2.PictureMoverView;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class FingerDrawView extends PictureMoverView {

    /**
     * Size factor applied to the edge initial bitmap and to its padding in setEdgeInitialBitmap.
     */
    public static float SCALE = 2f;

    /**
     * Minimum change in either axis, in pixels, before onTouchMove accepts a point; mX/mY only
     * advance on accepted moves, so several small steps add up until one of them reaches 3.
     */
    private static final float TOUCH_TOLERANCE = 3;

    public static int MAX_BRUSH_OFFSET = EnvUtils.isTablet() ? 180 : 120;

    /**
     * Colour of the dim overlay; onDraw switches mDimPaint to white for the demo box and sets it
     * back to this value afterwards.
     */
    private static final int DIM = Color.parseColor("#ff444444");

    /**
     * Decides how a gesture shapes the curve, how the preview is painted and which command type
     * onTouchUp creates.
     */
    FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;

    /**
     * Up to four rectangles around the working area, drawn over everything unless mFullScreen is
     * set.
     */
    private Path mDimArea = new Path();

    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * Shared brush paint; onDraw resets its colour and alpha from the mode every frame, and
     * onTouchUp copies its width and colour into the finished curve, so ERASE strokes take
     * mBgColor.
     */
    Paint mPaint = new Paint();
    private Paint mDimPaint = new Paint();
    private Paint mEdgePaint = new Paint();
    private Paint mTextPaint = new Paint();
    /**
     * Copy of mPaint that carries the brush opacity when a translucent fill is composited through
     * saveLayer.
     */
    private Paint mLayerAlphaPaint = new Paint();
    private Bitmap mWorkingBitmap;
    /**
     * Static scratch rectangle, so it is shared by every instance and reused by preview bounds and
     * demo text layout.
     */
    private static RectF mOpsRectF = new RectF();
    private boolean mFullScreen = false;

    private int mAreaWidth;
    private int mAreaHeight;

    private GestureDetector mGestureDetector;

    int mBgColor = Color.WHITE;
    int mBrushColor = Color.RED;
    float mBrushWidth = 30;
    int mBrushOpacity = 255;
    /**
     * Subtracted from y in onTouchDown and onTouchMove so the stroke appears above the finger;
     * onTouchUp receives the unshifted y.
     */
    int mBrushOffset = 0;

    public CommandsQueue mCommandsQueue = new CommandsQueue();

    private float mStartX, mStartY;
    /**
     * Float.MIN_VALUE in both means no active touch; onDraw then hides the crosshair.
     */
    private float mX = Float.MIN_VALUE, mY = Float.MIN_VALUE;

    private Path mBrushDemo = new Path();
    /**
     * Rectangle 50 px larger than the demo curve on each side, painted white behind it.
     */
    private Path mBrushDemoDim = new Path();

    public boolean mDrawDemoLine = false;

    boolean mBackground = false;

    /**
     * Length of the horizontal edge line; calcEdgeLineStart shifts left by half of it, and 0 hides
     * the line.
     */
    float mEdgeLength = 300;

    /**
     * Caption centred horizontally over the demo curve.
     */
    public String mDemoText = "";

    public FingerDrawView(Context context) {
        super(context);
        init();
    }

    public FingerDrawView(Context c, AttributeSet attrs) {
        super(c);
        init();
    }

    /**
     * Sets up the paints and checkers shader, and creates mWorkingBitmapCanvas before
     * setupWorkingAreas so later clearWorkingBitmap calls can bind to it. The transform listener
     * forwards only incremental move, rotate and scale differences to the whole queue; totals,
     * start and finish are ignored. The gesture detector serves double taps.
     */
    @Override
    public void init() {
        super.init();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        mDimPaint.setColor(DIM);
        mDimPaint.setStyle(Paint.Style.FILL);

        Bitmap checkers = BitmapFactory.decodeResource(getResources(), R.drawable.checkers);
        mCheckersShader = new BitmapShader(checkers, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        mTextPaint.setTextSize(EnvUtils.isTablet() ? 50 : 30);
        mTextPaint.setColor(getContext().getResources().getColor(R.color.medium_grey));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mEdgePaint.setAntiAlias(true);

        mWorkingBitmapCanvas = new Canvas();

        setupWorkingAreas();

        setOnTransformListener(new OnTransformListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onScaleDif(float dif) {
                scaleEverything(dif);
            }

            @Override
            public void onRotateDif(float dif) {
                rotateEverything(dif);
            }

            @Override
            public void onScale(float total) {

            }

            @Override
            public void onRotate(float total) {

            }

            @Override
            public void onMoveDif(float[] dif) {
                moveEverything(dif[0], dif[1]);
            }

            @Override
            public void onFinish(Movement m) {

            }
        });

        mGestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Walks the queue from newest to oldest so the topmost hit wins; x and y must already be in
     * command coordinates. Erase commands and non-path commands are skipped, and null is returned
     * when no curve contains the point.
     */
    private ICommand findCommandAtPoint(float x, float y) {
        Iterator<ICommand> itr = mCommandsQueue.mList.descendingIterator();
        while (itr.hasNext()) {
            ICommand cmd = itr.next();
            if (!(cmd instanceof EraseCommand) && cmd instanceof PathCommand) {
                PathCommand pcmd = (PathCommand) cmd;
                if (pcmd.mBezierCurve.containsExact(x, y)) {
                    return pcmd;
                }
            }
        }
        return null;
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // In FILL mode the tap is converted to command coordinates by subtracting the edge line
        // start. Only commands whose class is exactly PathCommand are recoloured: closed curves
        // get a new fill colour, open ones a new stroke colour, taken from mPaint as last set by
        // onDraw. Returning true in every mode makes onTouchEvent consume the second tap instead
        // of starting a stroke.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mMode == FingerPaint.DRAW_MODE.FILL) {
                PointF start = calcEdgeLineStart();
                ICommand command = findCommandAtPoint(e.getX() - start.x, e.getY() - start.y);

                if (command != null && command.getClass() == PathCommand.class) {
                    PathCommand pcmd = (PathCommand) command;
                    if (pcmd.mBezierCurve.isClosed()) {
                        pcmd.mBezierCurve.mFillColor = mPaint.getColor();
                    } else {
                        pcmd.mBezierCurve.mStrokeColor = mPaint.getColor();
                    }
                    update();
                }
            }
            return true;
        }
    };
    private Shader mCheckersShader;

    /**
     * Scales the source by SCALE and places it at the negated, scaled padding, e.g. a 100x50
     * bitmap with xPad 10 becomes 200x100 at x -20. It is queued like any other command and drawn
     * into the freshly cleared bitmap, but the view is not invalidated here.
     */
    public void setEdgeInitialBitmap(Bitmap src, float xPad, float yPad) {
        clearWorkingBitmap();

        Bitmap bm = Bitmap.createScaledBitmap(src,
                (int) (src.getWidth() * SCALE),
                (int) (src.getHeight() * SCALE),
                true);
        BitmapCommand bc = new BitmapCommand(bm, -xPad * SCALE, -yPad * SCALE);
        bc.mName = "edge_initial";
        mCommandsQueue.add(bc);

        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Positions the bitmap so that, once the edge line offset is added back during replay, its
     * corner lands at (mBmX, mBmY). A null source only clears and redraws.
     */
    public void setFullInitialBitmap(Bitmap src) {
        clearWorkingBitmap();
        BitmapCommand bc;
        if (src != null) {
            bc = new BitmapCommand(src, -calcEdgeLineStart().x + mBmX, -calcEdgeLineStart().y + mBmY);
            mCommandsQueue.add(bc);
        }
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Stores a pale-filtered onion bitmap outside the queue, so undo, erase and saved commands
     * leave it alone; it is drawn with no offset, so x and y are screen positions relative to the
     * working area. A null source keeps any earlier onion command.
     */
    public void setFullInitialBitmap(Bitmap src, float x, float y) {
        clearWorkingBitmap();
        BitmapCommand bc;
        if (src != null) {
            bc = new BitmapCommand(src, mBmX + x, mBmY + y, GraphicUtils.sPaleFilter);
            mOnionCommand = bc;
        }
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Allocates a screen-sized ARGB bitmap once; later calls erase it to transparent and reuse it,
     * then rebind the canvas.
     */
    void clearWorkingBitmap() {
        if (mWorkingBitmap == null) {
            mWorkingBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
        } else {
            mWorkingBitmap.eraseColor(Color.TRANSPARENT);
        }
        mWorkingBitmapCanvas.setBitmap(mWorkingBitmap);
    }

    /**
     * With mBackground the margin trg is 0, so the area covers the whole screen and the dim
     * rectangles are empty; otherwise the area is also the full screen and mBmY works out to 0.
     * The brush demo is a cubic from (0,0) to (3w,0) moved to screen centre: on a 1080x1920 phone,
     * w is 75, so it starts at x 427.5, y 960.
     */
    public void setupWorkingAreas() {
        mDimArea.reset();
        if (mBackground) {
            float screenAspect = (float) ScrProps.screenWidth / ScrProps.screenHeight;
            float trg = 0f;

            float topBottomMargin = trg / screenAspect;

            mAreaWidth = (int) (ScrProps.screenWidth - trg * 2);
            mAreaHeight = (int) (ScrProps.screenHeight - topBottomMargin * 2);

            mDimArea.addRect(0, 0, ScrProps.screenWidth, topBottomMargin, Path.Direction.CCW);

            mDimArea.addRect(0, 0, trg, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(0, mAreaHeight + topBottomMargin, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(mAreaWidth + trg, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);

            mBmX = (int) trg;
            mBmY = (int) topBottomMargin;
        } else {
            mAreaWidth = ScrProps.screenWidth;
            mAreaHeight = ScrProps.screenHeight;

            mBmX = 0;
            mBmY = (ScrProps.screenHeight - mAreaHeight) / 2;

            mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
            mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(0, mBmY + mAreaHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(mBmX + mAreaWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
        }

        mBrushDemo.reset();

        float w = EnvUtils.isTablet() ? 150 : 75;
        mBrushDemo.cubicTo(w, -w, 2 * w, w, 3 * w, 0);

        Matrix trans = new Matrix();
        trans.setTranslate(ScrProps.screenWidth / 2 - 3 * w / 2, ScrProps.screenHeight / 2);
        mBrushDemo.transform(trans);

        RectF rect = new RectF();
        mBrushDemo.computeBounds(rect, false);
        rect.left -= 50;
        rect.top -= 50;
        rect.right += 50;
        rect.bottom += 50;

        mBrushDemoDim.reset();
        mBrushDemoDim.addRect(rect, Path.Direction.CCW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        setupWorkingAreas();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) return;
        canvas.drawColor(mBackground ? mBgColor : Color.parseColor("#e0e0e0"));

        canvas.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);

        Path newOps = null;

        // Erasing previews in the background colour at full opacity; every other mode uses the
        // brush colour and opacity.
        if (mMode == FingerPaint.DRAW_MODE.ERASE) {
            mPaint.setColor(mBgColor);
            mPaint.setAlpha(0xFF);
        } else {
            mPaint.setColor(mBrushColor);
            mPaint.setAlpha(mBrushOpacity);
        }

        // Only a gesture in progress has a curve; MOVE and CPICKER never create one, so the switch
        // needs no case for them.
        if (mCurrentCurve != null) {
            mCurrentCurve.updatePath(false);
            newOps = mCurrentCurve.getPath();

            switch (mMode) {
                case CIRCLE:
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(newOps, mPaint);
                    break;
                case BRUSH:
                case LINE:
                case ERASE:
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(newOps, mPaint);
                    break;
                case SQUARE:
                case FILL:
                    // Opaque shapes are painted directly; SQUARE adds the stroke on top of the
                    // fill.
                    if (mBrushOpacity == 0xFF) {
                        mPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(newOps, mPaint);

                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(newOps, mPaint);
                        }
                    } else {
                        // set mPaint alpha to opaque to properly fill it within saved layer
                        mPaint.setAlpha(0xFF);

                        // The layer bounds grow by the stroke width so a SQUARE outline is not
                        // clipped; the shapes are drawn opaque inside the layer and the layer is
                        // blended once at mBrushOpacity, so overlapping fill and stroke do not
                        // darken each other.
                        newOps.computeBounds(mOpsRectF, false);
                        mOpsRectF.inset(-mPaint.getStrokeWidth(), -mPaint.getStrokeWidth());

                        mLayerAlphaPaint.set(mPaint);
                        mLayerAlphaPaint.setAlpha(mBrushOpacity);

                        canvas.saveLayer(mOpsRectF, mLayerAlphaPaint, Canvas.ALL_SAVE_FLAG);
                        mPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(newOps, mPaint);

                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(newOps, mPaint);
                        }

                        canvas.restore();

                        mPaint.setAlpha(mBrushOpacity);
                    }
                    break;
            }
        }

        if (!mFullScreen) {
            canvas.drawPath(mDimArea, mDimPaint);
        }

        // The edge line marks the command-coordinate origin and only shows when there is no
        // background and its length is nonzero.
        if (!mBackground && mEdgeLength != 0) {
            mEdgePaint.setColor(EditView.COLOR_NODE_COMMON);
            mEdgePaint.setAlpha(0xFF);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setStrokeWidth(10);
            PointF pt = calcEdgeLineStart();
            canvas.drawLine(pt.x, pt.y, pt.x + mEdgeLength, pt.y, mEdgePaint);
            mEdgePaint.setStyle(Paint.Style.FILL);
        }

        if (mDrawDemoLine) {
            mDimPaint.setColor(Color.WHITE);
            canvas.drawPath(mBrushDemoDim, mDimPaint);
            mDimPaint.setColor(DIM);

            // In ERASE mode the demo stroke is drawn with the checkers pattern; the shader is
            // cleared right after so the live brush stays flat.
            if (mMode == FingerPaint.DRAW_MODE.ERASE) {
                mPaint.setShader(mCheckersShader);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mBrushDemo, mPaint);
            mPaint.setShader(null);

            mBrushDemo.computeBounds(mOpsRectF, true);
            canvas.drawText(mDemoText,
                    mOpsRectF.left + (mOpsRectF.width() - mTextPaint.measureText(mDemoText)) / 2,
                    mOpsRectF.top + 10,
                    mTextPaint);
        }

        // The crosshair fades as the stroke grows, alpha being 255 minus twice the path length: a
        // 50 px path gives 155, and 127.5 px or more gives 0. Stroke style is set again because
        // the edge line code leaves mEdgePaint on FILL.
        if (mX != Float.MIN_VALUE && mY != Float.MIN_VALUE && newOps != null) {
            mPathMeasure.setPath(newOps, false);
            int alpha = (int) (255 - 2 * mPathMeasure.getLength());
            if (alpha < 0) alpha = 0;

            mEdgePaint.setStrokeWidth(3);
            mEdgePaint.setAlpha(alpha);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(mX - 10, mY, mX + 10, mY, mEdgePaint);
            canvas.drawLine(mX, mY - 10, mX, mY + 10, mEdgePaint);
        }
    }

    /**
     * Origin of the coordinate space that queued commands are stored in. For a 1080x1920 area at
     * (0,0) with mEdgeLength 300, it is (390, 960); the halving of the area size uses integer
     * division.
     */
    public PointF calcEdgeLineStart() {
        float x = mBmX + mAreaWidth / 2 - mEdgeLength / 2;
        float y = mBmY + mAreaHeight / 2;
        return new PointF(x, y);
    }

    /**
     * Records the shifted touch as both the start point and the last accepted point, and starts a
     * new curve for every mode except MOVE and CPICKER.
     */
    private void onTouchDown(float x, float y) {
        y -= mBrushOffset;
        mX = x;
        mY = y;
        mStartX = mX;
        mStartY = mY;

        if (mMode != FingerPaint.DRAW_MODE.MOVE && mMode != FingerPaint.DRAW_MODE.CPICKER) {
            mCurrentCurve = new BezierCurve();
        } else {
            mCurrentCurve = null;
        }
    }

    /**
     * dx and dy are measured from the last accepted point, not the previous event. SQUARE, LINE
     * and CIRCLE rebuild the whole curve from the start point on each accepted move, while BRUSH,
     * ERASE and FILL append one point.
     */
    private void onTouchMove(float x, float y) {
        y -= mBrushOffset;
        float dx = x - mX;
        float dy = y - mY;

        if (mCurrentCurve == null) return;

        if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE) {
            switch (mMode) {
                case SQUARE:
                    mCurrentCurve.clear();
                    mCurrentCurve.addPoints(new BezierPoint(mStartX, mStartY));
                    mCurrentCurve.addPoints(new BezierPoint(x, mStartY));
                    mCurrentCurve.addPoints(new BezierPoint(x, y));
                    mCurrentCurve.addPoints(new BezierPoint(mStartX, y));
                    mCurrentCurve.setClosed(true);
                    break;
                case BRUSH:
                case ERASE:
                case FILL:
                    mCurrentCurve.addPoints(new BezierPoint(x, y));
                    break;
                case LINE:
                    mCurrentCurve.clear();
                    mCurrentCurve.addPoints(new BezierPoint(mStartX, mStartY));
                    mCurrentCurve.addPoints(new BezierPoint(x, y));
                    break;
                case CIRCLE:
                    mCurrentCurve.clear();
                    // Radius is the horizontal distance only, and the circle is centred on the
                    // touch-down point. 0.5522847 is the usual cubic Bezier quarter-circle
                    // constant: for r 100, each control handle sits about 55.2 px from its point,
                    // along the tangent.
                    float r = Math.abs(mStartX - x);
                    float kCircle = 0.5522847f;
                    float kRad = kCircle * r;
                    BezierPoint p0 = new BezierPoint(r + mStartX, mStartY);
                    p0.mControl1 = new BezierControl(p0, p0.x, p0.y + kRad);
                    p0.mControl2 = new BezierControl(p0, p0.x, p0.y - kRad);
                    BezierPoint p1 = new BezierPoint(mStartX, mStartY - r);
                    p1.mControl1 = new BezierControl(p1, p1.x + kRad, p1.y);
                    p1.mControl2 = new BezierControl(p1, p1.x - kRad, p1.y);
                    BezierPoint p2 = new BezierPoint(mStartX - r, mStartY);
                    p2.mControl1 = new BezierControl(p2, p2.x, p2.y - kRad);
                    p2.mControl2 = new BezierControl(p2, p2.x, p2.y + kRad);
                    BezierPoint p3 = new BezierPoint(mStartX, r + mStartY);
                    p3.mControl1 = new BezierControl(p3, p3.x - kRad, p3.y);
                    p3.mControl2 = new BezierControl(p3, p3.x + kRad, p3.y);
                    mCurrentCurve.addPoints(p0);
                    mCurrentCurve.addPoints(p1);
                    mCurrentCurve.addPoints(p2);
                    mCurrentCurve.addPoints(p3);
                    mCurrentCurve.setClosed(true);
                    break;
                case MOVE:
                    moveEverything(dx, dy);
                    break;
            }
            mX = x;
            mY = y;
        }
    }

    private void onTouchUp(float x, float y) {
        // A curve is kept only if it is not trivial and the release point lies more than 0.1 px
        // from the start, so a stroke that ends exactly where it began is dropped.
        if (mCurrentCurve != null && !mCurrentCurve.isTrivial() && MathUtils.getLength(mStartX, mStartY, x, y) > 0.1) {
            if (mMode == FingerPaint.DRAW_MODE.BRUSH) {
                mCurrentCurve.smooth();
            }
            mCurrentCurve.getLastPoint().mProp = BezierPoint.PROP.END;

            // SQUARE, FILL and CIRCLE close the curve. SQUARE both strokes and fills, CIRCLE and
            // FILL only fill, and BRUSH, LINE and ERASE only stroke; an unused part is given width
            // or colour 0.
            boolean closed = mMode == FingerPaint.DRAW_MODE.SQUARE ||
                    mMode == FingerPaint.DRAW_MODE.FILL ||
                    mMode == FingerPaint.DRAW_MODE.CIRCLE;

            mCurrentCurve.setClosed(closed);

            boolean drawStroke = mMode == FingerPaint.DRAW_MODE.BRUSH ||
                    mMode == FingerPaint.DRAW_MODE.LINE ||
                    mMode == FingerPaint.DRAW_MODE.SQUARE ||
                    mMode == FingerPaint.DRAW_MODE.ERASE;

            boolean drawFill = mMode == FingerPaint.DRAW_MODE.CIRCLE ||
                    mMode == FingerPaint.DRAW_MODE.FILL ||
                    mMode == FingerPaint.DRAW_MODE.SQUARE;

            mCurrentCurve.mStrokeWidth = drawStroke ? mPaint.getStrokeWidth() : 0;
            mCurrentCurve.mStrokeColor = drawStroke ? mPaint.getColor() : 0;
            mCurrentCurve.mFillColor = drawFill ? mPaint.getColor() : 0;

            ICommand c;
            if (mMode == FingerPaint.DRAW_MODE.ERASE) {
                c = new EraseCommand(mCurrentCurve);
            } else {
                c = new PathCommand(mCurrentCurve, mMode);
            }
            // Drawn into the working bitmap while its points are still in screen coordinates, then
            // shifted by the negated edge line start so that replays with the offset put it back
            // in the same place.
            c.draw(mWorkingBitmapCanvas, null);

            float[] offset = {calcEdgeLineStart().x, calcEdgeLineStart().y};
            c.offset(-offset[0], -offset[1]);
            mCommandsQueue.add(c);
        } else if (mMode == FingerPaint.DRAW_MODE.CPICKER) {
            int pix = mWorkingBitmap.getPixel((int) x, (int) y);
            if (pix != Color.TRANSPARENT) {
                EventBus.getDefault().post(new NewColorEvent(pix));
            }
        }

        // Cleared on every release, so the preview and crosshair disappear.
        mCurrentCurve = null;
        mX = Float.MIN_VALUE;
        mY = Float.MIN_VALUE;
    }

    private void moveEverything(float dx, float dy) {
        mCommandsQueue.moveCommands(dx, dy);
        update();
    }

    private void rotateEverything(float angle) {
        // Rotation and scaling pivot on the command-space origin, which appears on screen at
        // calcEdgeLineStart.
        float[] center = {0, 0};
        mCommandsQueue.rotateCommands(angle, center);
        update();
    }

    private void scaleEverything(float diff) {
        float[] center = {0, 0};
        mCommandsQueue.scaleCommands(diff, center);

        update();
    }

    void updateBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    /**
     * Returns false if the queue had nothing to undo; otherwise redraws and reports whether any
     * commands remain.
     */
    public boolean undo() {
        if (!mCommandsQueue.undo()) return false;
        update();
        return mCommandsQueue.size() != 0;
    }

    @Override
    public void commit() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = mGestureDetector.onTouchEvent(event);
        if (res) return true;

        if (mMode == FingerPaint.DRAW_MODE.MOVE) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Top-left corner of the working area on screen; also the crop origin for getBitmapResult.
     */
    int mBmX;
    int mBmY;

    /**
     * Returns null when there is no background and nothing has been drawn; otherwise crops the
     * working area out of a full-screen render. fullScreenResult runs first so mBmX and mBmY are
     * already clamped to at least 0 when the crop uses them.
     */
    public Bitmap getBitmapResult() {
        boolean noSave = mCommandsQueue == null || mCommandsQueue.size() == 0;

        if (!mBackground && noSave) return null;

        Bitmap fs = fullScreenResult(Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(fs, mBmX, mBmY, mAreaWidth, mAreaHeight);
    }

    /**
     * Same size as the working bitmap; without a background the parts not painted stay
     * transparent.
     */
    private Bitmap fullScreenResult(Bitmap.Config config) {
        Bitmap fs = Bitmap.createBitmap(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight(), config);

        mBmX = mBmX > 0 ? mBmX : 0;
        mBmY = mBmY > 0 ? mBmY : 0;

        Canvas zml = new Canvas(fs);
        if (mBackground) zml.drawColor(mBgColor);

        zml.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);
        return fs;
    }

    /**
     * The full bitmap is taken before update(), and the thumbnail after it, so the thumbnail
     * reflects the queue and onion replayed fresh. Scaling uses the shorter bitmap side, giving a
     * factor of THUMB_SIZE[0] divided by 1080 for a 1080x1920 bitmap.
     */
    public SaveTools.Bg getBgResult(boolean thumbnail, boolean commands) {
        SaveTools.Bg bg = new SaveTools.Bg();

        if (thumbnail) {
            bg.mBitmap = getBitmapResult();
        }

        update();

        float scale = (float) SaveTools.Bg.THUMB_SIZE[0] / Math.min(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight());
        Matrix scaling = new Matrix();
        scaling.setScale(scale, scale);

        bg.mThumb = Bitmap.createBitmap(SaveTools.Bg.THUMB_SIZE[0], SaveTools.Bg.THUMB_SIZE[1], Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bg.mThumb);
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        bg.mThumb.eraseColor(mBgColor);
        c.drawBitmap(mWorkingBitmap, scaling, null);

        if (commands) {
            // The clone is shifted back to screen coordinates, and a full-size rectangle filled
            // with the background colour is put at index 0 so it is painted beneath every other
            // command.
            bg.mCommands = mCommandsQueue.clone();
            bg.mCommands.moveCommands(calcEdgeLineStart().x, calcEdgeLineStart().y);

            // filling background with color
            BezierCurve curve = new BezierCurve();
            int w = mWorkingBitmap.getWidth();
            int h = mWorkingBitmap.getHeight();
            curve.addPoints(new BezierPoint(0, 0));
            curve.addPoints(new BezierPoint(w, 0));
            curve.addPoints(new BezierPoint(w, h));
            curve.addPoints(new BezierPoint(0, h));
            curve.setClosed(true);
            curve.mFillColor = mBgColor;
            curve.mStrokeColor = mBgColor;

            PathCommand pcmd = new PathCommand(curve, FingerPaint.DRAW_MODE.FILL);
            bg.mCommands.mList.add(0, pcmd);
        }
        return bg;
    }

    /**
     * The onion bitmap is drawn first with no offset, then the queue from oldest to newest with
     * the edge line offset, so newer commands cover older ones.
     */
    private void drawCurrentCommands(Canvas canvas, boolean skipOnion) {
        if (!skipOnion && mOnionCommand != null) {
            mOnionCommand.draw(canvas, null);
        }

        float[] offset = {calcEdgeLineStart().x, calcEdgeLineStart().y};
        drawCommands(canvas, offset, mCommandsQueue);
    }

    public static void drawCommands(Canvas canvas, float[] offset, CommandsQueue queue) {
        for (ICommand i : queue.mList) {
            i.draw(canvas, offset);
        }
    }

    /**
     * x and y are stored as given, so the caller supplies command coordinates, relative to
     * calcEdgeLineStart.
     */
    public void addBitmapCommand(Bitmap bm, float x, float y) {
        BitmapCommand bc = new BitmapCommand(bm, x, y);
        mCommandsQueue.add(bc);
        update();
    }

    private Canvas mWorkingBitmapCanvas;
    private PathMeasure mPathMeasure = new PathMeasure();
    private BitmapCommand mOnionCommand;

    /**
     * Full redraw: clears, replays every command and invalidates the view.
     */
    public void update() {
        clearWorkingBitmap();
        drawCurrentCommands(mWorkingBitmapCanvas, false);
        invalidate();
    }

    public void eraseAllCommand() {
        mCommandsQueue.eraseCommands();
        update();
    }

    /**
     * Takes over the given queue object itself and shifts each command by the negated edge line
     * start, the reverse of the shift in getBgResult, so the input is expected in screen
     * coordinates.
     */
    public void setHistory(CommandsQueue resultStack) {
        mCommandsQueue = resultStack;

        float[] offset = {calcEdgeLineStart().x, calcEdgeLineStart().y};
        for (ICommand c : mCommandsQueue.mList) {
            c.offset(-offset[0], -offset[1]);
        }

        update();
    }

    /**
     * Returns the live queue; changes made through it are seen only after update().
     */
    public CommandsQueue getCommands() {
        return mCommandsQueue;
    }

    /**
     * Non-null only between touch down and touch up of a drawing gesture.
     */
    private BezierCurve mCurrentCurve;

    /**
     * Requires an active frame index other than -1 with a non-null frame, and throws
     * IllegalStateException otherwise. The view shares that frame's command queue, so an empty
     * queue seeded from the frame bitmap also changes the frame itself.
     */
    public void setPicture(BonePicture picture) {
        if (picture.mActiveState == -1 || picture.mFrames.get(picture.mActiveState) == null) {
            throw new IllegalStateException();
        }

        BonePicture.PictureFrame df = picture.mFrames.get(picture.mActiveState);
        mCommandsQueue = df.mCommands;
        if (mCommandsQueue.mList.isEmpty() && df.mBitmap != null) {
            setEdgeInitialBitmap(df.mBitmap, df.mXPad, df.mYPad);
        }
        update();
    }
}
