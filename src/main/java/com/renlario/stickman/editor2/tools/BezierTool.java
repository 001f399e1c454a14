/*
 * Finger-driven editor for the Bezier curve of the current BezierCommand. A touch flows through
 * down, move and up. handleDown decides what the gesture grabs: a curve point, a control of the
 * selected point, the curve line, the whole closed shape, or a new candidate point. handleMove
 * applies the finger delta to that target, and handleUp adds the candidate, tries to close the
 * curve and refreshes the handlers and path. A double tap smooths a point or splits the curve;
 * edits begun in handleDown or onDoubleTap store an undo step first, and the touch handlers do
 * nothing while no command is set.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.tools.points.BezierControl;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.points.DraggablePoint;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.utils.Constants;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.renlario.stickman.editor2.vector.CommandsManager;

import java.util.Observable;

/**
 * Инструмент редактирования кривых Безье пальцем:
 * добавление, перемещение, замыкание, разбиение и сглаживание точек.
 */
public class BezierTool extends BaseTool {

    /**
     * Largest distance, in pixels, between a double tap and the closest point on the curve at
     * which the curve is still split.
     */
    private static final float SPLIT_RADIUS = 100;

    /** Глобальные параметры кривой: цвет и толщина обводки,
     * цвет заливки */
    public static int DEFAULT_STROKE_COLOR = Color.parseColor("#FFCC00"),
            DEFAULT_FILL_COLOR = Color.parseColor("#CA7AFF");

    public static float DEFAULT_STROKE_WIDTH = 20;

    /**
     * Curve being edited; setCommand points it at the command's curve, and resetState clears it.
     */
    protected BezierCurve mCurve;

    /**
     * Кандидат в новые точки: добавляется при отпускании пальца рядом с местом касания.
     */
    private BezierPoint mCandidate;

    /**
     * Point whose control handles are drawn and may be grabbed; handleDown ignores the controls of
     * any other point.
     */
    private BezierPoint mSelectedPoint;

    private static final float DEFAULT_HANDLER_LENGTH = 80; // Длина ручки для скругления

    /**
     * When on, draw overwrites the curve's fill, stroke width and stroke color before drawing.
     */
    public boolean mSingleCurveMode = false;

    /**
     * Включение/отключение отдельных возможностей инструмента
     */
    public boolean mAllowCatchingCurves = true;
    /**
     * Allows dragging a closed shape by touching inside it.
     */
    public boolean mAllowMoving = true;
    /**
     * Allows closing an open curve by tapping its first point during initial drawing.
     */
    public boolean mAllowClosing = true;

    private static final float SET_CREATE_POINT_THRESHOLD = 15; // Максимальный сдвиг пальца, при котором новая точка добавляется
    private static final float CTRL_THRESHOLD = 15; // если ручка короче порога, при сглаживании берём соседнюю точку
    public BezierTool() {

    }

    /**
     * Keeps the previous curve when the command has none, and drops the selection.
     */
    public void setCommand(BezierCommand command) {
        mCommand = command;
        if (mCommand != null && mCommand.mCurve != null) {
            this.mCurve = command.mCurve;
        }

        mSelectedPoint = null;
    }

    @Override
    public BaseCommand createNewCommand() {

        // The new curve takes the static defaults, so changing them affects only curves created
        // afterwards.
        BezierCommand command = new BezierCommand(new BezierCurve(
                                                          DEFAULT_FILL_COLOR,
                                                          DEFAULT_STROKE_COLOR,
                                                          DEFAULT_STROKE_WIDTH
        )
        );

        setCommand(command);

        return command;
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        setCommand((BezierCommand) command);
    }

    @Override
    public void stopEditCommand() {
        // Only the command reference is dropped; the curve and the selection stay as they are.
        mCommand = null;
    }

