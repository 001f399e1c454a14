/*
 * Sorts background strings into four kinds by their shape: solid colour, embedded asset, external
 * pack and user-made archive. It then turns each kind into a thumbnail, timestamp, file path or
 * drawing. The static helpers work on raw strings. An instance only wraps one string, delegates to
 * those helpers, and compares and hashes by that string. BgDrawer paints either the cached bitmap
 * placed by a PictureMove or a rectangle filled with the solid colour over the scene size.
 */
package com.renlario.stickman.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.background.BackgroundBitmapsHeap;
import com.renlario.stickman.features.background.BackgroundUtils;
import com.renlario.stickman.features.background.PictureMove;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundData {
    public static final String USERMADE_PREFIX = "usermade:";
    public static String WHITE_SOLID="#ffffff";
    private String mStringBg = WHITE_SOLID;
    public enum BG_TYPE{
        BG_EMBEDDED,
        BG_SOLID,
        BG_PACK,
        BG_USER_MADE,
    }
    /**
     * The pack pattern is checked before the usermade prefix, and any string without a colon
     * counts as a colour. For example, "#ff0000" gives BG_SOLID, "pack.name:sky" gives BG_PACK,
     * "usermade:mine" gives BG_USER_MADE and "forest:tree" gives BG_EMBEDDED. A null string throws
     * NullPointerException from contains.
     */
    public static BG_TYPE getBgType(String stringBg){
        if (stringBg.contains(":")){
            if (stringBg.matches(".+\\..+:.+"))
                return BG_TYPE.BG_PACK;
            if (stringBg.startsWith(USERMADE_PREFIX)){
                return BG_TYPE.BG_USER_MADE;
            }
            return BG_TYPE.BG_EMBEDDED;
        }
        return BG_TYPE.BG_SOLID;
    }
    @Deprecated
    public static boolean isVector(String stringBg) throws IOException {
        if (getBgType(stringBg)==BG_TYPE.BG_EMBEDDED)
            return "common".equals(Scene.extractSceneName(stringBg));
        else if (getBgType(stringBg)==BG_TYPE.BG_USER_MADE) {
            return ZipUtils.hasFile(makePathToUsermade(stringBg), "bg.svg");
        }
        return false;
    }
    /**
     * Embedded thumbnails are read from bgs/<scene>/<name>/thumb.png, using "common" as the scene
     * when the scene part is empty. Solid colours become a THUMB_SIZE square filled with that
     * colour, and archives supply their own thumb.png. A null result is replaced by the stub
     * bitmap, while IOExceptions from opening propagate.
     */
    public static Bitmap getThumb(String stringBg, BitmapFactory.Options options) throws IOException {
        Bitmap res = null;
        switch (getBgType(stringBg)){
            case BG_EMBEDDED:
                String unitName = Scene.extractOwnName(stringBg);
                String sceneName = Scene.extractSceneName(stringBg);
                InputStream is = null;
                try {
                    Context context = StickmanApp.sInstance;
                    if (!TextUtils.isEmpty(sceneName)){
                        is = context.getAssets().open(makePathToOwn(sceneName, unitName)+ "/thumb.png");
                    }else {
                        is = context.getAssets().open(makePathToOwn("common", unitName)+ "/thumb.png");
                    }
                    res = BitmapFactory.decodeStream(is, null, options);
                }finally {
                    // The stream is closed even when opening or decoding throws.
                    IOUtils.closeQuietly(is);
                }
                break;
            case BG_USER_MADE:
                res = ZipUtils.getBitmap(findArchiveOfUsermade(stringBg), "thumb.png", options);
                break;
            case BG_SOLID:
                res = Bitmap.createBitmap(ScrProps.THUMB_SIZE,ScrProps.THUMB_SIZE, Bitmap.Config.ARGB_8888);
                res.eraseColor(Color.parseColor(stringBg));
                break;
            case BG_PACK:
                // The decode options are not passed for pack thumbnails.
                res = ZipUtils.getBitmap(pathToExternalPackZip(stringBg), "thumb.png");
                break;
        }
        return res==null ? BackgroundUtils.sStubBitmap : res;
    }
    /**
     * Only user-made backgrounds have a timestamp, which is their archive's modification time.
     * That lookup throws IllegalStateException if neither directory has the archive; every other
     * kind returns 0.
     */
    public static long getTimestamp(String stringBg){
        switch (getBgType(stringBg)){
            case BG_EMBEDDED:
                break;
            case BG_USER_MADE:
                return findArchiveOfUsermade(stringBg).lastModified();
            case BG_SOLID:
                break;
            case BG_PACK:
                break;
        }
        return 0;
    }
    /**
     * The writable directory is searched before the read-only one, and the name is the part after
     * the colon plus ".zip".
     */
    public static File findArchiveOfUsermade(String stringBackground){
        File pathToZip = new File(StickmanApp.CUSTOM_BG_DIR, Scene.extractOwnName(stringBackground)+".zip");
        if (pathToZip.exists()){
            return pathToZip;
        }
        pathToZip = new File(StickmanApp.CUSTOM_BG_DIR_RO, Scene.extractOwnName(stringBackground)+".zip");
        if (pathToZip.exists()){
            return pathToZip;
        }
        throw new IllegalStateException("No bg archive for "+stringBackground);
    }
    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public static int getSolid(String stringBg) {
        return Color.parseColor(stringBg);
    }
    public static class BgDrawer {
        /**
         * These are shared by all draw calls, and each call resets them before use.
         */
        private static Matrix sOpMatrix = new Matrix();
        private static Paint sOpPaint = new Paint();

        /**
         * The colour filter applies to both branches. Bitmaps come from BackgroundBitmapsHeap,
         * keyed by the background string.
         */
        public static void draw(String stringBg, Canvas cnv, PictureMove move, Scene scene, ColorFilter cFilter, PictureMove cMove) {
            sOpPaint.reset();
            sOpPaint.setColorFilter(cFilter);

            if (BackgroundData.getBgType(stringBg) != BG_TYPE.BG_SOLID) {
                sOpMatrix.reset();
                move.setMoveToMatrix(sOpMatrix);
                cnv.drawBitmap(BackgroundBitmapsHeap.getInstance().get(stringBg), sOpMatrix, sOpPaint);
            } else {
                int color = BackgroundData.getSolid(stringBg);
                sOpPaint.setStyle(Paint.Style.FILL);
                sOpPaint.setColor(color);
                // The fill covers the whole scene from the origin and does not use the move.
                cnv.drawRect(0, 0, scene.mSize.w, scene.mSize.h, sOpPaint);
            }
        }
    }
    public BackgroundData(String bg) {
        mStringBg = bg;
    }

    @Deprecated
    public boolean isSolid() {
        return getBgType(mStringBg)==BG_TYPE.BG_SOLID;
    }
    public static boolean isSolid(String stringBg){
        return getBgType(stringBg)==BG_TYPE.BG_SOLID;
    }
    public boolean isBm() {
        return !isSolid();
    }
    public Bitmap getBm(Scene scene){
        return BackgroundBitmapsHeap.getInstance().get(mStringBg);
    }
    public BG_TYPE getType() {
        return getBgType(mStringBg);
    }

    @Override
    public String toString() {
        return mStringBg;
    }
    /**
     * For example, ("forest", "tree") gives "bgs/forest/tree".
     */
    public static String makePathToOwn(String wt, String bg){
        return "bgs/"+wt+"/"+bg;
    }
    /**
     * This always points into the writable directory, even when the archive exists only in the
     * read-only one.
     */
    public static String makePathToUsermade(String stringBg) {
        String bgName = Scene.extractOwnName(stringBg);
        return (new File(StickmanApp.CUSTOM_BG_DIR, bgName+".zip")).getAbsolutePath();
    }
    public static String makePathToUsermadeRO(String stringBg) {
        String bgName = Scene.extractOwnName(stringBg);
        return (new File(StickmanApp.CUSTOM_BG_DIR_RO, bgName+".zip")).getAbsolutePath();
    }

    /**
     * The scene part selects the pack directory and the name part selects the archive, giving
     * <pack bgs dir>/<name>.zip.
     */
    public static String pathToExternalPackZip(String stringBg){
        String bgName = Scene.extractOwnName(stringBg);
        return ExternalPack.getPath(Scene.extractSceneName(stringBg),ExternalPack.ASSET.BGS)+"/"+bgName+".zip";
    }
    /**
     * Returns null when the pack archive is absent. Otherwise bg.png is extracted next to the
     * archive and renamed to <name>.png, and that absolute path is returned.
     */
    public static String prepareExternalPackBg(String stringBg) throws IOException {
        File zipFile = new File(pathToExternalPackZip(stringBg));
        if (!zipFile.exists()){
            return null;
        }
        File dir = zipFile.getParentFile();
        ZipUtils.unpack(zipFile.toString(), "bg.png", dir.toString());
        String bgName = Scene.extractOwnName(stringBg);
        File bgFile = new File(dir, "bg.png");
        File finalFile = new File(dir, bgName+".png");
        bgFile.renameTo(finalFile);
        return finalFile.getAbsolutePath();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==null || !(obj instanceof BackgroundData))
            return false;
        return TextUtils.equals(((BackgroundData) obj).mStringBg, mStringBg);
    }

    @Override
    public int hashCode() {
        // A null string hashes to 0 instead of throwing.
        return TextUtils.isEmpty(mStringBg) ? 0 : mStringBg.hashCode();
    }
}
