/*
 * Gives Glide a new BgModelLoader on each build call; the loader keeps no state and uses no other
 * loaders, so teardown has nothing to release.
 */
package com.renlario.stickman.images.glide.bgs;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class BgModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {

    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new BgModelLoader();
    }

    @Override
    public void teardown() {
    }

}
