/*
 * Loads pack thumbnails for "pack:" models. A name containing a dot is read from the file path
 * that ExternalPack returns for its THUMB asset; any other name is read from the app's bundled
 * scene assets. Any exception produces a blank 256x256 bitmap that is still reported as a
 * successful load.
 */
package com.renlario.stickman.images.glide.packs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.IOUtils;

import java.io.InputStream;

public class PackDataFetcher implements DataFetcher<Bitmap> {

    private final String model;

    PackDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            Bitmap bm;
            String name = model.replace(PackModelLoader.DATA_URI_PREFIX, "");

            // "pack:forest" has no dot and opens scenes/forest/thumb_hdpi.png from assets, while a
            // dotted name goes to the external pack file.
            if (name.contains(".")) {
                // decodeFile returns null rather than throwing when the file cannot be decoded, so
                // that null is what reaches onDataReady.
                bm = BitmapFactory.decodeFile(ExternalPack.getPath(name, ExternalPack.ASSET.THUMB));
            } else {
                InputStream isTemp = null;

                isTemp = StickmanApp.sInstance.getAssets()
                    .open("scenes/" + name + "/thumb_hdpi.png");

                bm = BitmapFactory.decodeStream(isTemp);
                IOUtils.closeQuietly(isTemp);
            }

            callback.onDataReady(bm);
        } catch (Exception e) {
            e.printStackTrace();
            // A new blank bitmap is created on every failure, not shared between requests.
            callback.onDataReady(Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565));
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

}
