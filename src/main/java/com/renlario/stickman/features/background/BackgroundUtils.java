package com.renlario.stickman.features.background;

import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.util.Log;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.BackgroundData;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Storage of user-made backgrounds. Each is a "<name>.zip" in CUSTOM_BG_DIR, or in
 * CUSTOM_BG_DIR_RO for the ones the app makes itself, holding thumb.png and bg.png or bg.jpg, and
 * is named "usermade:<name>".
 */
public class BackgroundUtils {

    private static final String TAG = "BackgroundUtils";

    /**
     * Stands in for a background or thumbnail that cannot be read. Shared, so never recycle or
     * draw into it.
     */
    public static final Bitmap sStubBitmap = BitmapUtils.sOnePixel;

    /**
     * Thumbnails by background string. Drop an entry whenever its background is rewritten.
     */
    public static final Map<String, Bitmap> sAsyncThumbsCache = new ConcurrentHashMap<>();

    /**
     * Author data from the optional meta.txt of a background archive, as JSON:
     * {"author":"me"}.
     */
    @Keep
    public static class BgMeta {
        public String author;
    }

    /**
     * Newest user-made backgrounds first; the others, which have no date, follow in name order.
     */
    public static class BgComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            int byDate = Long.compare(timestamp(b), timestamp(a));
            return byDate != 0 ? byDate : a.compareTo(b);
        }

        private static long timestamp(String bg) {
            // lastModified gives 0 for a missing file, so a vanished archive does not throw here.
            return BackgroundData.getBgType(bg) == BackgroundData.BG_TYPE.BG_USER_MADE
                    ? new File(BackgroundData.makePathToUsermade(bg)).lastModified() : 0;
        }
    }

    /**
     * Null for solid and embedded backgrounds, and for archives without meta.txt.
     */
    public static BgMeta getMeta(String bg) {
        try {
            String zip;
            switch (BackgroundData.getBgType(bg)) {
                case BG_USER_MADE:
                    zip = BackgroundData.findArchiveOfUsermade(bg).getAbsolutePath();
                    break;
                case BG_PACK:
                    zip = BackgroundData.pathToExternalPackZip(bg);
                    break;
                default:
                    return null;
            }
            String json = ZipUtils.entryAsString(zip, "meta.txt");
            return json == null ? null : StickmanApp.sGson.fromJson(json, BgMeta.class);
        } catch (Exception e) {
            Log.e(TAG, "meta of " + bg, e);
            return null;
        }
    }

    /**
     * True when a user-made background of that name (without "usermade:") exists in either
     * directory.
     */
    public static boolean isCached(String name) {
        return new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip").exists()
                || new File(StickmanApp.CUSTOM_BG_DIR_RO, name + ".zip").exists();
    }

    /**
     * Copies a background archive, e.g. one from a pack, to "<name>.zip" among the user-made
     * ones. Failures throw IllegalStateException.
     */
    public static void copyArchiveToCustomsDir(String zipPath, String name, boolean readOnlyDir) {
        try {
            FileUtils.copyFile(new File(zipPath), new File(bgDir(readOnlyDir), name + ".zip"), false);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot copy " + zipPath, e);
        }
    }

    /**
     * Writes bg as "<name>.zip", replacing any archive of that name. A null thumb is made from bg,
     * scaled to fit ScrProps.THUMB_SIZE. JPEG gives a bg.jpg entry, the other formats bg.png.
     * Failures throw IllegalStateException.
     *
     * @return the background string, "usermade:<name>"
     */
    public static String wrapBitmapIntoArchive(Bitmap bg, Bitmap thumb, String name, boolean readOnlyDir,
                                               Bitmap.CompressFormat format) {
        if (thumb == null) {
            float ratio = Math.max(1, ScrProps.THUMB_SIZE) / (float) Math.max(bg.getWidth(), bg.getHeight());
            thumb = Bitmap.createScaledBitmap(bg, Math.max(1, Math.round(bg.getWidth() * ratio)),
                    Math.max(1, Math.round(bg.getHeight() * ratio)), true);
        }

        File zip = new File(bgDir(readOnlyDir), name + ".zip");
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zip));
            zos.putNextEntry(new ZipEntry("thumb.png"));
            thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry(format == Bitmap.CompressFormat.JPEG ? "bg.jpg" : "bg.png"));
            bg.compress(format, 90, zos);
            zos.closeEntry();
            zos.close();
            zos = null;
        } catch (IOException e) {
            IOUtils.closeQuietly(zos);
            zip.delete();
            throw new IllegalStateException("Cannot write " + zip, e);
        }
        sAsyncThumbsCache.remove(BackgroundData.USERMADE_PREFIX + name);
        return BackgroundData.USERMADE_PREFIX + name;
    }

    private static File bgDir(boolean readOnlyDir) {
        File dir = new File(readOnlyDir ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR);
        dir.mkdirs();
        return dir;
    }
}
