/*
 * Holds one background: its command stack, an optional starting bitmap, a rendered result, a
 * thumbnail and a fill colour; instances come only from empty(), which supplies a fresh stack.
 */
package com.renlario.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Bg2 {
    public static final int[] THUMB_SIZE = {196,196};

    public Bitmap mResultBitmap;
    public Bitmap mInitialBitmap;
    public CommandStack mCommands;

    public int mFillColor = Color.WHITE;
    public String mName = "bg"+System.currentTimeMillis();

    private Bg2(){

    }

    public static Bg2 empty(){
        Bg2 b = new Bg2();
        b.mCommands = new CommandStack();
        return b;
    }

    public Bitmap mThumb;
}
