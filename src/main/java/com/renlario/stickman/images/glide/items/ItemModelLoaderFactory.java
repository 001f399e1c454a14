/*
 * Gives Glide a new ItemModelLoader on each build call; the loader keeps no state and uses no
 * other loaders, so teardown has nothing to release.
 */
package com.renlario.stickman.images.glide.items;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ItemModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {

    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new ItemModelLoader();
    }

    @Override
    public void teardown() {
    }

}
