/*
 * Registers four String-to-Bitmap model loader factories with Glide when it initializes. String
 * models that carry the app's own prefixes are then decoded into bitmaps by these loaders instead
 * of by Glide's default String handling.
 */
package com.renlario.stickman.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.renlario.stickman.images.glide.bgs.BgModelLoaderFactory;
import com.renlario.stickman.images.glide.items.ItemModelLoaderFactory;
import com.renlario.stickman.images.glide.packs.PackModelLoaderFactory;
import com.renlario.stickman.images.glide.saved.SavedModelLoaderFactory;

@GlideModule
public class StickmanGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Each prepend puts its factory ahead of all earlier registrations, so the background
        // factory, prepended last, is consulted first and the saved factory last among these four.
        registry.prepend(String.class, Bitmap.class, new SavedModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new ItemModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new PackModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new BgModelLoaderFactory());
    }
}
