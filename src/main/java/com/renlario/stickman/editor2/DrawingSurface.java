/*
 * A pannable, zoomable drawing view. Single-finger touches go to the current tool in canvas
 * coordinates, and a down that the tool refuses pans the canvas instead. When multitouch is
 * enabled, a pinch zooms the view. onDraw applies the view matrix, or mAdditMat when it is set,
 * then draws the background, grid and border, the loaded image centred on the screen, the command
 * layer, the bone edge line and an optional overlay. crop reuses onDraw under a translation to
 * render the area under the face mask and cuts it out using the mask's alpha. mStopDrawing, raised
 * when a pinch ends, keeps the rest of that gesture away from the tool.
 */
package com.renlario.stickman.editor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.renlario.stickman.editor2.widget2.core.NavigableView;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Класс для отрисовки полотна, поддерживающий скроллинг и масштабирование.
 */
public class DrawingSurface extends NavigableView {
    /**
     * Fill painted under the grid when the background is drawn and the state's fill colour is
     * transparent.
     */
    public int mSystemBackground = Color.parseColor("#545454");

    /**
     *  Обработчик масштабирования полотна.
     */
    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        Matrix mStartScaleMatrix;
        float[] mCenter;

        @Override
        public boolean onScale(ScaleGestureDetector s) {
            // The square root damps each event's factor: a reported 1.21 zooms by 1.1.
            float scale = (float) Math.sqrt(s.getScaleFactor());

            // Scaling is applied while the koeff lies strictly between the limits. Outside them,
            // only a step back toward the range passes: below MIN_ZOOM only scale > 1, above
            // MAX_ZOOM only scale < 1.
            boolean inRange = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
            boolean underMinScale = mScaleKoeff < MIN_ZOOM && scale > 1;
            boolean overMaxScale = mScaleKoeff > MAX_ZOOM && scale < 1;
            if (inRange || underMinScale || overMaxScale) {
                // The focus is normally captured in onScaleBegin; the current focus is used only
                // if it was cleared.
                if (mCenter == null) {
                    mCenter = new float[] {s.getFocusX(), s.getFocusY()};
                }
                simpleScale(mScaleKoeff * scale, mCenter, mStartScaleMatrix);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mCommandManager.deleteTrivialCommands();
            // A copy, so later changes to mMatrix do not alter the saved start state.
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // After a pinch, the touch listener ignores moves and skips handleUp until the next UP
            // or CANCEL clears this flag.
            mStopDrawing = true;
            mCenter = null;
            mStartScaleMatrix = null;
        }
    }

    /**
     * Routes down, move and up to the current tool; a down the tool rejects turns the gesture into
     * panning.
     */
    private class DrawingSurfaceListener implements OnTouchListener {
        
        private boolean mShiftMode = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float[] data = new float[] {event.getX(), event.getY()};
            // Maps screen coordinates into canvas space through the inverted view matrix refreshed
            // in onDraw.
            inverseTransform(data);

            PointF point = new PointF(data[0], data[1]);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Anchor from which the panning deltas are measured.
                    mLastX = data[0]; mLastY = data[1];
                    // handleDown returning false means the tool did not take the touch, so the
                    // following moves shift the canvas.
                    mShiftMode = ToolsManager.getCurrentTool().handleDown(point) ? false : true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mStopDrawing) {
                        return true;
                    }

                    if (mShiftMode) {
                        if (mMovingCanvas) {
                            shift(data[0] - mLastX, data[1] - mLastY);
                        }
                    } else {
                        ToolsManager.getCurrentTool().handleMove(point);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL end the gesture the same way; the tool's handleUp is skipped
                    // when a pinch interrupted drawing.
                    mShiftMode = false;
                    if (!mStopDrawing) {
                        ToolsManager.getCurrentTool().handleUp(point);
                    }
                    // Cleared here so the next gesture draws normally.
                    mStopDrawing = false;

                    // Called at the end of every gesture, including interrupted ones.
                    if (mOnTouchListener != null) {
                        mOnTouchListener.onUp();
                    }
                    break;
            }

