/*
 * Edits the skeleton of the unit held by the UnitDrawingScene singleton, inside a view that can be
 * panned and pinch-zoomed. onTouchEvent sends two-finger input to a ScaleGestureDetector.
 * Single-finger input goes to free-edge handling while the unit has free edges, and to node
 * editing otherwise. Both paths map the touch through inverseTransform, then either drag a
 * captured node or edge or pan with shift. mCaptured, mLastX/mLastY and mTouchOffset carry state
 * from ACTION_DOWN to MOVE and UP. onDraw paints the backdrop, edge bitmaps, skeleton lines and
 * nodes, and makeThumb reuses it in preview mode to render a square thumbnail.
 */
package com.renlario.stickman.editor2.skeleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.renlario.stickman.editor2.skeleton.model.EditEdge;
import com.renlario.stickman.editor2.skeleton.model.EditPoint;
import com.renlario.stickman.editor2.skeleton.model.EditUnit;
import com.renlario.stickman.editor2.skeleton.model.FreeEdge;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.renlario.stickman.editor2.widget2.core.NavigableView;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

public class EditView extends NavigableView {

    /**
     * Capture distance in unit coordinates for nodes and for free edge ends and starts; it also
     * widens free edge bounding boxes for body hits.
     */
    public static final int CAPTURE_RAD = 60;
    /**
     * On-screen radius of the discs drawn on unit points; it is divided by the current matrix
     * scale, so it stays the same size at any zoom.
     */
    private static final int EXPOSE_RADIUS = 30;
    /**
     * Free edge being dragged in attaching mode; on ACTION_UP it is offered to tryAttach and then
     * cleared.
     */
    private EditEdge mActiveFreeEdge;

    /**
     * Radii in screen pixels; drawUnitSkeleton divides them by the matrix scale before drawing.
     */
    private static final int NODE_RADIUS = 8;
    private static final int NODE_RADIUS_ACTIVE = 12;

    /**
     * Node and line colours; drawUnitSkeleton picks one per element from the point or edge state.
     */
    private static final int COLOR_NODE_SLAVE = Color.parseColor("#ff2600");
    private static final int COLOR_NODE_MASTER = Color.parseColor("#88e20d");
    public static final int COLOR_NODE_COMMON = Color.parseColor("#00b2ff");
    private static final int COLOR_NODE_INVISIBLE = Color.parseColor("#999999");
    private static final int COLOR_NODE_ACTIVE = Color.parseColor("#ffaf3b");
    private static final int COLOR_UNEDITABLE_SKEL = Color.parseColor("#909090");
    private static final int COLOR_HEAD_SKEL = Color.parseColor("#ef00a0");

    /**
     * When true, onDraw also draws a green disc on every unit point; it is set while a free edge
     * body is grabbed and cleared on that gesture's ACTION_UP.
     */
    private boolean mExposeVacantPoints = false;
    /**
     * Only true during makeThumb; hides the backdrop and skeleton so that only edge bitmaps are
     * drawn.
     */
    private boolean mPreviewMode = false;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Node held by the current gesture, either a unit point or a free edge end; in free-edge mode,
     * non-null means the end is dragged rather than the whole edge.
     */
    private EditPoint mCaptured;
    private SelectedCallback mSelectedCallback;
    private boolean mStopMoving;

    private EditPoint mSelectedPoint;
    private EditEdge mActiveUnitEdge;
    /**
     * When true, touching a node only selects it: it is not moved, no undo is written, and the
     * whole skeleton is drawn grey.
     */
    public boolean mEditBitmapsOnly = false;
    private boolean mClickAttachMode = false;
    /**
     * Last touch in unit coordinates, used for panning; the pair -1,-1 means no pan is in
     * progress, so ACTION_MOVE skips shift.
     */
    private float mLastX = -1;
    private float mLastY = -1;
    /**
     * Offset from the touch to the grabbed node or edge start, subtracted on move so the object
     * does not jump under the finger. For example, a touch at (110,205) on a node at (100,200)
     * stores (10,5), and a finger at (150,205) then passes (140,200).
     */
    private float[] mTouchOffset = new float[]{0.f, 0.f};
    private Paint mPaint = new Paint();
    private Paint mBgPaint = new Paint();
    private Paint mGrayscalePaint = new Paint();
    private Canvas mCanvas = new Canvas();
    /**
     * Bottom-right corner of the checkered backdrop in unit coordinates: screen size divided by
     * the default multiplier, plus 5. For example, width 1080 with multiplier 2 gives 545.
     */
    private float[] mBorderBottomRight;
    private PaintFlagsDrawFilter mPaintFilter;
    private Shader mBG;
    /**
     * Set true when a node is captured in point editing; this view only ever sets it.
     */
    public boolean mTweaked = false;