    @Override
    public boolean handleDown(PointF p) {


        if (mCommand == null) return false;

        // Bounding boxes are hidden for the gesture and shown again in handleUp.
        setBBVisible(false);

        // Seeds the last position so the first handleMove computes its delta from the touch-down
        // point.
        mLastX = p.x;
        mLastY = p.y;

        // Возможно мы попали на ручку
        PointHandler aimHandler = mCurve.findHandlerAtPoint(p);

        // Признак того что мы попали на точку кривой
        boolean onBezier = aimHandler != null && aimHandler.getPoint().getType() == DraggablePoint.TYPE.BEZIER;

        boolean onControl = false;
        // Попали на контрольную точку (если контрольные точки включены)
        if (!Constants.NO_CONTROL_POINTS) {
            onControl = aimHandler != null && aimHandler.getPoint().getType() == DraggablePoint.TYPE.CONTROL;


            // если попали на контрольную точку НЕ соответствующую выделенной, тогда сбрасываем ее.
            if (onControl && ((BezierControl) aimHandler.getPoint()).getMaster() != mSelectedPoint) {
                // A control of an unselected point counts as a miss, so the curve-catching check
                // below can still take the touch.
                onControl = false;
                aimHandler = null;

            }

        }

        // Захват кривой (в противоположность захвату ручки - т.е. мы здесь неподалеку от кривой)
        boolean onCurve = false;
        if (aimHandler == null) {
            // The touch tries to grab the curve line itself only when no handler was hit.
            aimHandler = mCurve.catchCurve(p);
            onCurve = aimHandler != null;
        }

        // Замыкание: захватили первую точку незамкнутой кривой в режиме рисования

        if (mAllowClosing && onBezier) {
            // The first point is the one with no previous point.
            boolean atStart = mCurve.getPreviousPoint((BezierPoint) aimHandler.getPoint()) == null;
            boolean virgin = mCommand.mInitialDrawingMode;

            if (atStart && !mCurve.isClosed() && virgin) {
                // Closing needs at least three points; with fewer, the tap is still consumed and
                // nothing changes.
                if (mCurve.mPoints.size() > 2) {
                    commitUndo();

                    mCurve.setClosed(true);

                    // флаги переводим в режим ручки
                    mDraggingHandler = aimHandler;
                    mDraggingShape = false;
                    mSelectedPoint = mCurve.getFirstPoint();
                    mCommand.mInitialDrawingMode = true;
                }

                return true;
            }
        }

        // From here, a touch counts as a grab when it hit a curve point, an accepted control or
        // the curve line.
        boolean draggable = onCurve || onBezier || onControl;

        if (draggable) {

            mDraggingHandler = aimHandler;
            mDraggingShape = false;

            if (onBezier) {
                mSelectedPoint = aimHandler != null ? (BezierPoint) aimHandler.getPoint() : null;
            } else if (onControl) {
                mSelectedPoint = ((BezierControl) aimHandler.getPoint()).getMaster();
            } else {
                // With catching disabled, the touch on the curve is still consumed, but nothing
                // will move.
                if (!mAllowCatchingCurves){
                    mDraggingHandler = null;
                }
                // Захватили саму кривую - точку не выделяем
                mSelectedPoint = null;
            }

            // The undo step is stored at touch-down, before any movement changes the curve.
            commitUndo();

            return true;

        } else {
            // Рисование новой кривой
            if (!mCurve.isClosed()) {
                if (mCommand.mInitialDrawingMode) {

                    // A touch on empty space while drawing an open curve only remembers a
                    // candidate; handleUp decides whether it becomes a point.
                    mCandidate = new BezierPoint(p);
                    mDraggingHandler = null;
                    return true;
                }
                // Попали в незамкнутую кривую вне режима рисования - ничего не делаем
            } else {
                // В замкнутой кривой мимо ручек - пробуем двигать фигуру целиком
                if (mAllowMoving && containsExact(p.x, p.y)) {

                    // A touch inside a closed shape, away from its handles, drags the whole shape.
                    commitUndo();

                    // Указываем что мы ее двигаем, а не точку
                    mSelectedPoint = null;
                    mDraggingShape = true;
                    mDraggingHandler = null;
                    return true;
                }
            }
        }

        // Reached for an open curve outside drawing mode, or for a closed curve touched outside it
        // or with moving disabled.
        return false;
    }

    @Override
    public boolean handleMove(PointF p) {

        if (mCommand == null) return false;

        // Both coordinates still at the sentinel mean no position was recorded, so this move only
        // seeds it.
        if (mLastX == Float.MIN_VALUE && mLastY == Float.MIN_VALUE) {

            mLastX = p.x;
            mLastY = p.y;

            return true;
        }

        // Двигаем ручку
        if (mDraggingHandler != null) {
            float dX = p.x - mLastX;
            float dY = p.y - mLastY;

            // по закреплённым осям не двигаем
            float dx = mDraggingHandler.getPoint().mXPinned ? 0 : dX;
            // For example, a move from (100, 100) to (110, 95) on a point pinned in x moves the
            // handler by (0, -5).
            float dy = mDraggingHandler.getPoint().mYPinned ? 0 : dY;

            mCurve.moveHandler(mDraggingHandler, dx, dy);

        } else if (mDraggingShape) {
            // Двигаем фигуру целиком

            float mDX = p.x - mLastX;
            float mDY = p.y - mLastY;

            mCurve.shiftBy(mDX, mDY);

        }

        // сохраняем предыдущее состояние
        mLastX = p.x;
        mLastY = p.y;


        return true;
    }


