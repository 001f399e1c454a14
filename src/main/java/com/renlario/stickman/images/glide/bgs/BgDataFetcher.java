/*
 * Builds background thumbnails for "bg:" models by stripping the prefix and asking BackgroundData
 * for the thumb of that name. A failure never reaches Glide as an error: the fetcher delivers a
 * shared transparent stub bitmap instead.
 */
package com.renlario.stickman.images.glide.bgs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.renlario.stickman.units.BackgroundData;

public class BgDataFetcher implements DataFetcher<Bitmap> {

    private static final int THUMB_SIZE = 90;

    private final String model;

    /**
     * Created once per class load and returned to every failed request, so all failed backgrounds
     * share this one 90x90 bitmap.
     */
    private static Bitmap sStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);

    static {
        sStubBitmap.eraseColor(Color.TRANSPARENT);
    }

    BgDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        // replace removes every "bg:" in the string, not only the leading one; "bg:sky" becomes
        // "sky".
        Bitmap bitmap = create(model.replace(BgModelLoader.DATA_URI_PREFIX, ""));

        callback.onDataReady(bitmap);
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

    /**
     * Static so the same lookup-with-fallback can be used without going through Glide.
     */
    public static Bitmap create(String name) {
        Bitmap result = null;

        try {
            result = BackgroundData.getThumb(name, null);
        } catch (Exception e) {
            e.printStackTrace();
            // The stub is delivered through onDataReady, so the caller sees a successful load
            // rather than onLoadFailed.
            result = sStubBitmap;
        }

        return result;
    }

}