    public EditView(Context context) {
        super(context);
        init();
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnSelectedCallback(SelectedCallback callback) {
        mSelectedCallback = callback;
    }

    /**
     * Dampens the base multiplier by a square root; for example, a base value of 4 becomes 2.
     */
    @Override
    protected float getMultiplier() {
        return (float) Math.sqrt(super.getMultiplier());
    }

    @Override
    protected void init() {
        // super.init runs first so that getMultiplier can be read; mDefaultMultiplier must be set
        // before mBorderBottomRight and screenCenter use it.
        super.init();
        mDefaultMultiplier = getMultiplier();

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3f);
        mPaint.setColor(Color.RED);

        mGrayscalePaint.setAntiAlias(true);
        mGrayscalePaint.setStyle(Paint.Style.STROKE);
        mGrayscalePaint.setStrokeWidth(3f);
        mGrayscalePaint.setColor(Color.RED);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter greyColorFilter = new ColorMatrixColorFilter(colorMatrix);
        mGrayscalePaint.setColorFilter(greyColorFilter);

        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SceneScaleGestureListener());
        mBorderBottomRight = new float[]{
                ScrProps.screenWidth / mDefaultMultiplier + 5,
                ScrProps.screenHeight / mDefaultMultiplier + 5
        };

        // Clears no flags and sets bitmap filtering, so scaled edge bitmaps are smoothed.
        mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        updateSettings();
        // The tile repeats in both directions, so the backdrop rectangle of any size is filled
        // with the checker pattern.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
        mBgPaint.setShader(new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    /**
     * Looks up the scene's current unit on every call, so this view always works on whatever unit
     * the singleton holds.
     */
    public EditUnit unit() {
        return UnitDrawingScene.getInstance().unit();
    }

    /**
     * Creates a horizontal edge 100 units long starting at (x,y); adding it to mFreeEdges switches
     * touch handling to attaching mode.
     */
    public FreeEdge addFreeEdge(int x, int y) {
        FreeEdge freeEdge = new FreeEdge();
        freeEdge.setPoints(new EditPoint(x, y), new EditPoint(x + 100, y));
        unit().mFreeEdges.add(freeEdge);
        invalidate();
        return freeEdge;
    }

    public boolean isAttachingMode() {
        return unit().mFreeEdges.size() != 0;
    }

    /**
     * The first move brings the base point to the origin, the second to the screen centre. With
     * the base at (30,40) and centre (270,480), it moves by (-30,-40), then by (270,480).
     */
    public void moveUnitToCenter() {
        float[] scrCenter = screenCenter();
        unit().moveWhole(-unit().getBasePoint().x, -unit().getBasePoint().y);
        unit().moveWhole(scrCenter[0], scrCenter[1]);
        unit().updateAssets();
        invalidate();
    }

    /**
     * DOWN captures a node or starts a pan, MOVE drags or pans, and UP drops the capture and
     * offset; the view is redrawn after every event except one cut short by mStopMoving.
     */
    private void processPointEditingTouch(MotionEvent event) {
        float[] xy = new float[]{event.getX(), event.getY()};
        inverseTransform(xy);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStopMoving = false;
                handleCommonTouchDown(xy); break;
            case MotionEvent.ACTION_UP:
                mStopMoving = false;
                mCaptured = null;
                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Set when a pinch ends, so the finger left on screen cannot jump a node or the
                // view. It is cleared on ACTION_UP and on the next ACTION_DOWN.
                if (mStopMoving) return;
                // A captured node is moved only when skeleton editing is allowed; in bitmaps-only
                // mode the drag pans the view instead.
                if (mCaptured != null && !mEditBitmapsOnly) { //IF CHANGING SKELETON
                    moveSelected(xy[0] - mTouchOffset[0], xy[1] - mTouchOffset[1]);
                } else { //IF CHANGING POSITION
                    if (mLastX == -1 && mLastY == -1) break;
                    float offsetX = xy[0] - mLastX;
                    float offsetY = xy[1] - mLastY;
                    shift(offsetX, offsetY);
                }
                break;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any event with two or more pointers goes only to the scale detector, and an
        // IllegalArgumentException it throws is swallowed. Returning true for every event keeps
        // the whole gesture coming to this view.
        if (event.getPointerCount() >= 2) {
            try {
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException ignored) {}
            return true;
        } else if (event.getPointerCount() > 2) return true;
        // The mode is chosen per event from whether any free edges remain.
        if (isAttachingMode()) {
            processFreeEdgeTouch(event);
        } else {
            processPointEditingTouch(event);
        }
        return true;
    }

    /**
     * Like processPointEditingTouch, but DOWN picks a free edge part, and UP tries to attach the
     * dragged edge to the unit.
     */
    private void processFreeEdgeTouch(MotionEvent event) {
        float[] xy = new float[]{event.getX(), event.getY()};
        inverseTransform(xy);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStopMoving = false;
                handleFreeEdgeTouchDown(xy); break;
            case MotionEvent.ACTION_UP:
                mStopMoving = false;
                mExposeVacantPoints = false;
                if (mCaptured != null) {
                    mCaptured = null;
                }
                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;
                if (mActiveFreeEdge != null) {
                    // The index is read before tryAttach and used for removal only on success; the
                    // edge is released either way. Attaching the last free edge ends attaching
                    // mode.
                    int index = unit().mFreeEdges.indexOf(mActiveFreeEdge);
                    if (unit().tryAttach(mActiveFreeEdge)) {
                        unit().mFreeEdges.remove(index);
                    }
                    mActiveFreeEdge = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) return;
                // Touch minus offset is the new start position for a whole-edge move. For example,
                // a grab 20 units right of the start with the finger at (300,100) passes
                // (280,100).
                float offsetX = xy[0] - mTouchOffset[0];
                float offsetY = xy[1] - mTouchOffset[1];
                if (mActiveFreeEdge != null) { //IF CHANGING SKELETON
                    if (mCaptured != null) {
                        // Dragging the end follows the raw finger position, with no offset.
                        mActiveFreeEdge.moveEndPoint(xy[0], xy[1]);
                    } else {
                        mActiveFreeEdge.move(offsetX, offsetY);
                    }
                } else { //IF CHANGING POSITION
                    if (mLastX == -1 && mLastY == -1) break;
                    offsetX = xy[0] - mLastX;
                    offsetY = xy[1] - mLastY;
                    shift(offsetX, offsetY);
                }
                break;
        }
        invalidate();
    }