    @Override
    public boolean handleUp(PointF p) {

        if (mCommand == null) return false;

        setBBVisible(true);

        mDraggingShape = false;

        // Back to the sentinel values that handleMove treats as no recorded position.
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;


        mLastAngle = -Double.MIN_VALUE;

        if (mCandidate != null) {
            // The candidate was made at touch-down, so it is added only if the finger lifts within
            // 15 px of it: down at (200, 300) and up at (210, 300) gives 10 and adds the point,
            // while up at (220, 300) gives 20 and drops it.
            if (mCandidate.distanceTo(p) < SET_CREATE_POINT_THRESHOLD) {
                commitUndo();
                // Добавляем новую точку
                mCurve.mPoints.add(mCandidate);
            }
            mCandidate = null;

            mCurve.updateHandlers();
            mCurve.updatePath(true);

            return true;
        }

        boolean onBezier = mDraggingHandler != null && mDraggingHandler.getPoint().getType() == DraggablePoint.TYPE.BEZIER;

        // After a curve point is dragged, an endpoint released near the other endpoint closes the
        // curve.
        if (onBezier) {
            BezierPoint aim = (BezierPoint) mDraggingHandler.getPoint();

            boolean close = maybeClose(aim);
            // при замыкании снимаем выделение
            if (close) {
                mSelectedPoint = null;
                mDraggingHandler = null;
            }
        }


        mCurve.updateHandlers();
        mCurve.updatePath(true);

        return true;
    }

    public boolean maybeClose(BezierPoint aim) {
        boolean joined = false;

        // Only the first or the last point can close the curve.
        boolean lastPoint = aim == mCurve.getFirstPoint() || aim == mCurve.getLastPoint();

        if (!mCurve.isClosed() && lastPoint) {
            if (mCurve.areClose(mCurve.getLastPoint(), mCurve.getFirstPoint())) {
                // areClose judges the distance; the two ends are joined before the curve is marked
                // closed.
                mCurve.joinPoints(mCurve.getFirstPoint(), mCurve.getLastPoint());
                mCurve.setClosed(true);

                joined = true;
            }
        }
        return joined;
    }

    @Override
    public void onDoubleTap(PointF p) {
        if (mCommand == null) return;

        PointHandler hit = mCurve.findHandlerAtPoint(p);
        // An empty spot or an interactive handler allows a split; a hit on a control handle
        // triggers neither action.
        boolean interactive = hit == null || hit.getPoint().getType() == DraggablePoint.TYPE.INTERACTIVE;
        boolean pt = hit != null && hit.getPoint().getType() == DraggablePoint.TYPE.BEZIER;

        // Smoothing applies only to curve points and can be switched off globally.
        boolean makeSmooth = !Constants.NO_SMOOTHING && pt;

        if (makeSmooth) {
            // сглаживание точки
            commitUndo();
            makeSmooth((BezierPoint) hit.getPoint());
        } else if (interactive) {
            BezierCurve.Position position = mCurve.findClosestPosition(p);

            // разбиваем кривую, если тап рядом с ней
            if (position != null) {
                float length = MathUtils.getLength(position.point, p);
                if (length <= SPLIT_RADIUS) {
                    commitUndo();

                    // splitAt receives the segment and parameter t of the closest position, and
                    // then the path is rebuilt.
                    mCurve.splitAt(position.segment, position.t);
                    mCurve.updatePath(true);
                }
            }
        }


    }

