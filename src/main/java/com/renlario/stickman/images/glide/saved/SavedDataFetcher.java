/*
 * Loads the thumbnail of a saved scene for Glide. The part of the model string between the first
 * and second ':' names a save archive, and the entry thumb_big.png is read from it. An IOException
 * is delivered as a blank 256x256 RGB_565 bitmap rather than as a failure.
 */
package com.renlario.stickman.images.glide.saved;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public class SavedDataFetcher implements DataFetcher<Bitmap> {

    private final String model;

    SavedDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            // For "saved:foo" this gives "foo", and for "saved:a:b" only "a" is used. A model with
            // no colon throws ArrayIndexOutOfBoundsException, which the IOException catch does not
            // handle.
            String saveName = model.split(":")[1];
            Bitmap bitmap = ZipUtils.getBitmap(new File(StickmanApp.getSaveArchiveName(saveName)).getAbsolutePath(), "thumb_big.png");
            callback.onDataReady(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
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