    /**
     * Checks in priority order: an end within CAPTURE_RAD of any free edge, then an edge body,
     * then a start point, and otherwise starts a pan. Within each check the first edge in list
     * order wins, and every grab writes undo first.
     */
    private void handleFreeEdgeTouchDown(float[] xy) {
        float x = xy[0];
        float y = xy[1];
        for (EditEdge freeEdge : unit().mFreeEdges) {
            if (freeEdge.mEnd.distance(x, y) < CAPTURE_RAD) {
                writeUndo();
                mActiveFreeEdge = freeEdge;
                mCaptured = freeEdge.mEnd;
                mLastX = -1;
                mLastY = -1;
                mTouchOffset[0] = x - mActiveFreeEdge.mStart.x;
                mTouchOffset[1] = y - mActiveFreeEdge.mStart.y;
                return;
            }
        }
        EditEdge freeEdge = findFreeEdgeInPoint(xy);
        if (freeEdge != null) {
            grabFreeEdge((FreeEdge) freeEdge);
            mTouchOffset[0] = x - mActiveFreeEdge.mStart.x;
            mTouchOffset[1] = y - mActiveFreeEdge.mStart.y;
            // Exposing vacant points shows the attach targets while the whole edge is carried.
            mExposeVacantPoints = true;
        } else {
            for (EditEdge freeStartingEdge : unit().mFreeEdges) {
                if (freeStartingEdge.mStart.distance(x, y) < CAPTURE_RAD) {
                    writeUndo();
                    mActiveFreeEdge = freeStartingEdge;
                    mLastX = -1;
                    mLastY = -1;
                    mTouchOffset[0] = x - mActiveFreeEdge.mStart.x;
                    mTouchOffset[1] = y - mActiveFreeEdge.mStart.y;
                    return;
                }
            }
            mActiveFreeEdge = null;
            mLastX = x;
            mLastY = y;
        }
    }

