/*
 * Singleton front end over the editor's command stack, which it fetches from State on every call
 * so it follows whichever background, bone frame or plain stack is active. It adds, removes,
 * reorders and hit-tests commands, snapshots the stack to UndoRedoManager in deleteCommand, and
 * hands drawing to its CommandDrawer. init() must run before drawing, getCanvasSize or
 * calculateJoinedBB, because they read the drawer's primary bitmap.
 */
package com.renlario.stickman.editor2.vector;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.commands.UndoRedoManager;
import com.renlario.stickman.editor2.tools.ToolsManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class CommandsManager {
    private float mScale = 1f;
    public boolean mNoClip = false;
    public static final CommandsManager sInstance = new CommandsManager();

    public CommandDrawer mCommandDrawer = new CommandDrawer();

    private CommandsManager(){
    }

    /**
     * Resolved on every call rather than cached, so a background or bone change in State is seen
     * at once.
     */
    CommandStack stack(){
        return getState().getStack();
    }

    public State getState(){
        return State.sInstance;
    }

    public void init(){
        mCommandDrawer.initialiseNewBitmaps();
    }

    int[] getCanvasSize(){
        return new int[]{
                mCommandDrawer.mPrimaryBitmap.getWidth(),
                mCommandDrawer.mPrimaryBitmap.getHeight()};
    }

    /**
     * Returns null for an index at or past the end; a negative index goes straight to the list.
     */
    public synchronized BaseCommand getCommand(int i){
        if (i >= stack().size()) return null;
        return stack().get(i);
    }

    public boolean commitCommand(@NonNull BaseCommand command){
        return stack().add(command);
    }

    public void commitCommands(@NonNull BaseCommand... commands){
        for (BaseCommand c: commands)
            commitCommand(c);
    }

    /**
     * Linear scan returning the position of the first command with that id, or -1 when none
     * matches.
     */
    public int findCommandIndexById(int id){
        for (BaseCommand c : stack())
            if (c.id == id)
                return stack().indexOf(c);
        return -1;
    }

    public void drawCommandsOnly(Canvas cv){
        mCommandDrawer.drawCommandsOnly(this, cv);
    }

    public void draw(Canvas cv){
        mCommandDrawer.draw(this,cv);
    }

    /**
     * True as soon as any command reports opacity; the drawer uses this to decide whether to wipe
     * its bitmaps.
     */
    boolean hasOpacity() {
        for (BaseCommand c : stack())
            if (c.hasOpacity())
                return true;
        return false;
    }

    /**
     * Walks from the top of the stack down, so candidates are ordered top first and getFirst()
     * yields the topmost command containing the point other than except. For stack [A,B,C] with A
     * and C containing the point, candidates are [C,A] and C is returned.
     */
    public BaseCommand findCommandInPoint(PointF pointF, BaseCommand except){
        LinkedList<BaseCommand> candidates = new LinkedList<>();
        Iterator<BaseCommand> iter = stack().descendingIterator();
        if (!iter.hasNext()) return null;
        while (iter.hasNext()){
            BaseCommand c = iter.next();
            if (c.containsExact(pointF) && c != except) {
                candidates.add(c);
            }
        }
        if (candidates.size()==0) return null;
        else return candidates.getFirst();
    }

    /**
     * Before a tool switch: ends a bezier tool's initial drawing mode on its command, drops
     * trivial commands, then wipes the drawer's bitmaps.
     */
    public void preToolChange(){
        if (ToolsManager.getCurrentTool().getType() == ToolsManager.TOOL.BEZIER
                && ToolsManager.getCurrentTool().mCommand!=null) {
            ToolsManager.getCurrentTool().mCommand.mInitialDrawingMode = false;
        }
        deleteTrivialCommands();
        redraw();
    }

    /**
     * Removal goes through the iterator, since removing through the list inside a for-each would
     * throw ConcurrentModificationException.
     */
    public void deleteTrivialCommands(){
        for (Iterator<BaseCommand> iterator = stack().iterator(); iterator.hasNext();) {
            if (iterator.next().isTrivial())
                iterator.remove();
        }
    }

    /**
     * Only erases the drawer's bitmaps; the next draw call repaints them.
     */
    public void redraw() {
        mCommandDrawer.resetBitmaps();
    }

    public void deleteCommand(BaseCommand baseCommand) {
        if (baseCommand == null) return;
        // The snapshot is taken before removal so an undo brings the command back.
        commitToUndoManager();
        stack().remove(baseCommand);
    }

    /**
     * Up means toward the end of the stack, where commands are drawn later and so on top.
     */
    public boolean canGoUp(BaseCommand command){
        if (command==null) return false;
        return stack().indexOf(command) != stack().size()-1;
    }

    /**
     * Down means toward index 0, drawn earlier and so underneath.
     */
    public boolean canGoDown(BaseCommand command){
        if (command==null) return false;
        return stack().indexOf(command) != 0;
    }

    public boolean goDown(BaseCommand command){
        if (command==null || !canGoDown(command)) return false;
        int i = stack().indexOf(command);
        Collections.swap(stack(),i,i-1);
        return true;
    }

    public boolean goUp(BaseCommand command){
        if (command==null || !canGoUp(command)) return false;
        int i = stack().indexOf(command);
        Collections.swap(stack(),i,i+1);
        return true;
    }

    /**
     * The command must be in the stack and not at index 0, otherwise get throws.
     */
    public BaseCommand below(BaseCommand command) {
        int i = stack().indexOf(command);
        return stack().get(i-1);
    }

    /**
     * The copy gets a new id and its curve is shifted by 30,30, so a point at (100,50) moves to
     * (130,80); it is added on top of the stack.
     */
    public BezierCommand copyCurrent(BezierCommand command){
        if (command==null) return null;
        BezierCommand newC = command.copy();
        newC.genNewId();
        newC.mCurve.shiftBy(30,30);
        commitCommand(newC);
        return newC;
    }

    /**
     * Union of the non-trivial commands' bounding boxes, clamped to the canvas; each such command
     * is cast to BezierCommand. Boxes (-10,5,50,40) and (20,0,900,60) on a 720×1280 canvas give
     * (0,0,720,60). An empty or all-trivial stack leaves minx at Float.MAX_VALUE, so null is
     * returned, as it is when the union starts right of or below the canvas.
     */
    public RectF calculateJoinedBB(){
        // The maxima start at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive
        // float, not the most negative.
        float minx = Float.MAX_VALUE,
              miny = Float.MAX_VALUE,
              maxx = -Float.MAX_VALUE,
              maxy = -Float.MAX_VALUE;
        for (BaseCommand c : stack()) {
            if (c.isTrivial())
                continue;
            RectF b = ((BezierCommand) c).mCurve.getBoundingBox().update();
            if (b.top < miny)
                miny = b.top;
            if (b.bottom > maxy)
                maxy = b.bottom;
            if (b.left < minx)
                minx = b.left;
            if (b.right > maxx)
                maxx = b.right;
        }
        int cw = mCommandDrawer.mPrimaryBitmap.getWidth();
        int ch = mCommandDrawer.mPrimaryBitmap.getHeight();
        if (minx >= cw || miny>=ch) return null;
        maxx = (maxx > cw) ? cw : maxx;
        maxy = (maxy > ch)? ch : maxy;
        minx = (minx<0) ? 0 : minx;
        miny = (miny<0) ? 0 : miny;
        return new RectF(minx,miny,maxx,maxy);
    }

    public void setScaleFactor(float scaleFactor) {
        this.mScale = scaleFactor;
    }

    public float getScaleFactor(){
        return mScale;
    }

    /**
     * Empties both the stack and the undo history.
     */
    public void clear() {
        stack().clear();
        UndoRedoManager.sInstance.clear();
    }

    public void commitToUndoManager() {
        UndoRedoManager.sInstance.commit(stack());
    }

    /**
     * Refills the existing stack object from the snapshot, so State keeps the same instance;
     * nothing happens without snapshots.
     */
    public void undo() {
        if (UndoRedoManager.sInstance.hasSnapshots()){
            stack().clear();
            stack().addAll(UndoRedoManager.sInstance.undo());
        }
    }

    public void setNewStack(CommandStack stack) {
        // clear() also wipes the undo history, so the new stack starts with none.
        clear();
        stack().addAll(stack);
    }
}
