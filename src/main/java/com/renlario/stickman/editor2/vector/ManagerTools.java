/*
 * Builds saved background output from the live editor: a screenshot of the commands, a thumbnail,
 * and a copy of the stack with a full-canvas background shape at the bottom. doCreateBg() picks
 * the destination file from State, gathers all three through getBgResult(), writes them with
 * SaveTools, and returns an Intent carrying the file path and name. Both need State to hold a
 * background and CommandsManager.init() to have created the drawer's bitmaps.
 */
package com.renlario.stickman.editor2.vector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.fingerpaint.SaveTools;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;

import java.io.File;
import java.io.IOException;

public class ManagerTools {
    private static final String TAG = "ManagerTools";

    /**
     * Draws only commands
     */
    public static Bitmap screenshot() {
        CommandsManager m = CommandsManager.sInstance;
        // The bitmap is canvas-sized and filled through drawCommandsOnly, so tool shapes and
        // controls are left out.
        Bitmap bmp = Bitmap.createBitmap(m.mCommandDrawer.mPrimaryBitmap.getWidth(),
                m.mCommandDrawer.mPrimaryBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.TRANSPARENT);
        Canvas cv = new Canvas(bmp);
        m.mCommandDrawer.drawCommandsOnly(m, cv);
        return bmp;
    }


    /**
     * Updates and returns the State's own Bg2 object rather than a new one; result recaptures the
     * result bitmap and commands replaces its command stack.
     */
    public static Bg2 getBgResult(CommandsManager manager, boolean result, boolean commands) {
        Bg2 b = manager.getState().mBackground;
        if (result) {
            b.mResultBitmap = screenshot();
        }

        int [] canvasSize = manager.getCanvasSize();
        // The scale maps the shorter canvas side onto the thumbnail width: a 720×1280 canvas and a
        // 200-pixel width give 200/720≈0.278, so the canvas becomes about 200×356 and anything
        // past the thumbnail's height is cut off.
        float minSize = Math.min(canvasSize[0],canvasSize[1]);
        float scaleFactor = (SaveTools.Bg.THUMB_SIZE[0])/minSize;
        Matrix mux = new Matrix();
        mux.setScale(scaleFactor, scaleFactor);
        b.mThumb = Bitmap.createBitmap(SaveTools.Bg.THUMB_SIZE[0],
                SaveTools.Bg.THUMB_SIZE[1], Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b.mThumb);
        // Adds bitmap filtering to every draw on this canvas so the downscale is smoothed.
        c.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.FILTER_BITMAP_FLAG));
        // The fill colour goes down first so transparent parts of the screenshot show the
        // background colour.
        b.mThumb.eraseColor(b.mFillColor);
        c.drawBitmap(
                b.mResultBitmap==null? screenshot(): b.mResultBitmap,
                mux,
                null);
        if (commands) {
            // A closed rectangle covering the canvas, filled with the background colour and with
            // no stroke, is inserted at index 0 so it is drawn first, under every copied command.
            b.mCommands = manager.stack().copy();
            BezierCurve bg = new BezierCurve();
            bg.addPoints(new BezierPoint(0, 0));
            bg.addPoints(new BezierPoint(canvasSize[0],0));
            bg.addPoints(new BezierPoint(canvasSize[0],canvasSize[1]));
            bg.addPoints(new BezierPoint(0,canvasSize[1]));
            bg.setClosed(true);
            bg.mFillColor = manager.getState().mBackground.mFillColor;
            bg.mStrokeColor = Color.TRANSPARENT;
            bg.mStrokeWidth = 0;
            BezierCommand bgCommand = new BezierCommand(bg);
            bgCommand.mName = "background";
            b.mCommands.add(0, bgCommand);
        }
        return b;
    }
    public static Intent doCreateBg(CommandsManager manager) throws IOException {
        // we need to create a bg
        File des;
        String name;
        State state= manager.getState();
        if (state.mBackground==null) throw new IllegalStateException();
        // A stored path means overwriting that file under the stored name; otherwise a new
        // timestamp-named zip is placed in the State directory, creating its parent folders.
        if (!TextUtils.isEmpty(state.mBgPath)) {
            name = state.mBgName;
            des = new File(state.mBgPath);
            Log.d(TAG, "Saving bg "+state.mBgName+" to "+ state.mBgPath);
        } else {
            name = "" + System.currentTimeMillis();
            des = new File(state.mDir, name + ".zip");
            des.getParentFile().mkdirs();
        }
        Bg2 b = getBgResult(manager, true, true);
        // The stored name can be empty even when a path was given, so a timestamped name is used
        // instead.
        if (TextUtils.isEmpty(name)) name = "bg" + System.currentTimeMillis();
        SaveTools.saveStickmanBg2(b, des);
        Intent i = new Intent();
        i.putExtra(State.EXTRA_BM_PATH, des.getAbsolutePath());
        i.putExtra(State.EXTRA_NAME, name);
        Log.d(TAG, "Created bg "+name+" to "+des.getAbsolutePath());
        return i;
    }
}