    /**
     * Writes undo and clears the pan sentinel; mTouchOffset is left for the caller to set.
     */
    public void grabFreeEdge(FreeEdge edge) {
        writeUndo();
        mActiveFreeEdge = edge;
        mLastX = -1;
        mLastY = -1;
    }

    /**
     * On an empty unit it returns without changing state. Within CAPTURE_RAD the nearest node is
     * captured and selected; otherwise selection is cleared and a pan starts. Undo is written only
     * when the skeleton may move.
     */
    private void handleCommonTouchDown(float[] xy) {
        float x = xy[0];
        float y = xy[1];
        EditPoint nearestNode = findNearestPoint(x, y);
        if (nearestNode == null) return;
        float distanceToNearestPoint = MathUtils.getLength(x, y, nearestNode.x, nearestNode.y);
        if (distanceToNearestPoint < CAPTURE_RAD) {
            mTweaked = true;
            mLastX = -1;
            mLastY = -1;
            mTouchOffset[0] = x - nearestNode.x;
            mTouchOffset[1] = y - nearestNode.y;
            mCaptured = nearestNode;
            if (!mEditBitmapsOnly) writeUndo();
            selectPoint(mCaptured);
        } else {
            setActiveEdge(null);
            mCaptured = null;
            selectPoint(null);
            mLastX = x;
            mLastY = y;
        }
    }

    /**
     * Does nothing unless a point is selected; the move is delegated to the unit that owns the
     * captured point.
     */
    public void moveSelected(float offsetX, float offsetY) {
        if (mSelectedPoint != null) {
            mCaptured.getOwnUnit().move(mCaptured, offsetX, offsetY);
        }
    }

    /**
     * Linear scan by Euclidean distance; on ties the earlier point stays because the comparison is
     * strict, and an empty point list gives null.
     */
    private EditPoint findNearestPoint(float x, float y) {
        EditPoint result = null;
        for (EditPoint point : unit().mPoints) {
            if (result == null || Math.hypot(point.x - x, point.y - y) < Math.hypot(result.x - x, result.y - y)) {
                result = point;
            }
        }
        return result;
    }

