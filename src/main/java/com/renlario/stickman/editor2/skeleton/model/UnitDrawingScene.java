/*
 * Holds the one skeleton being edited: the unit of points and edges, the bone pictures that edges
 * point to by id, an undo manager and an autosave helper, all shared through getInstance.
 * processLoad, doLoad and doLoadTemplate each call reset first, then CustomUnitIO fills the shared
 * instance and the source path and name are recorded. Pictures are found by id in a linear list,
 * and getUsedPictures and isMultiframed walk the unit's edges so that only pictures some edge
 * refers to count. copyItem clears the shared scene, loads the source into a separate throwaway
 * scene and saves that under a new path.
 */
package com.renlario.stickman.editor2.skeleton.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.editor2.AppStatic;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UnitDrawingScene {

    public String mSrcName;
    public String mSrcPath;
    private static final String TAG = "unitdrawing";
    /**
     * Created eagerly; the constructor is private, so the only other instances are the throwaway
     * ones made inside copyItem.
     */
    private static UnitDrawingScene sInstance = new UnitDrawingScene();
    private EditUnit mUnit;
    private List<BonePicture> mPictures = new LinkedList<>();
    private UndoEditManager mUndoManager = new UndoEditManager(this);
    private RestoreUnit mRestoreUnit = new RestoreUnit(this);

    public static UnitDrawingScene getInstance() {
        return sInstance;
    }

    private UnitDrawingScene() {
        mUnit = EditUnit.makeInitUnit(false);
    }

    /**
     * Returns every part of the scene to a blank editor state; the load methods call this first so
     * nothing from an earlier item survives a load.
     */
    public void reset() {
        mUnit.reset();
        mUndoManager.cleanUndo();
        mPictures.clear();
        mSrcName = null;
        mSrcPath = null;
        mRestoreUnit.clear();
    }


    public EditUnit unit() {
        return mUnit;
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove entries change the
     * scene itself.
     */
    public List<BonePicture> getBonesPictures() {
        return mPictures;
    }

    /**
     * The crop is scaled down to the bones_elem_height dimension only when it is taller than that;
     * otherwise it is copied as a mutable ARGB_8888 bitmap so it can be drawn on. A black 100-unit
     * bone is then drawn from (dx, dy), with a larger dot at the start and a smaller one at the
     * end, all scaled by the same factor. For example, a 400-tall crop with h of 100 gives scale
     * .25, so the line runs from dx*.25 to (dx+100)*.25.
     */
    public static Bitmap makeThumb(Bitmap crop, int dx, int dy) {
        int h = (int) (StaticContextHolder.mCtx.getResources().getDimension(R.dimen.bones_elem_height));
        Bitmap orig;
        float scale = 1f;
        if (crop.getHeight() > h) {
            scale = ((float) h) / crop.getHeight();
            orig = Bitmap.createScaledBitmap(crop, (int) (crop.getWidth() * scale), h, true);
        } else {
            orig = crop.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas c = new Canvas(orig);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(5);
        p.setColor(Color.BLACK);
        c.drawLine(dx * scale, dy * scale, (dx + 100) * scale, dy * scale, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(dx * scale, dy * scale, 8, p);
        c.drawCircle((dx + 100) * scale, dy * scale, 4, p);
        return orig;
    }

    /**
     * An id of -1 means no picture and returns null even when createIfNone is set; for an unknown
     * id, createIfNone returns BonePicture.empty(), which this method does not add to mPictures.
     */
    public BonePicture getPictureById(int id, boolean createIfNone) {
        if (id == -1) {
            return null;
        }
        for (BonePicture l : mPictures) {
            if (l.mId == id) {
                return l;
            }
        }
        if (createIfNone) {
            return BonePicture.empty();
        }
        return null;
    }

    /**
     * The HashSet collapses edges that share a picture into one entry; edges with id -1 or an
     * unknown id add nothing.
     */
    Set<BonePicture> getUsedPictures() {
        Set<BonePicture> res = new HashSet<>();
        for (EditEdge e : mUnit.mEdges) {
            BonePicture pic = getPictureById(e.getPictureId(), false);
            if (pic != null) {
                res.add(pic);
            }
        }
        return res;
    }

    /**
     * Points are scaled about the unit's base point, so the base point stays where it is: at scale
     * .5, a point 10 units to its right ends up 5 units to its right. Every picture is scaled by
     * the same factor, and updateAssets runs last, after all positions have changed.
     */
    public void scale(float scale) {
        Matrix m0 = new Matrix();
        m0.setScale(scale, scale, mUnit.getBasePoint().x, mUnit.getBasePoint().y);

        for (EditPoint editPoint : mUnit.mPoints) {
            float[] pt = new float[]{editPoint.x, editPoint.y};
            m0.mapPoints(pt);
            editPoint.x = pt[0];
            editPoint.y = pt[1];
        }

        for (BonePicture pic : mPictures) {
            pic.scaleBy(scale);
        }

        mUnit.updateAssets();
    }

    /**
     * When register is false the picture is only returned, so getPictureById will never find it.
     */
    public BonePicture createEmptyPicture(int id, boolean register) {
        BonePicture empty = new BonePicture();
        empty.mId = id;
        if (register) {
            mPictures.add(empty);
        }
        return empty;
    }

    /**
     * Throws if the id is not registered; the trimmed copy is appended to the scene's list and
     * returned.
     */
    public BonePicture copy(int picture) {
        BonePicture src = getPictureById(picture, false);
        if (src == null) {
            throw new IllegalStateException();
        }
        BonePicture copy = src.trimmedCopy();
        mPictures.add(copy);
        return copy;
    }

    public List<EditEdge> getEdgesUsingPicture(int pictureId) {
        List<EditEdge> res = new LinkedList<>();
        for (EditEdge e : mUnit.mEdges) {
            if (e.getPictureId() == pictureId) {
                res.add(e);
            }
        }
        return res;
    }

    /**
     * The shared scene is reset first, so whatever was being edited is cleared. The source is
     * loaded into a fresh scene, renamed if a non-empty name is given, and saved to dst, reusing
     * thumb.png from the source archive; the slot name is dst's file name minus ".ati".
     */
    public static void copyItem(File src, File dst, boolean generateThumbs, @Nullable String newName) throws Exception {
        UnitDrawingScene edit = new UnitDrawingScene();

        UnitDrawingScene.getInstance().reset();

        CustomUnitIO.loadItemFromPath(src.getAbsolutePath(), edit);

        if (!TextUtils.isEmpty(newName)) {
            edit.unit().mMeta.name = newName;
        }

        Bitmap bitmap = ZipUtils.getBitmap(src, "thumb.png");
        String slotName = dst.getName().replace(".ati", "");
        CustomUnitIO.save(edit, dst.getAbsolutePath(), slotName, edit.unit().mPack, bitmap, generateThumbs);
    }

    /**
     * Trims every registered picture, whether or not any edge uses it.
     */
    void optimizeBitmaps() {
        List<BonePicture> ppicts = getBonesPictures();
        for (BonePicture ppict : ppicts) {
            ppict.trim();
        }
    }

    /**
     * Only pictures referenced by an edge are checked; a single one with more than one frame makes
     * the result true.
     */
    boolean isMultiframed() {
        for (BonePicture pict : getUsedPictures()) {
            if (pict.mFrames.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public UndoEditManager undoManager() {
        return mUndoManager;
    }

    public void writeUndo() {
        if (mUnit != null) {
            mUndoManager.writeState();
        }
    }

    public void undo() {
        mUndoManager.undo();
    }

    /**
     * When both extras are present load_path wins; when neither is present the scene is left
     * reset.
     */
    public void processLoad(Intent intent) throws Exception {
        reset();
        if (intent.hasExtra("load_path")) {
            doLoad(intent.getStringExtra("load_path"));
        } else if (intent.hasExtra("load_template")) {
            doLoadTemplate(intent.getStringExtra("load_template"));
        }
    }

    /**
     * Loads into the shared instance and records where the item came from, for example
     * "/x/hero.ati" gives the name "hero".
     */
    public void doLoad(String path) throws Exception {
        reset();
        CustomUnitIO.loadItemFromPath(path, getInstance());
        mSrcPath = path;
        mSrcName = new File(mSrcPath).getName().replace(".ati", "");
    }

    /**
     * The template is loaded like any file, so mSrcPath ends up pointing at the template. On
     * non-tablets the result is then shrunk to 60 percent through scale.
     */
    private void doLoadTemplate(String entry) throws Exception {
        reset();
        File tpl = new File(AppStatic.TEMPLATES_DIR, entry);
        doLoad(tpl.getAbsolutePath());
        if (!EnvUtils.isTablet(StaticContextHolder.mCtx)) {
            UnitDrawingScene.getInstance().scale(.6f);
        }
    }

    /**
     * All five conditions must hold; for example, a unit with one point but with undo history
     * available does not count as empty.
     */
    public boolean isEmpty() {
        return mUnit.mPoints.size() < 2
                && mSrcPath == null
                && mSrcName == null
                && mPictures.isEmpty()
                && !mUndoManager.isUndoAvailable();
    }

    public void onEditorOpened() {
        mRestoreUnit.autoload();
    }

    public void onAppExit() {
        Log.d(TAG, "autosaving item");
        mRestoreUnit.onAppExit();
    }
}
