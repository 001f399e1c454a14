/*
 * Claims string models starting with "pack:" and wraps each in a load that PackDataFetcher serves.
 */
package com.renlario.stickman.images.glide.packs;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class PackModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX = "pack:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // The key is the full model string and the requested size is ignored, so one fetch serves
        // every size of the same pack.
        return new LoadData<>(new ObjectKey(model), new PackDataFetcher(model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }

}