    private EditEdge findFreeEdgeInPoint(float[] xy) {
        float x = xy[0];
        float y = xy[1];
        for (EditEdge freeEdge : unit().mFreeEdges) {
            // Inset is applied to a copy. For example, a box (100,200)-(200,210) grows to
            // (40,140)-(260,270).
            RectF rect = new RectF(freeEdge.getBoundingBox());
            rect.inset(-CAPTURE_RAD, -CAPTURE_RAD);
            // A touch near the start is left to the start-point grab that follows the body check.
            if (rect.contains(x, y) && freeEdge.mStart.distance(x, y) >= CAPTURE_RAD) return freeEdge;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout preview tools get an empty view.
        if (isInEditMode()) return;
        canvas.setDrawFilter(mPaintFilter);
        // With the view matrix set, everything below is drawn in unit coordinates.
        canvas.setMatrix(mMatrix);
        if (!mPreviewMode) {
            canvas.drawColor(Color.parseColor("#f2f2f2"));
            canvas.drawRect(0, 0, mBorderBottomRight[0], mBorderBottomRight[1], mBgPaint);
        }
        drawUnit(canvas);
        if (!mPreviewMode) {
            drawUnitSkeleton(canvas);
            if (mExposeVacantPoints) {
                drawVacantPoints(canvas);
            }
        }
    }

    public void toggleVacantPoints(boolean expose) {
        mExposeVacantPoints = expose;
        invalidate();
    }
    public void setOnClickAttachMode(boolean onClickAttachMode) {
        mClickAttachMode = onClickAttachMode;
        toggleVacantPoints(onClickAttachMode);
    }

    /**
     * Leaves mPaint at alpha 196, which drawUnit restores before drawing bitmaps.
     */
    private void drawVacantPoints(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#51be00"));
        mPaint.setAlpha(196);
        for (EditPoint point : unit().mPoints) {
            canvas.drawCircle(point.x, point.y, EXPOSE_RADIUS / getMatrixMultiplier(mMatrix), mPaint);
        }
    }

    /**
     * Draws the first picture of each edge through that edge's matrix, skipping edges without a
     * bitmap; alpha is reset because mPaint is shared.
     */
    void drawUnit(Canvas canvas) {
        mPaint.setAlpha(255);

        for (EditEdge edge : unit().mEdges) {
            Bitmap bitmap = edge.mPicture.first().mBitmap;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, edge.matrix(), mPaint);
            }
        }
    }

    /**
     * Line colour is grey in bitmaps-only mode, pink when the edge ends at the point named "head",
     * and blue otherwise. Node colour checks, in order, bitmaps-only, selected, fixed, then the
     * attachable kind. Sizes are divided by the matrix scale to stay constant on screen, and the
     * base point gets an extra ring.
     */
    public void drawUnitSkeleton(Canvas canvas) {
        for (EditEdge edge : unit().mEdges) {
            mPaint.setColor(mEditBitmapsOnly ? COLOR_UNEDITABLE_SKEL : "head".equals(edge.mEnd.mSemanticName) ? COLOR_HEAD_SKEL : COLOR_NODE_COMMON);
            mPaint.setStrokeWidth(6 / getMatrixMultiplier(mMatrix));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y, mPaint);
        }
        for (EditPoint point : unit().mPoints) {
            boolean active = point == mSelectedPoint;
            if (mEditBitmapsOnly) mPaint.setColor(COLOR_UNEDITABLE_SKEL);
            else if (active) mPaint.setColor(COLOR_NODE_ACTIVE);
            else if (point.mFixed) mPaint.setColor(COLOR_NODE_INVISIBLE);
            else {
                switch (point.mAttachable) {
                    case EditPoint.NON_ATTACHABLE: mPaint.setColor(COLOR_NODE_COMMON); break;
                    case EditPoint.ATTACHABLE_MASTER: mPaint.setColor(COLOR_NODE_MASTER); break;
                    case EditPoint.ATTACHABLE_SLAVE: mPaint.setColor(COLOR_NODE_SLAVE); break;
                }
            }
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y,
                    (active ? NODE_RADIUS_ACTIVE : NODE_RADIUS)
                            / getMatrixMultiplier(mMatrix),
                    mPaint);

            if (point.isBase()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(4 / getMatrixMultiplier(mMatrix));
                canvas.drawCircle(point.x, point.y, 17 / getMatrixMultiplier(mMatrix), mPaint);
            }
        }
    }

    /**
     * Null and base points are ignored; undo is written before deletion, and the selection is
     * cleared afterwards.
     */
    public void deleteSelected() {
        if (!isPointDeletable(mSelectedPoint)) return;
        writeUndo();
        unit().deletePoint(mSelectedPoint);
        resetSelection();
    }

    private boolean isPointDeletable(EditPoint point) {
        return point != null && !point.isBase();
    }

    public EditPoint getSelectedPoint() {
        return mSelectedPoint;
    }

    /**
     * The callback gets onSelected only for a non-base point, and onUnselected for null or base.
     * The active edge follows the point's upper edge.
     */
    public void selectPoint(EditPoint point) {
        mSelectedPoint = point;
        if (mSelectedCallback != null) {
            if (mSelectedPoint != null && !mSelectedPoint.isBase()) {
                mSelectedCallback.onSelected(mSelectedPoint);
            } else {
                mSelectedCallback.onUnselected();
            }
        }
        setActiveEdge(unit().getUpperEdgeOf(point));
    }

    public EditEdge getActiveEdge() {
        return mActiveUnitEdge;
    }

    /**
     * Keeps the view's and the unit's active edge in step.
     */
    public void setActiveEdge(EditEdge mActiveUnitEdge) {
        this.mActiveUnitEdge = mActiveUnitEdge;
        unit().mActiveEdge = this.mActiveUnitEdge;
    }

    private float[] screenCenter() {
        return new float[] {
                ScrProps.screenWidth / (mDefaultMultiplier * 2),
                ScrProps.screenHeight / (mDefaultMultiplier * 2)
        };
    }

    /**
     * Unites edge boxes widened by 50, scales them by the multiplier and clips them to the screen.
     * onDraw then renders in preview mode with the matrix shifted so the box corner lands at the
     * bitmap origin. The result is scaled into a white square anchored top-left. onDraw is called
     * directly, hence the lint suppression.
     */
    @SuppressLint("WrongCall")
    public Bitmap makeThumb(int thumbSize) {
        RectF bb = new RectF();
        float originX = unit().getBasePoint().x;
        float originY = unit().getBasePoint().y;
        for (EditEdge edge : unit().mEdges) {
            RectF boundingBox = edge.getBoundingBox();
            boundingBox.inset(-50, -50);
            bb.union(boundingBox);
        }
        Matrix m = new Matrix();
        m.setScale(getMultiplier(), getMultiplier());
        m.mapRect(bb);
        bb.intersect(0, 0, ScrProps.screenWidth, ScrProps.screenHeight);

        Bitmap bitmap = Bitmap.createBitmap((int) bb.width(), (int) bb.height(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(mPaintFilter);
        setPreviewMode(true);
        // setPreviewMode(true) has just reset the viewport, so this shift applies to the reset
        // matrix, and setPreviewMode(false) resets the viewport again afterwards.
        mMatrix.postTranslate(-bb.left, -bb.top);
        onDraw(canvas);
        setPreviewMode(false);

        BitmapUtils.debugSave(bitmap, "ops");
        // The thumbnail scale fits the longer side. For example, 400x600 into 200 gives 1/3,
        // so about 133x200 is drawn.
        float scale = (float) thumbSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scaledHeight = bitmap.getHeight() * scale;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.WHITE);
        Canvas tc = new Canvas(thumb);
        tc.drawBitmap(bitmap, matrix, null);
        return thumb;
    }

    private void setPreviewMode(boolean enable) {
        mPreviewMode = enable;
        resetViewport();
    }

    /**
     * True when either a point or an active edge is selected.
     */
    public boolean hasSelected() {
        return mSelectedPoint != null || mActiveUnitEdge != null;
    }

    public void editSelectedPoint() {
        if (mSelectedPoint != null) {
            // Passes invalidate as the callback so the view redraws after the dialog changes the
            // point.
            EditPointDialog.show(getContext(), mSelectedPoint, this::invalidate);
        }
    }

    public void updateSettings() {
    }

    /**
     * Callers invoke this before changing the skeleton, so undo restores the state from before the
     * change.
     */
    public void writeUndo() {
        UnitDrawingScene.getInstance().writeUndo();
    }

    /**
     * Resets the scene, then clears selection and the pan sentinel so no stale reference survives.
     */
    public void reset() {
        UnitDrawingScene.getInstance().reset();
        resetSelection();
        mLastX = -1;
        mLastY = -1;
        invalidate();
    }

    /**
     * Clears the capture, the selected point and both active edge fields, then notifies the
     * callback with onUnselected.
     */
    public void resetSelection() {
        mCaptured = null;
        mSelectedPoint = null;
        mActiveUnitEdge = null;
        mActiveFreeEdge = null;
        if (mSelectedCallback != null) mSelectedCallback.onUnselected();
        invalidate();
    }

    /**
     * Returns the matrix x scale entry, which equals the zoom while the matrix has no rotation or
     * skew.
     */
    private static float getMatrixMultiplier(Matrix m) {
        float[] matrixValues = new float[9];
        m.getValues(matrixValues);
        return matrixValues[0];
    }

    /**
     * Receives non-base point selections, and onUnselected for everything else.
     */
    public interface SelectedCallback {
        void onSelected(EditPoint point);
        void onUnselected();
    }

    public interface IContextMenuCallback {
        void addMenuItems(ContextMenu menu);
        void onContextItemSelected(MenuItem item);
    }

    /**
     * onScaleBegin saves the matrix and focus, onScale scales from that saved matrix around the
     * fixed centre, and onScaleEnd sets mStopMoving.
     */
    class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mCenter;
        private Matrix mStartScaleMatrix;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The square root dampens pinching; for example, a factor of 1.21 becomes 1.1.
            float scale = (float) Math.sqrt(detector.getScaleFactor());
            // Scaling applies while mScaleKoeff lies strictly between MIN_ZOOM and MAX_ZOOM, or
            // when it lies beyond a bound and the gesture moves it back.
            boolean goingSmall = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
            boolean zoomingOut = mScaleKoeff < MIN_ZOOM && scale > 1;
            boolean zoomingIn = mScaleKoeff > MAX_ZOOM && scale < 1;
            if (goingSmall || zoomingOut || zoomingIn) {
                if (mCenter == null) {
                    mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
                }
                // Passes the target koeff, the centre fixed at gesture start and the matrix saved
                // in onScaleBegin.
                simpleScale(mScaleKoeff * scale, mCenter, mStartScaleMatrix);
            }
            return true;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mStopMoving = true;
            mCenter = null;
            mStartScaleMatrix = null;
        }
    }
}