            invalidate();
            return true;
        }

    }

    private CommandsManager mCommandManager;
    private DrawingSurfaceListener mSimpleListener;
    private SceneScaleGestureListener mGestListener;

    /**
     * When non-null, onDraw uses this matrix instead of mMatrix and draws commands only; crop sets
     * it for one render.
     */
    public Matrix mAdditMat;
    public OnTouch mOnTouchListener;
    /**
     * One-shot flag: the next onDraw writes a PNG of the command layer to external storage, then
     * clears it.
     */
    public boolean mMakeScreenshot;

    public boolean mMovingCanvas = true; //Разрешить ли перемещать изображение
    public boolean mNoMultitouch = true; //Запретить ли мультитач
    public boolean mDrawBackground = true; //Рисовать ли фон

    /**
     * -Float.MIN_VALUE is the negative float closest to zero; both values are overwritten on each
     * down.
     */
    private float mLastX = -Float.MIN_VALUE, mLastY = -Float.MIN_VALUE;
    /**
     * Filled from mMatrix in onDraw; index 0 is the x scale.
     */
    private float[] mMatrixData = new float[9]; //Для сохранения значений матрицы преобразования полотна
    private Bitmap mBm;
    private boolean mStopDrawing; //Флаг на принудительную остановку рисования
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Numbers the screenshot files scr0.png, scr1.png and so on.
     */
    int mScreenShotCount = 0;

    private Path mClipPath;
    private Paint mFramePaint, mClearPaint, mEdgePaint;

    /**
     * Overlay drawn last, at the canvas origin, when set.
     */
    Bitmap pMask;
    private Bitmap mMask;
    private Paint mMaskPaint;
    private int mMaskOffsetX;
    private int mMaskOffsetY;
    private Bitmap mTop;
    private boolean mCropMode = true;


    public interface OnTouch {
        void onUp();
    }

    public DrawingSurface(Context context) {
        super(context);
        mCommandManager = CommandsManager.sInstance;
        MAX_ZOOM = 5;
        MIN_ZOOM = 0;
        mMakeScreenshot = false;
        init();
    }

    public DrawingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCommandManager = CommandsManager.sInstance;
        MAX_ZOOM = 5;
        MIN_ZOOM = 0;
        mMakeScreenshot = false;
        init();
    }

    /**
     * Paints and detectors must exist before any draw or touch, so they are all created here.
     */
    @Override
    protected void init() {
        super.init();

        mSimpleListener = new DrawingSurfaceListener();

        // paints
        mFramePaint = new Paint();
        mFramePaint.setColor(Color.GREEN);
        mFramePaint.setStyle(Paint.Style.STROKE);

        mClearPaint = new Paint();
        mClearPaint.setColor(Color.RED);
        // CLEAR mode erases whatever it covers, so the colour has no visible effect.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mEdgePaint = new Paint();
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setAntiAlias(true);
        mEdgePaint.setStrokeWidth(3);

        // listeners
        mGestListener = new SceneScaleGestureListener();
        mScaleDetector = new ScaleGestureDetector(getContext(), mGestListener);
        mGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float[] m = new float[] {e.getX(), e.getY()};
                inverseTransform(m);
                ToolsManager.getCurrentTool().onDoubleTap(new PointF(m[0], m[1]));
                return true;
            }
        });

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLACK);
        mMaskPaint.setAlpha(150);

        BitmapFactory.Options mask_opt = new BitmapFactory.Options();
        // ARGB_8888 keeps an alpha channel for extractAlpha in setMaskBitmap.
        mask_opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask, mask_opt);
        // setMaskBitmap reads ScrProps screen sizes, so they must be set before this view is
        // constructed.
        setMaskBitmap(mask);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return true;
        }
        // mNoMultitouch defaults to true, so pinch zoom is off until it is cleared.
        if (!mNoMultitouch) {
            mScaleDetector.onTouchEvent(event);
        }
        // A consumed double tap never reaches the tool's down/move/up handling.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        boolean multitouch = event.getPointerCount() >= 2;

        float[] data = new float[] {event.getX(), event.getY()};

        // Мультитач не обрабатывается
        if (multitouch) {
            // Events with two or more pointers skip the tools; a pinch still reached the scale
            // detector above.
            return false;
        }

        // Передаём событие обработчику касаний
        return mSimpleListener.onTouch(this, event);

    }

    /**
     *  Отрисовка класса. Отрисовывает фон, сетку, изображение, команды, линию кости и маску.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The layout editor preview shows plain blue.
        if (isInEditMode()) {
            canvas.drawColor(Color.BLUE);
            return;
        }

        if (mAdditMat == null) {
            canvas.setMatrix(mMatrix);

            // Keeps the inverse in step with the matrix used for this frame, so touch mapping
            // matches what is on screen.
            mMatrix.invert(mInvertMatrix);

            // Масштаб изображения
            mMatrix.getValues(mMatrixData);
            // The command manager receives the current x scale.
            mCommandManager.setScaleFactor(mMatrixData[0]);
        } else {
            canvas.setMatrix(mAdditMat);
        }

        // Рисуем фон канваса, если выбрано
        if (mDrawBackground) {
            if (mCommandManager.getState().getFillColor() == Color.TRANSPARENT) {
                canvas.drawColor(mSystemBackground);
                drawGrid(canvas);
                drawBorder(canvas);
            }
        }

        if (mBm != null) {
            // Centres the image on the screen in canvas coordinates: a 1080x1920 screen and an
            // 800x600 image give dx 140, dy 660.
            int dx = (ScrProps.screenWidth) / 2 - mBm.getWidth() / 2;
            int dy = (ScrProps.screenHeight) / 2 - mBm.getHeight() / 2;
            canvas.drawBitmap(mBm, dx, dy, null);
        }

        if (mAdditMat == null) {
            mCommandManager.draw(canvas);
        } else {
            mCommandManager.drawCommandsOnly(canvas);
        }

        if (mMakeScreenshot) {
            Bitmap bm = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            Canvas scrCanvas = new Canvas(bm);

            // The screenshot redraws commands into a fresh screen-sized bitmap, without the view
            // matrix.
            mCommandManager.redraw();
            mCommandManager.draw(scrCanvas);
            File sdCardPath = Environment.getExternalStorageDirectory();
            File scrFile = new File(sdCardPath, "scr" + (mScreenShotCount++) + ".png");

            try (FileOutputStream fos = new FileOutputStream(scrFile)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                Log.e("DrawingSurface", "Failed to save a screenshot", e);
            }
            mMakeScreenshot = false;
        }

        // Drawn twice, 4px black and then 2px white, for an outlined white line; setColor also
        // resets the alpha left by the grid and border.
        Point[] edgePoints = edgeDrawingPoints();
        if (edgePoints != null) {
            mEdgePaint.setColor(Color.BLACK);
            mEdgePaint.setStrokeWidth(4);
            canvas.drawLine(edgePoints[0].x, edgePoints[0].y, edgePoints[1].x, edgePoints[1].y, mEdgePaint);

            mEdgePaint.setColor(Color.WHITE);
            mEdgePaint.setStrokeWidth(2);
            canvas.drawLine(edgePoints[0].x, edgePoints[0].y, edgePoints[1].x, edgePoints[1].y, mEdgePaint);
        }

        if (this.pMask != null) {
            canvas.drawBitmap(pMask, 0, 0, mFramePaint);
        }
    }

    /**
     * Рисуем стандартную белую границу
     */
    private void drawBorder(Canvas canvas) {
        mEdgePaint.setColor(Color.WHITE);
        // The alpha must come after setColor, which overwrites it; the STROKE style stays on the
        // shared paint.
        mEdgePaint.setAlpha(32);
        mEdgePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, ScrProps.screenWidth, ScrProps.screenHeight, mEdgePaint);
    }

    /**
     * Рисуем сетку
     */
    private void drawGrid(Canvas canvas) {
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setAlpha(16);

        // Horizontal lines every 45px: a height of 1920 gives 1920/45+1 = 43 lines, at y 0 to
        // 1890.
        int count = ScrProps.screenHeight / 45 + 1;
        float[] lines = new float[count * 4];
        for (int i = 0; i < count; i++) {
            lines[i * 4] = 0;
            lines[i * 4 + 1] = 45 * i;
            lines[i * 4 + 2] = ScrProps.screenWidth;
            lines[i * 4 + 3] = 45 * i;
        }
        canvas.drawLines(lines, mEdgePaint);

        count = ScrProps.screenWidth / 45 + 1;
        lines = new float[count * 4];
        for (int i = 0; i < count; i++) {
            lines[i * 4] = 45 * i;
            lines[i * 4 + 1] = 0;
            lines[i * 4 + 2] = 45 * i;
            // Vertical lines stop at the last horizontal line, 45*(h/45), so the grid closes on
            // whole cells: 1920 gives 1890.
            lines[i * 4 + 3] = 45 * (ScrProps.screenHeight / 45);
        }
        canvas.drawLines(lines, mEdgePaint);
    }

    /**
     * Получить точки, в которых нарисовать клиплайны
     */
    public Point[] edgeDrawingPoints() {
        // The line length is the bone length, or 0 when there is no bone; zero draws no line.
        int width = mCommandManager.getState().mBone == null ? 0 : mCommandManager.getState().mBone.mLength;
        if (width == 0) {
            return null;
        }

        Bitmap drawer = mCommandManager.mCommandDrawer.mPrimaryBitmap;
        // Centres the line across the primary bitmap at half its height: a width of 1080 and a
        // length of 300 give x from 390 to 690.
        int offsetW = (drawer.getWidth() - width) / 2;
        int offsetH = drawer.getHeight() / 2;
        Point[] ends = new Point[2];

        ends[0] = new Point(offsetW, offsetH);
        ends[1] = new Point(offsetW + width, offsetH);
        return ends;
    }

    /**
     * Создаем маску
     */
    public void setMaskBitmap(Bitmap mask) {
        // Only the alpha channel is kept; crop uses it as a DST_OUT mask.
        mMask = mask.extractAlpha();
        int maskWidth = mMask.getWidth();
        int maskHeight = mMask.getHeight();
        // The mask is centred horizontally, with its top at a sixth of the height: on a 1080x1920
        // screen, a 600-wide mask sits at (240, 320).
        mMaskOffsetX = ScrProps.screenWidth / 2 - maskWidth / 2;
        mMaskOffsetY = ScrProps.screenHeight / 6;
        int sw = ScrProps.screenWidth, sh = ScrProps.screenHeight;

        // Covers the screen minus the mask's bounding box with four rectangles: above, left, right
        // and below.
        mClipPath = new Path();
        mClipPath.addRect(0, 0, sw, mMaskOffsetY, Path.Direction.CW);
        mClipPath.addRect(0, mMaskOffsetY, mMaskOffsetX, mMaskOffsetY + maskHeight, Path.Direction.CW);
        mClipPath.addRect(mMaskOffsetX+maskWidth, mMaskOffsetY, sw, mMaskOffsetY + maskHeight, Path.Direction.CW);
        mClipPath.addRect(0, mMaskOffsetY + maskHeight, sw, sh, Path.Direction.CW);
    }

    /**
     * Применяем маску и создаем Bitmap с прозрачностью в зависимости от маски
     */
    public Bitmap crop() {
        mCropMode = true;
        Bitmap bm = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Matrix newMat = new Matrix();
        // Moves the mask's screen position to the bitmap origin, so bm holds only the area under
        // the mask.
        newMat.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
        mAdditMat = newMat;

        canvas.setMatrix(newMat);
        mMaskPaint.setAlpha(0);
        // With mAdditMat set, onDraw skips mMatrix and draws commands only, so the crop ignores
        // the current pan and zoom.
        this.onDraw(canvas);
        mMaskPaint.setAlpha(128);

        PorterDuffXfermode maskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        int width = mMask.getWidth();
        int height = mMask.getHeight();
        Bitmap ops = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas opsCanvas = new Canvas(ops);
        Paint paint = new Paint();
        // An offscreen layer, so DST_OUT composites only against the rendered image.
        int layer = opsCanvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

        opsCanvas.drawBitmap(bm, 0, 0, paint);

        // DST_OUT clears pixels where the mask is opaque and keeps them where it is transparent.
        paint.setXfermode(maskMode);
        opsCanvas.drawBitmap(mMask, 0, 0, paint);
        paint.setXfermode(null);
        // mTop is drawn over the cut-out in normal mode.
        if (mTop != null) {
            opsCanvas.drawBitmap(mTop, 0, 0, paint);
        }

        opsCanvas.restoreToCount(layer);
        mCropMode = false;
        // Restored so later onDraw calls use the view matrix again.
        mAdditMat = null;

        return ops;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Если bitmap больше экрана, то отмасштабировать его до экрана
        if (bm != null && (bm.getHeight() > ScrProps.screenHeight || bm.getWidth() > ScrProps.screenWidth)) {
            // The smaller ratio fits both sides and keeps the aspect: 2000x1000 on 1080x1920 gives
            // min(1.92, 0.54) = 0.54, so 1080x540.
            float multiplier = Math.min(ScrProps.screenHeight / (float) bm.getHeight(),
                    ScrProps.screenWidth / (float) bm.getWidth());

            mBm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * multiplier), (int) (bm.getHeight() * multiplier), true);
            invalidate();

            // The original is recycled only when scaling produced a new bitmap; the caller must
            // not use it afterwards.
            if (mBm != bm) {
                bm.recycle();
            }
        } else {
            // Bitmaps that already fit, or null, are stored as they are, without an invalidate.
            mBm = bm;
        }
    }

    public Bitmap getImageBitmap() {
        return mBm;
    }

    @Override
    protected float getMultiplier() {
        return 1;
    }
}
