/*
 * Claims any string model starting with "bg:" and turns it into a load that BgDataFetcher serves.
 */
package com.renlario.stickman.images.glide.bgs;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class BgModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX = "bg:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // The key is the whole model string, so each background name gets its own cache entry;
        // width and height are not used, so every requested size shares one fetch.
        return new LoadData<>(new ObjectKey(model), new BgDataFetcher(model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }

}
