/*
 * Keeps an ordered list of drawing commands. Moves, rotations and scales are applied to every
 * command alike, and undo drops the newest command. The bounding box is the union of the commands'
 * boxes. clone builds a deep copy through each command's copy().
 */
package com.renlario.stickman.editor2.fingerpaint.commands;

import android.graphics.RectF;

import java.util.LinkedList;

public class CommandsQueue implements Cloneable {
    public LinkedList<ICommand> mList = new LinkedList<>();

    public void eraseCommands() {
        mList.clear();
    }

    /**
     * Starts from an empty rect, so an empty queue yields (0,0,0,0); when ignoreErase is true,
     * EraseCommand boxes are skipped.
     */
    public RectF getCommandsBB(boolean ignoreErase){
        RectF res = new RectF();
        for (ICommand cmd : mList) {
            if (!ignoreErase || !(cmd instanceof EraseCommand)) {
                if (cmd.boundingBox() != null) res.union(cmd.boundingBox());
            }
        }
        return res;
    }

    public int size(){
        return mList.size();
    }

    public void add(ICommand cmd) {
        mList.add(cmd);
    }

    public void moveCommands(float dx, float dy) {
        for (ICommand cmd : mList){
            cmd.offset(dx, dy);
        }
    }

    public void rotateCommands(float degree, float[] bboxOfPathsCenter) {
        for (ICommand cmd : mList){
            cmd.rotate(degree, bboxOfPathsCenter);
        }
    }

    public void scaleCommands(float sk, float[] bboxCenter) {
        for (ICommand cmd : mList){
            cmd.scale(sk, bboxCenter);
        }
    }

    /**
     * Returns false only when the queue is already empty; otherwise the most recently added
     * command is removed.
     */
    public boolean undo() {
        if (mList.isEmpty()) return false;
        mList.pollLast();
        return true;
    }
    @Override
    public CommandsQueue clone() {
        CommandsQueue result = new CommandsQueue();
        for (int i = 0; i < mList.size();i++){
            ICommand cmd = mList.get(i);
            result.mList.add(cmd.copy());
        }

        return result;
    }
}
