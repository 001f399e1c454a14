/*
 * Claims string models starting with "item:" or "fitem:" and hands each to an ItemDataFetcher,
 * which picks the lookup by the same prefixes.
 */
package com.renlario.stickman.images.glide.items;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class ItemModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX_BY_NAME = "item:";
    /**
     * The file form is tested second in the fetcher; since "fitem:" does not begin with "item:",
     * its models never take the by-name path.
     */
    public static final String DATA_URI_PREFIX_BY_FILE = "fitem:";


    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // Keyed by the full model string, so "item:x" and "fitem:x" cache separately.
        return new LoadData<>(new ObjectKey(model), new ItemDataFetcher(model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        return model.startsWith(DATA_URI_PREFIX_BY_NAME) ||
                model.startsWith(DATA_URI_PREFIX_BY_FILE);
    }

}
