package com.renlario.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.vector.CommandsManager;

import java.util.Observable;
import java.util.Observer;

import org.jetbrains.annotations.Nullable;

/**
 * Base for touch-editing tools. handleDown starts a gesture, handleMove applies deltas, and
 * handleUp ends it. Drag state is shared here.
 */
public abstract class BaseTool extends Observable implements Observer {

    /**
     * Текущая выделеная команда
     */
    @Nullable
    public BezierCommand mCommand = null;

    public interface OnSelectionChanged {
        /**
         * @param selectedCommand - Пустое значение соответствует сбросу выделения.
         */
        void onSelected(@Nullable BaseCommand selectedCommand);
    }

    public OnSelectionChanged mListener;

    public boolean mShowBBs = true;
    /**
     * Флаг включения/выключения отрисовки самой фигуры.
     */
    public boolean mDrawShape = true;

    public boolean mDrawControls = true;

    public void setBBVisible(boolean v) {
        mShowBBs = v;
    }

    /**
     * Сброс внутреннего состояния инструмента.
     */
    public void resetInternalState() {
    }

    /**
     * Создание новой команды для инструмента.
     */
    @Nullable
    public BaseCommand createNewCommand() {
        // The default is no command; only tools that create commands override this.
        return null;
    }

    public void startEditCommand(BaseCommand command) {
    }

    public void stopEditCommand() {
    }

    public boolean containsExact(float x, float y) {
        return false;
    }

    public ToolsManager.TOOL getType() {
        return null;
    }
    /**
     * Начало редактирования, которое может и не состояться.
     *
     * @return false если инструмент не распознал событие.
     */
    public abstract boolean handleDown(PointF p);

    public abstract boolean handleMove(PointF p);

    /**
     * Завершение редактирования, которое началось с handleDown.
     *
     * @return false если не распознал
     */
    public abstract boolean handleUp(PointF p);

    public abstract void onDoubleTap(PointF p);

    /**
     * Рисование инструмента.
     */
    public abstract void draw(Canvas canvas);

    /**
     * Resets the drag state of the tool.
     */
    public void resetState() {
        // These are sentinels. Float.MIN_VALUE is the smallest positive float, not the most
        // negative one. handleMove treats both coordinates equal to it as "no previous touch".
        mLastAngle = -Double.MIN_VALUE;
        mDraggingHandler = null;
        mDraggingShape = false;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
    }

    public void clear() {
        // A null selection tells the listener that the selection was reset.
        mCommand = null;

        if (mListener != null)
            mListener.onSelected(null);
    }

    /**
     * Сохраняет текущее состояние в менеджер отмены.
     */
    void commitUndo() {
        // Tools call this before changing a curve, so undo restores the state from before the
        // edit.
        CommandsManager.sInstance.commitToUndoManager();
    }

    // ----------------------
    // Drag state
    // ----------------------

    @Nullable
    public PointHandler mDraggingHandler;

    /**
     * Флаг, что двигаем фигуру целиком, а не ручку.
     */
    public boolean mDraggingShape = false;

    public double mLastAngle = -Double.MIN_VALUE;

    /**
     * Последние координаты касания,
     * сохраняются при любом изменении, чтобы вычислить дельту при следующем.
     */
    protected float mLastX = Float.MIN_VALUE,
            mLastY = Float.MIN_VALUE;

    public BaseTool() {
        // The paints are field initializers declared further down. Java runs those before the
        // constructor body, so they already exist here.
        mControlsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mControlsPaint.setColor(Color.parseColor("#33b5e5"));
        mControlsPaint.setAntiAlias(true);

        mDarkenPaint.setColor(Color.parseColor("#44111111"));
    }

    /**
     * Request to save all data to command.
     */
    public abstract boolean commit();

    /**
     * Добавление ссылки на живую команду в менеджер команд.
     */
    public void commitNewCommand() {
    }

    public boolean undo() {
        return false;
    }

    @Override
    public void update(Observable observable, Object o) { // This is observer interface

    }

    // -----------------------------
    // Paints

    protected Paint mControlsPaint = new Paint(),
            mDarkenPaint = new Paint();


}
