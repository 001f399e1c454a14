/*
 * Builds explicit intents that start the app's own activities, with the extras each screen
 * expects. Each target is set from the caller's package name plus a class name. Most builders only
 * pack arguments, but itemsEditor with a path first loads that file into the UnitDrawingScene
 * singleton, and editVectorBackground adds edit extras on top of the drawVectorBackground intent.
 */
package com.renlario.stickman.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.crop.VectorCropActivity2;
import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.renlario.stickman.editor2.skeleton.EditorLandingActivity;
import com.renlario.stickman.editor2.skeleton.SkeletonActivity;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.features.preview.FullPreviewActivity;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.BuildType;

/**
 * Намерения для запуска других активити, в некоторых
 * случаях с приведенением данных к нужному виду
 */
public class IntentConnections {

    /**
     * Passes every argument straight to VectorCropActivity2, which builds the crop intent and its
     * extras itself.
     */
    public static Intent vectorCrop(Context ctx, @NonNull Uri imageToCrop,
                                    float aspectRatioDimen,
                                    String tmpDir,
                                    int maxImageSize,
                                    float squareSize) {
        return VectorCropActivity2.launchIntent(ctx, imageToCrop, aspectRatioDimen, tmpDir, maxImageSize, squareSize);
    }
    
    public static Intent drawVectorBackground(Context ctx) {
        // The edit_bg action, the draw_bg flag and a temp_dir of StickmanApp.CUSTOM_BG_DIR send
        // FingerPaint into background drawing.
        Intent intent = new Intent("edit_bg");
        intent.setClassName(ctx.getPackageName(), FingerPaint.class.getName());
        intent.putExtra("draw_bg", true);
        intent.putExtra("temp_dir", StickmanApp.CUSTOM_BG_DIR);
        return intent;
    }

    public static Intent editVectorBackground(Context ctx, String bgName, String bgPath) {
        // Starts from the new-background intent so both modes share the action and directory, then
        // adds the path and name of the existing background.
        Intent intent = drawVectorBackground(ctx);
        intent.putExtra("edit_bg_path", bgPath);
        intent.putExtra("edit_bg_name", bgName);
        return intent;
    }

    public static Intent itemsEditor(Context ctx, String wishName, String path) {
        // Throws IllegalArgumentException when either string is null or empty.
        Preconditions.checkArgument(!TextUtils.isEmpty(wishName) && !TextUtils.isEmpty(path));
        Intent intent = new Intent();
        intent.setAction("load");
        intent.putExtra("load_path", path);
        try {
            // The scene is loaded here, synchronously on the caller's thread; a failure is only
            // printed, so the editor intent is still returned.
            UnitDrawingScene.getInstance().processLoad(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent editorIntent = new Intent();
        editorIntent.setClassName(ctx.getPackageName(), SkeletonActivity.class.getName());
        editorIntent.putExtra(SkeletonActivity.EXTRA_EDIT_BITMAPS_ONLY, true);
        return editorIntent;
    }

    public static Intent itemsEditor(Context ctx) {
        Intent intent = new Intent();
        intent.setClassName(ctx.getPackageName(), EditorLandingActivity.class.getName());
        return intent;
    }

    public static Intent purchase(Context ctx) {
        Intent intent = new Intent();
        // String concatenation binds tighter than the ternary, so the class name is either
        // entitlement.AmazonPurchaseActivity or checkout.app.PurchaseActivity3.
        intent.setComponent(new ComponentName(ctx.getPackageName(),
                BuildType.isAmazon() ? "entitlement.AmazonPurchaseActivity" : "checkout"
                        + ".app.PurchaseActivity3"));
        return intent;
    }

    public static Intent play(Context ctx, boolean autoExit, boolean play_to_end,
            int start_action, int end_action) {
        Intent intent = new Intent();
        intent.setClassName(ctx.getPackageName(), FullPreviewActivity.class.getName());
        intent.putExtra("autoexit", autoExit);
        // The play_to_end flag is stored under the key no_ads.
        intent.putExtra("no_ads", play_to_end);
        intent.putExtra("start_index", start_action);
        intent.putExtra("end_index", end_action);
        return intent;
    }

}
