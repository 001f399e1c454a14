package com.renlario.stickman.features.background;

import java.util.HashMap;
import java.util.Map;

public class BgUndoState {
    /**
     * Frame index to a copy of that frame's background move, one entry per frame at snapshot time.
     */
    Map<Integer, PictureMove> mBgMoves = new HashMap<>();
    /**
     * Frame index to that frame's background name at snapshot time.
     */
    Map<Integer, String> mBgNames = new HashMap<>();
}
