/*
 * Glide model loader for strings that start with "saved:". handles() accepts only those strings,
 * and buildLoadData pairs a key made from the whole model string with a SavedDataFetcher that
 * reads the thumbnail.
 */
package com.renlario.stickman.images.glide.saved;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class SavedModelLoader implements ModelLoader<String, Bitmap> {

    private static final String DATA_URI_PREFIX = "saved:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        // Width, height and options are ignored, so the data key depends on the model string
        // alone.
        return new LoadData<>(new ObjectKey(model), new SavedDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }
}
