package com.renlario.stickman.features.editor.widgets;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class StickmanViewUtils {
    /**
     * Creates a small thumbnail and a big preview icon of the scene's current frame.
     * @param context Anything non NULL.
     * @param scene Scene to take screenshots of; cannot be NULL.
     * @return First bitmap is a thumb of a part of the frame (see {@link #makeThumb(Context, Scene, int, Frame)}).
     * Second bitmap is the resized and vertically cropped screenshot of the frame (see
     * {@link #makeBigIcon(Context, Scene, int, int)}).
     */
    public static Bitmap[] pairOfThumbs(Context context, Scene scene) {
        // The thumbnail is an 80 px square. The big icon's size comes from dimension resources,
        // truncated to whole pixels.
        Bitmap icon = makeThumb(context, scene, 80, scene.currentFrame());
        Bitmap big = makeBigIcon(context, scene,
                (int) context.getResources().getDimension(R.dimen.saved_scene_thumb_width),
                (int) context.getResources().getDimension(R.dimen.saved_scene_thumb_height));
        return new Bitmap[] {icon, big};
    }

    /**
     * Given thumbnailW and H makes a preview icon of the scene.
     * @param context Anything non NULL.
     * @param scene Scene to take screenshot of; cannot be NULL.
     * @return Bitmap of scene's current frame, scaled to thumbnailW and cropped vertically around the
     * center to thumbnailH.
     */
    public static Bitmap makeBigIcon(Context context, Scene scene, int thumbnailW, int thumbnailH) {
        StickmanView view = new StickmanView(context);
        view.mDefaultMultiplier = 1f;
        view.setPreviewMode(true);
        view.setScene(scene);
        Bitmap result = Bitmap.createBitmap(thumbnailW, thumbnailH, Bitmap.Config.ARGB_8888);
        Bitmap rawScreenshot = view.makeBitmapFromCurrentFrame(1.0f);
        // Scale the screenshot to the thumbnail width, then shift it up so its vertical center is kept.
        float imageResizeFactor = thumbnailW / (float) rawScreenshot.getWidth();
        // Example: a 1000x800 screenshot into 200x100 gives factor 0.2 and scaled height 160. The
        // shift is (160 - 100) / 2 = 30, so scaled rows 30 to 130 are kept.
        float vertShift = (rawScreenshot.getHeight() * imageResizeFactor - thumbnailH) / 2.0f;
        Matrix matrix = new Matrix();
        matrix.setScale(imageResizeFactor, imageResizeFactor);
        // The shift is truncated to whole pixels. It is negative when the scaled image is shorter
        // than the thumbnail, which leaves transparent bands, since a new ARGB_8888 bitmap starts
        // transparent.
        matrix.postTranslate(0, -(int)(vertShift));
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(rawScreenshot, matrix, null);
        return result;
    }

    /**
     * <p/>Returns a square fragment of the scene's current frame screenshot at scale 1.
     * Centers it on a random point of a random unit of the given frame.
     * @param thumbSize Size of resulting thumbnail.
     * @return Square rect with scene's part inside.
     */
    public static Bitmap makeThumb(Context context, Scene scene, int thumbSize, Frame frame) {
        StickmanView view = new StickmanView(context);
        view.mDefaultMultiplier = 1f;
        view.setPreviewMode(true);
        view.setScene(scene);
        Bitmap screen = view.makeBitmapFromCurrentFrame(1.0f);
        // Choosing random unit and point on it to land center of thumbnail on.
        UPoint landing = null;
        if (frame.getUnits().size() > 0) { // Cannot pick a random unit from an empty frame.
            Random rnd = new Random();
            // The counter goes 4 to 3, 2, 1, so at most three candidates are tried.
            for (int studialHunger = 4; --studialHunger != 0;) {
                int unitI = rnd.nextInt(frame.getUnits().size());
                Unit unit = frame.getUnits().get(unitI);
                // Each picked unit needs at least one point, since nextInt(0) throws.
                int pointI = rnd.nextInt(unit.getPoints().size());
                UPoint candidate = unit.getPoints().get(pointI);
                // The margin is a full thumbSize on each side, more than the half needed, so the
                // crop stays inside the screenshot.
                if (candidate.x > thumbSize && candidate.y > thumbSize && candidate.x < screen.getWidth() - thumbSize &&
                        candidate.y < screen.getHeight() - thumbSize) {
                    landing = candidate;
                    break;
                }
            }
        }
        // Fall back to a fixed point when no suitable one was found.
        if (landing == null)
            landing = new UPoint(150.0f, 150.0f);
        // Example: landing (500, 300) with size 80 gives crop origin (460, 260), 80x80. The
        // fallback point at size 80 needs a screenshot of at least 190 px each way.
        return Bitmap.createBitmap(screen, (int) (landing.x - thumbSize/ 2),
                (int) (landing.y - thumbSize/ 2), thumbSize, thumbSize, null, true);
    }

    public static void screenshot(Context context, Scene scene) {
        StickmanView view = new StickmanView(context);
        view.mDefaultMultiplier = 1f;
        view.setPreviewMode(true);
        view.setScene(scene);
        Random rnd = new Random();
        File screenshot;
        String path;
        // Random names are retried until one is unused. Negative ints give names like scr-42.png.
        do {
            int uid = rnd.nextInt();
            path = StickmanApp.INTERNAL_UTIL_1 + "/scr" + uid + ".png";
            screenshot = new File(path);
        } while (screenshot.exists());
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(screenshot);
        } catch (FileNotFoundException  e) {
            e.printStackTrace();
            return;
        }
        Bitmap scr = view.makeBitmapFromCurrentFrame(1.0f);
        scr.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ContentValues content = new ContentValues(6);
        content.put(MediaStore.Video.VideoColumns.TITLE, "Test");
        content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                System.currentTimeMillis() / 1000);
        content.put(MediaStore.Video.Media.MIME_TYPE, "image/png");
        content.put(MediaStore.Video.Media.DISPLAY_NAME, "Animating Touch");
        content.put(MediaStore.Images.ImageColumns.DATA, path);

        Uri uri = context
                .getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
        context.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        Intent imgShare = new Intent();
        imgShare.setAction(Intent.ACTION_SEND);
        imgShare.setType("image/png");
        imgShare.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            context.startActivity(Intent.createChooser(imgShare, "Upload the image via:"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "cannot share", Toast.LENGTH_SHORT).show();
        }
    }
}
