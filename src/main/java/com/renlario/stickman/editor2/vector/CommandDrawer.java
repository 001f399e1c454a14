/*
 * Renders the active command stack onto a caller's canvas through two screen-sized off-screen
 * bitmaps. draw() paints the commands below the current tool's command into the primary bitmap,
 * lets the tool draw its shape, paints the remaining commands into the secondary bitmap, and
 * finally draws the tool's controls, so the edited shape sits at its own depth. When the tool's
 * command is not in the stack it falls back to drawCommandsOnly(). initialiseNewBitmaps() must run
 * before any drawing, because both draw paths read the bitmaps and their sizes.
 */
package com.renlario.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.renlario.stickman.editor2.commands.BaseCommand;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.lansatro.commons.utils.ScrProps;

public class CommandDrawer {
    private Paint mDebugPaint = new Paint();
    private Paint mOpsPaint = new Paint();
    /**
     * One Canvas is reused for all off-screen drawing and is repointed with setBitmap before each
     * pass, so its target is whatever the last call set.
     */
    private Canvas mWorkingBitmapCanvas = new Canvas();

    public Bitmap mPrimaryBitmap;
    public Bitmap mSecondaryBitmap;

    public CommandDrawer(){
        mDebugPaint.setColor(Color.RED);
        mDebugPaint.setTextSize(18);
    }

    /**
     * Sizes both bitmaps to the screen dimensions from ScrProps; the secondary starts as a mutable
     * copy of the fresh primary, so both begin identical.
     */
    void initialiseNewBitmaps(){
        mPrimaryBitmap = Bitmap.createBitmap(ScrProps.screenWidth,ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
        mSecondaryBitmap =  mPrimaryBitmap.copy(Bitmap.Config.ARGB_8888,true);
    }

    void resetBitmaps(){
        mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
        mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Copies the background's initial bitmap into the primary bitmap at the origin; with no
     * background or no initial bitmap nothing is drawn.
     */
    private void drawInitialBitmapIfNeeded(CommandsManager manager){
        Bitmap initialBitmap = manager.getState().mBackground == null
                ? null
                : manager.getState().mBackground.mInitialBitmap;
        if (initialBitmap != null) {
            mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
            mWorkingBitmapCanvas.drawBitmap(initialBitmap,0,0,mOpsPaint);
        }
    }

    public void drawCommandsOnly(CommandsManager manager, Canvas canvas) {
        drawInitialBitmapIfNeeded(manager);
        // The fill colour comes from State, which returns 0 when no background is set.
        mOpsPaint.setColor(manager.getState().getFillColor());
        canvas.drawRect(0,0,mPrimaryBitmap.getWidth(),mPrimaryBitmap.getHeight(),mOpsPaint);

        // With an empty stack only the primary bitmap, holding the initial image and any earlier
        // contents, is shown.
        if (manager.stack().isEmpty()) {
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
            return;
        }

        mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);

        // Commands run in stack order, so later entries paint over earlier ones; hidden commands
        // are skipped.
        for (int i = 0; i < manager.stack().size(); i++) {
            BaseCommand c = manager.getCommand(i);
            if (c.mVisible)
                c.run(mWorkingBitmapCanvas, mPrimaryBitmap);
        }
        canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
    }

    public void draw(CommandsManager manager, Canvas canvas) {
        // The bitmaps are wiped only when some command reports opacity; otherwise earlier contents
        // stay under the new pass.
        if (manager.hasOpacity()) {
            mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
            mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
        }
        drawInitialBitmapIfNeeded(manager);
        if (!manager.mNoClip)
            canvas.clipRect(new Rect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight()));
        canvas.drawColor(manager.getState().getFillColor());
        if (manager.stack().isEmpty()) {
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
            return;
        }
        // Index of the tool's command, or -1 when the tool has none or it is not in the stack. For
        // stack ids [4,7,9] and tool command id 7 the index is 1: command 4 goes to the primary
        // bitmap, the tool draws in place of 7, and 9 goes to the secondary bitmap.
        int currentToolIdx =
                (ToolsManager.getCurrentTool().mCommand == null) ?
                        -1 :
                        manager.findCommandIndexById(ToolsManager.getCurrentTool().mCommand.id);

        if (currentToolIdx == -1) {
            drawCommandsOnly(manager, canvas);
            return;
        }

        mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);

        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Each lower command's stack index is also drawn in red at its centre, and its id is
        // appended to sb.
        for (; i < currentToolIdx; i++) {
            BaseCommand c = manager.getCommand(i);
            sb.append(c.id).append(":");
            if (c.mVisible) {
                c.run(mWorkingBitmapCanvas, mPrimaryBitmap);
                mDebugPaint.setColor(Color.RED);
                PointF p = c.center();
                if (p != null)
                    mWorkingBitmapCanvas.drawText("" + manager.stack().indexOf(c), p.x, p.y, mDebugPaint);
            }

        }
        canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);

        Log.i("draw", "CommandDrawer.draw drawing the tool");
        // The tool draws twice: here only its shape, between the lower and upper commands, and
        // later only its controls.
        ToolsManager.getCurrentTool().mDrawControls = false;
        ToolsManager.getCurrentTool().mDrawShape = true;
        ToolsManager.getCurrentTool().draw(canvas);
        sb.append(String.format("TOOL(%s)", ToolsManager.getCurrentTool().getType()));


        // Skips the tool's own index, since the tool has already drawn that command's shape and
        // running it would paint it twice.
        i++;
        //draw rest of commands
        mWorkingBitmapCanvas.setBitmap(mSecondaryBitmap);
        for (; i < manager.stack().size(); i++) {
            BaseCommand c = manager.getCommand(i);
            if (c.mVisible) {
                sb.append(c.id).append(":");
                c.run(mWorkingBitmapCanvas, mSecondaryBitmap);
                mDebugPaint.setColor(Color.GREEN);
                PointF p = c.center();
                if (p != null)
                    mWorkingBitmapCanvas.drawText("" + manager.stack().indexOf(c), p.x, p.y, mDebugPaint);
            }
        }
        canvas.drawBitmap(mSecondaryBitmap, 0, 0, null);
        Log.i("draw", "CommandDrawer.draw draw controls elements");
        // Controls are drawn last so their handles stay above every command.
        ToolsManager.getCurrentTool().mDrawShape = false;
        ToolsManager.getCurrentTool().mDrawControls = true;
        ToolsManager.getCurrentTool().draw(canvas);
    }
}
