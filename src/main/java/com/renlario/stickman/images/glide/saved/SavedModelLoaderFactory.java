/*
 * Factory through which Glide gets the loader for "saved:" model strings. build ignores the
 * multi-factory and returns a new SavedModelLoader on each call, and teardown has nothing to
 * release.
 */
package com.renlario.stickman.images.glide.saved;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class SavedModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {

    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new SavedModelLoader();
    }

    @Override
    public void teardown() {

    }
}
