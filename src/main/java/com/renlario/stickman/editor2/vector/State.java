/*
 * Editor-wide singleton holding the mode, the paths read from the launching Intent and the model
 * being edited: a background, a bone animation or a plain stack. getStack() picks the stack in
 * that order of priority, so whichever model is set decides where every CommandsManager operation
 * goes. Mode and background changes are posted on the default EventBus.
 */
package com.renlario.stickman.editor2.vector;

import android.content.Intent;
import android.text.TextUtils;

import com.renlario.stickman.editor2.AppStatic;
import com.renlario.stickman.editor2.events.EditorStateUpdated;
import com.renlario.stickman.editor2.events.ModelUpdated;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

// holds the state of the editor
public class State {
    public static final String ACTION_BG_COLOR = "bg_color";
    public static final String EXTRA_BG_COLOR = "bg_color_extra";

    /**
     * Keys for Intent extras exchanged between the editor and the screens that start it.
     */
    public static final String EXTRA_BM_PATH = "path",
            EXTRA_SVG_PATH = "svg_path",
            EXTRA_ONION_PATH = "onion_path",
            EXTRA_TEMP_DIR="temp_dir",
            EXTRA_YPAD = "ypad",
            EXTRA_XPAD = "xpad",
            EXTRA_BONEPIC_LENGTH = "edge_length",
            EXTRA_BONEPIC_ID = "edge_id", EXTRA_EDGE_BUNDLE = "edge_bundle",
            EXTRA_NAME = "name", EXTRA_BG = "draw_bg",
            EXTRA_EDIT_BG_PATH = "edit_bg_path",
            EXTRA_EDIT_BG_NAME = "edit_bg_name",
            EXTRA_PICTURE_ARCHIVE = "pic_archive",
            EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest",
            EXTRA_META = "meta";

    public static final State sInstance = new State();

    /**
     * The mode event is posted before the paths below are assigned, so subscribers reacting to it
     * still see the previous paths; the directory falls back to AppStatic.EXTERNAL_UTIL_DIR when
     * no temp dir, or an empty one, was passed.
     */
    public void init(Intent extras) {
        setBgMode(extras.getBooleanExtra(EXTRA_BG, false));
        mBgPath = extras.getStringExtra(EXTRA_EDIT_BG_PATH);
        mBgName = extras.getStringExtra(EXTRA_EDIT_BG_NAME);
        String tempDir = extras.getStringExtra(EXTRA_TEMP_DIR);

        mDir = new File((TextUtils.isEmpty(tempDir))? AppStatic.EXTERNAL_UTIL_DIR:tempDir);
    }

    // Bg mode ---------------------------
    public boolean mBgMode = false;
    // outer vars
    public String mBgPath, mBgName, mMeta;

    public void setBgMode(boolean bg){
        mBgMode = bg;
        EventBus.getDefault().post(new EditorStateUpdated());
    }

    // Either Background or Bone animation ----------------------------------

    public CommandStack mPureStack;
    public void initPureStack(){
        mPureStack = new CommandStack();
    }
    /**
     * A background wins over a bone, and a bone over the plain stack; with none of them set and
     * initPureStack() never called this throws IllegalStateException.
     */
    public CommandStack getStack() {
        if (mBackground!=null)
            return mBackground.mCommands;
        if (mBone!=null)
            return mBone.activeFrame().mCommands;
        if (mPureStack==null) throw new IllegalStateException();
        return mPureStack;
    }

    public File mDir;

    // Background specific vars -------------------------------------------

    public Bg2 mBackground;

    /**
     * Clearing the bone makes getStack() return this background's stack from now on.
     */
    public void setBackground(Bg2 b) {
        mBackground = b;
        mBone = null;
        EventBus.getDefault().post(new ModelUpdated(true));
    }

    /**
     * Gives 0 without a background, which drawing uses as the canvas fill.
     */
    public int getFillColor() {
        return mBackground == null?
                0
                : mBackground.mFillColor;
    }
    // Anim specific
    public VectorBone mBone;
}
