/*
 * Packs finished backgrounds into zip archives and rasterizes bone pictures frame by frame. The
 * background savers replace the target file with a new zip that always holds thumb.png, plus
 * bg.png when a bitmap is present and bg.svg when commands are present. isBgVector later tells the
 * two kinds of archive apart by looking for bg.svg. saveBonePicture first renders each non-empty
 * frame of a BonePicture into a bitmap, all sharing one bounding box. It then hands the picture to
 * CustomUnitIO and returns the packed data inside an Intent. Bg is the data holder that
 * saveStickmanBg reads.
 */
package com.renlario.stickman.editor2.fingerpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.editor2.vector.Bg2;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SaveTools {
    public static void saveStickmanBg(SaveTools.Bg bg, File stickman) throws IOException {
        ZipOutputStream zos = null;

        try {
            // Any existing archive is replaced outright rather than updated.
            if (stickman.exists()) {
                stickman.delete();
            }
            stickman.createNewFile();

            zos = new ZipOutputStream(new FileOutputStream(stickman));

            // thumb.png is written without a null check, so mThumb must be set before this is
            // called.
            zos.putNextEntry(new ZipEntry("thumb.png"));
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            if (bg.mBitmap != null) {
                zos.putNextEntry(new ZipEntry("bg.png"));
                bg.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            if (bg.mCommands != null) {
                // SVGSerializer.save leaves the zip stream open, so closeEntry here can finish the
                // entry.
                zos.putNextEntry(new ZipEntry("bg.svg"));
                SVGSerializer.save(bg.mCommands, zos);
                zos.closeEntry();
            }

        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

    public static boolean isBgVector(String filePath) throws IOException {
        // A missing file counts as not vector and is never opened. Otherwise the archive is
        // checked for bg.svg, which the savers here write only when commands exist.
        return new File(filePath).exists() && ZipUtils.hasFile(filePath, "bg.svg");
    }


    /**
     * Uses the same archive layout as saveStickmanBg, but takes the picture from mResultBitmap and
     * the vector commands from a Bg2.
     */
    public static void saveStickmanBg2(Bg2 bg, File stickman) throws IOException {
        ZipOutputStream zos = null;

        try {
            if (stickman.exists()) {
                stickman.delete();
            }
            stickman.createNewFile();

            zos = new ZipOutputStream(new FileOutputStream(stickman));

            zos.putNextEntry(new ZipEntry("thumb.png"));
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            if (bg.mResultBitmap != null) {
                zos.putNextEntry(new ZipEntry("bg.png"));
                bg.mResultBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            if (bg.mCommands != null) {
                zos.putNextEntry(new ZipEntry("bg.svg"));
                SVGSerializer.save(bg.mCommands, zos);
                zos.closeEntry();
            }

        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

    public static Intent saveBonePicture(Activity context, BonePicture bonePicture, float edgePx, int pictureLine) {
        try {
            // Rasterizing fills in each frame's bitmap, pads and thumbnail before the picture is
            // packed into the Intent.
            rasterizeBonePicture(bonePicture, edgePx, FingerDrawView.SCALE);

            Intent data = new Intent("bonepic");
            data.putExtra("pic_archive", CustomUnitIO.packBonePictureData(bonePicture, edgePx, pictureLine, null));

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(context, e);
        }
        return null;
    }

    private static void rasterizeBonePicture(BonePicture bonePicture, float edgePx, float mScale) {
        // The box starts as (0,0)-(edgePx,1), so it always spans from the origin across edgePx and
        // is at least one unit tall. Unioning every frame's command bounds then gives one box for
        // all frames, so every rendered frame gets the same size and pads.
        RectF bb = new RectF(0, 0, edgePx, 1);
        for (Map.Entry<Integer, BonePicture.PictureFrame> entry : bonePicture.mFrames.entrySet()) {
            RectF commandsBB = entry.getValue().mCommands.getCommandsBB(true);
            bb.union(commandsBB);
        }

        for (Map.Entry<Integer, BonePicture.PictureFrame> entry : bonePicture.mFrames.entrySet()) {
            BonePicture.PictureFrame frame = entry.getValue();

            // A frame with no commands gets no bitmap, pads or thumbnail here.
            if (frame.mCommands.mList.isEmpty()) {
                continue;
            }

            // Thanks to bb, we have xpad, ypad -> anchor.
            frame.mXPad = -bb.left / mScale;
            // Pads are the offset from the box's top-left corner to the origin, in scaled-down
            // units. For example, bb.left of -40 at scale 2 gives mXPad 20.
            frame.mYPad = -bb.top / mScale;

            // The frame is drawn at full scale first, with width and height truncated to ints.
            Bitmap bitmap = Bitmap.createBitmap((int) bb.width(), (int) bb.height(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);

            // Offsetting by -left and -top moves the box's top-left corner to the bitmap's origin.
            FingerDrawView.drawCommands(c, new float[]{-bb.left, -bb.top}, frame.mCommands);

            // Dividing by mScale shrinks the bitmap to its stored size with filtering on. For
            // example, a 300x120 box at scale 2 becomes 150x60.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / mScale), (int) (bitmap.getHeight() / mScale), true);
            frame.mBitmap = bitmap;

            // The thumbnail receives the pads truncated to ints.
            frame.mThumb = UnitDrawingScene.makeThumb(frame.mBitmap, (int) frame.mXPad, (int) frame.mYPad);
        }
    }

    public static class Bg {
        public Bitmap mBitmap;
        public CommandsQueue mCommands;
        public Bitmap mThumb;
        /**
         * The default name is the creation time in milliseconds as text, so two Bg objects made in
         * the same millisecond share a name.
         */
        public String mName = System.currentTimeMillis() + "";
        public final static int[] THUMB_SIZE = new int[]{196, 196};
    }

    public static class Edge {
        public Bitmap mBitmap;
        public float mXPad;
        public float mYPad;
        public float mLength;
        public int mEdgeId;
        public CommandsQueue mVectorCommands;

        @Override
        public String toString() {
            // Only the pads and length are printed; bitmap, id and commands are left out.
            return "xpad: " + mXPad + " ypad: " + mYPad + " len: " + mLength;
        }
    }
}