    /**
     * Sets both control handles of the point to 80 px, perpendicular to the average direction
     * toward its neighbors. A neighbor is the point's own control when that control is at least 15
     * px long, otherwise the adjacent curve point, wrapping to the last or first point at the
     * ends. Example: point (0, 0), p1 (-100, 0) and p2 (0, 100) average to (-50, 50), which scales
     * to (-56.6, 56.6). Rotating by 90 and -90 gives (-56.6, -56.6) and (56.6, 56.6); the first
     * lies 45 degrees from p1, so it becomes control1.
     */
    private void makeSmooth(BezierPoint point) {

        Matrix m = new Matrix();

        DraggablePoint p1, p2;

        // Определяем ближайших соседей
        if (point.mControl1.getLength() < CTRL_THRESHOLD) {

            p1 = mCurve.getPreviousPoint(point);

        } else
            p1 = point.mControl1;

        // Нет предыдущей - берём последнюю точку
        if (p1 == null)
            p1 = mCurve.getLastPoint();
        // NextPoint
        if (point.mControl2.getLength() < CTRL_THRESHOLD)
            p2 = mCurve.getNextPoint(point);
        else
            p2 = point.mControl2;

        // Нет следующей - берём первую точку
        if (p2 == null)
            p2 = mCurve.getFirstPoint();


        // Направление - полусумма векторов к соседям, нормированная;
        // ручки перпендикулярны ему

        // получаем векторы
        float va[] = new float[]{
                p1.x - point.x,
                p1.y - point.y
        };

        float vb[] = new float[]{
                p2.x - point.x,
                p2.y - point.y
        };

        float di[] = new float[]{
                (va[0] + vb[0]) / 2,
                (va[1] + vb[1]) / 2,
        };


        // нормируем его
        float v = MathUtils.getLength(0, 0, di[0], di[1]);
        // A zero average, as with neighbors at (-100, 0) and (100, 0) around the origin, has no
        // direction, so the point is left unchanged.
        if (v == 0) return;

        di[0] = di[0] / v * DEFAULT_HANDLER_LENGTH;
        di[1] = di[1] / v * DEFAULT_HANDLER_LENGTH;

        // два перпендикуляра: для первой ручки и противоположной

        float sa[] = {di[0], di[1]};
        m.reset();
        m.postRotate(90);
        m.mapPoints(sa);

        float sb[] = {di[0], di[1]};
        m.reset();
        m.postRotate(-90);
        m.mapPoints(sb);

        // первая ручка - та, что смотрит в сторону предыдущего соседа (угол меньше 90)

        double ratio = Math.toDegrees(MathUtils.getAngleBetweenVector(new float[]{p1.x - point.x, p1.y - point.y}, sa));
        // The perpendicular within 90 degrees of the previous neighbor becomes control1, and the
        // other one becomes control2.
        float tri[] = ratio < 90 ? sa : sb;

        float tro[] = ratio < 90 ? sb : sa;

        point.mControl1.set(point.x + tri[0], point.y + tri[1]);
        point.mControl2.set(point.x + tro[0], point.y + tro[1]);

        mCurve.updatePath(true);
    }

    /**
     * Wipes tool's state: cleans references to the command, curve and points.
     */
    @Override
    public void resetState() {

        // Drag state is reset first; then the command, curve, selection and candidate are dropped,
        // so draw and the handlers see no command.
        super.resetState();

        mSelectedPoint = null;

        mCommand = null;
        mCurve = null;

        mCandidate = null;
    }

    @Override
    public void draw(Canvas canvas) {

        // Nothing is drawn without a command or for an empty curve.
        if (mCommand == null || mCurve.isEmpty()) return;

        Log.i("draw", "BezierTool.draw mDrawShape=" + mDrawShape + ", mDrawControls=" + mDrawControls);

        if (mDrawShape) {
            if (mSingleCurveMode == true) {
                // These assignments write into the curve object itself, not only into this draw.
                mCurve.mFillColor = 0;
                mCurve.mStrokeWidth = 10;
                mCurve.mStrokeColor = Constants.VAR_SPEED_BEZIER_COLOR;
            }

            mCurve.draw(canvas);
        }

        if (mDrawControls)
            mCurve.drawPoints(true, mSelectedPoint, canvas, mControlsPaint);
    }

    @Override
    public void resetInternalState() {

        this.stopEditCommand(); // cancel editing curve

        // The command is released first; the curve object is kept and emptied.
        this.mCurve.clear(); // clear the curve
    }

    // -----------------

    @Override
    public void commitNewCommand() {
        if (this.mCommand != null) {
            CommandsManager.sInstance.commitCommand(this.mCommand);
        }
    }

    @Override
    public boolean commit() {

        // With a live command nothing is committed here; every branch returns true.
        if (mCommand != null) {
            return true;
        }

        if (mCurve != null && !mCurve.isEmpty()) {
            // Without a command, a copy of the curve is wrapped in a new command and committed.
            BezierCommand command = new BezierCommand(mCurve.copy());

            CommandsManager.sInstance.commitCommand(command);

            return true;

        } else return true;
    }

    @Override
    public boolean undo() {

        // Undo is delegated to the curve, and the selection is then cleared.
        mCurve.undo();

        mSelectedPoint = null;

        return true;
    }

    @Override
    public boolean containsExact(float x, float y) {
        return mCurve.containsExact(x, y);
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    public BezierPoint getSelectedPoint() {
        return mSelectedPoint;
    }

    @Override
    public void update(Observable observable, Object o) {
    }

}
