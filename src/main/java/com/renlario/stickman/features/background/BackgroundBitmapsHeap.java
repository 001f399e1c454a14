package com.renlario.stickman.features.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneSize;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Cache of full-size background bitmaps keyed by background string, e.g. "usermade:beach". A
 * missing entry is loaded on the first get; the least recently used ones are dropped once they
 * take more than an eighth of the heap.
 */
public class BackgroundBitmapsHeap {

    private static final String TAG = "BgBitmapsHeap";
    private static BackgroundBitmapsHeap sInstance;

    private final LruCache<String, Bitmap> mBitmaps =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static synchronized BackgroundBitmapsHeap getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundBitmapsHeap();
        }
        return sInstance;
    }

    /**
     * Never returns null: a background that cannot be loaded gives BackgroundUtils.sStubBitmap,
     * which is not cached, so the next call tries again.
     */
    public Bitmap get(String bgName) {
        Bitmap result = mBitmaps.get(bgName);
        if (result == null) {
            try {
                result = load(bgName);
            } catch (Exception e) {
                Log.e(TAG, "Cannot load " + bgName, e);
            }
            if (result == null) {
                return BackgroundUtils.sStubBitmap;
            }
            mBitmaps.put(bgName, result);
        }
        return result;
    }

    public void put(String bgName, Bitmap bitmap) {
        mBitmaps.put(bgName, bitmap);
    }

    public void remove(String bgName) {
        mBitmaps.remove(bgName);
    }

    /**
     * Reads bg.png, else bg.jpg, from the background's archive or asset folder. Vector backgrounds
     * (bg.svg) are rendered at the current scene size. Solid colours give null.
     */
    private static Bitmap load(String bgName) throws Exception {
        switch (BackgroundData.getBgType(bgName)) {
            case BG_USER_MADE:
                return loadFromZip(BackgroundData.findArchiveOfUsermade(bgName));
            case BG_PACK:
                return loadFromZip(new File(BackgroundData.pathToExternalPackZip(bgName)));
            case BG_EMBEDDED:
                String path = BackgroundData.makePathToOwn(Scene.extractSceneName(bgName), Scene.extractOwnName(bgName));
                if ("common".equals(Scene.extractSceneName(bgName))) {
                    SceneSize size = SceneManager.getInstance().getCurrentScene().mSize;
                    return BitmapUtils.rasterizeSvgFromAssets(path + "/bg.svg", size.w, size.h, -1);
                }
                InputStream is = null;
                try {
                    try {
                        is = StickmanApp.sInstance.getAssets().open(path + "/bg.png");
                    } catch (FileNotFoundException e) {
                        is = StickmanApp.sInstance.getAssets().open(path + "/bg.jpg");
                    }
                    return BitmapFactory.decodeStream(is);
                } finally {
                    IOUtils.closeQuietly(is);
                }
            default:
                return null;
        }
    }

    private static Bitmap loadFromZip(File zip) throws Exception {
        Bitmap result = ZipUtils.getBitmap(zip, "bg.png");
        if (result == null) {
            result = ZipUtils.getBitmap(zip, "bg.jpg");
        }
        if (result == null) {
            ByteArrayOutputStream svg = ZipUtils.fetchFileAsByteArray(zip.getAbsolutePath(), "bg.svg");
            if (svg != null) {
                SceneSize size = SceneManager.getInstance().getCurrentScene().mSize;
                result = BitmapUtils.rasterizeSvgFromString(svg.toString("UTF-8"), size.w, size.h, -1);
            }
        }
        return result;
    }
}
