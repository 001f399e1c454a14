/*
 * Loads item thumbnails for two model forms: "item:" looks the item up by full name in the
 * Manifest, and "fitem:" reads thumb.png from the zip at the given path. Manifest items of custom
 * or external type are read from their zip, all others from app assets. An unknown name or a zip
 * read error from the "fitem:" path reaches Glide as a failed load, while read errors inside
 * getThumb fall back to a one-pixel bitmap.
 */
package com.renlario.stickman.images.glide.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.manifest.Manifest;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.IOException;
import java.io.InputStream;

public class ItemDataFetcher implements DataFetcher<Bitmap> {

    private static final int DEFAULT_THUMB_SIZE = 90;

    private static final Bitmap sDefThumb;

    static {
        sDefThumb = Bitmap.createBitmap(DEFAULT_THUMB_SIZE, DEFAULT_THUMB_SIZE, Bitmap.Config.RGB_565);
        sDefThumb.eraseColor(Color.RED);
    }

    private final String model;

    ItemDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        Bitmap bitmap = null;

        try {
            // "item:" is tested first; "fitem:" does not start with "item:", so the two never
            // clash. A model with neither prefix leaves bitmap null, and null is passed to
            // onDataReady.
            if (model.startsWith(ItemModelLoader.DATA_URI_PREFIX_BY_NAME)) {
                // replace strips every occurrence of the prefix; "item:hats/cap" becomes
                // "hats/cap".
                bitmap = byFullname(model.replace(ItemModelLoader.DATA_URI_PREFIX_BY_NAME, ""));
            } else if (model.startsWith(ItemModelLoader.DATA_URI_PREFIX_BY_FILE)) {
                bitmap = fromFile(model.replace(ItemModelLoader.DATA_URI_PREFIX_BY_FILE, ""));
            }

            callback.onDataReady(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    private Bitmap byFullname(String name) throws IOException {
        Manifest.Item item = Manifest.getInstance().findItemByFullName(name);

        // An unknown name throws IllegalStateException, which loadData reports as a failed load.
        if (item == null) {
            throw new IllegalStateException();
        }

        return getThumb(item);
    }

    /**
     * All read work, including the item.mType access, is inside the try, so even a null item ends
     * in the one-pixel fallback instead of an exception.
     */
    public static Bitmap getThumb(Manifest.Item item) {
        Bitmap bitmap = null;

        InputStream assetsIs = null;
        try {
            if (item.mType == Manifest.Item.TYPE.CUSTOM ||
                item.mType == Manifest.Item.TYPE.EXTERNAL) {
                bitmap = ZipUtils.getBitmap(item.getFullPath(), "thumb.png");
            } else {
                // Asset thumbs sit in a folder named by the item's full path, e.g.
                // "<fullPath>/thumb.png".
                assetsIs = StickmanApp.sInstance.getAssets().open(item.getFullPath() + "/thumb.png");
                bitmap = BitmapFactory.decodeStream(assetsIs);
            }
        } catch (Exception e) {
            e.printStackTrace();

            bitmap = BitmapUtils.sOnePixel;
        } finally {
            // Runs on success and failure alike, so the asset stream is closed whichever branch
            // ran.
            IOUtils.closeQuietly(assetsIs);
        }

        return bitmap;
    }

    /**
     * Unlike getThumb, nothing is caught here, so read errors propagate to loadData and become
     * onLoadFailed.
     */
    private static Bitmap fromFile(String path) throws IOException {
        return ZipUtils.getBitmap(path, "thumb.png");
    }

}
