package com.lansatro.commons.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BitmapUtils {
    private static final String TAG = "bitmaputils";

    /** A 1x1 transparent placeholder. */
    public static final Bitmap sOnePixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /** Scratch folder for temporary images; the app's cache folder unless an activity sets another. */
    public static File sDefaultUtilDir = StaticContextHolder.mCtx.getCacheDir();

    /**
     * True when both are null, or both have the same size, config and pixels.
     */
    public static boolean same(Bitmap a, Bitmap b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.sameAs(b);
    }

    /**
     * A hash of size and pixels, equal for bitmaps that are same(); 0 for null.
     */
    public static int checksum(Bitmap b) {
        if (b == null) {
            return 0;
        }
        int w = b.getWidth();
        int h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        return 31 * (31 * w + h) + Arrays.hashCode(pixels);
    }

    /**
     * Decodes the image behind a content uri, subsampled by a power of two while both sides stay
     * at least reqW x reqH.
     * @param config null for the default config
     * @return null when the image cannot be read
     */
    public static Bitmap getReasonableBitmap(Uri uri, int reqW, int reqH, @Nullable Bitmap.Config config) {
        ContentResolver resolver = StaticContextHolder.mCtx.getContentResolver();
        try {
            BitmapFactory.Options options = boundsOf(resolver.openInputStream(uri));
            prepareDecoding(options, reqW, reqH, config);
            return decode(resolver.openInputStream(uri), options);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + uri, e);
            return null;
        }
    }

    /**
     * Like getReasonableBitmap, for an image in the assets.
     */
    public static Bitmap getReasonableBitmapFromAssets(String assetPath, int reqW, int reqH, @Nullable Bitmap.Config config) throws IOException {
        BitmapFactory.Options options = boundsOf(StaticContextHolder.mCtx.getAssets().open(assetPath));
        prepareDecoding(options, reqW, reqH, config);
        return decode(StaticContextHolder.mCtx.getAssets().open(assetPath), options);
    }

    /**
     * Renders an SVG from the assets to a w x h bitmap over a solid background colour (-1 is
     * white).
     */
    public static Bitmap rasterizeSvgFromAssets(String assetPath, int w, int h, int bgColor) throws IOException {
        SVG svg;
        try {
            svg = SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), assetPath);
        } catch (Exception e) {
            throw new IOException("Cannot read " + assetPath, e);
        }
        return render(svg, w, h, bgColor);
    }

    /**
     * Like rasterizeSvgFromAssets, for SVG text.
     */
    public static Bitmap rasterizeSvgFromString(String svgText, int w, int h, int bgColor) throws IOException {
        SVG svg;
        try {
            svg = SVG.getFromString(svgText);
        } catch (Exception e) {
            throw new IOException("Cannot parse svg", e);
        }
        return render(svg, w, h, bgColor);
    }

    /**
     * Writes the bitmap as a PNG to dir/name.
     * @return the absolute path of the file
     */
    public static String saveTo(Bitmap b, File dir, String name) throws FileNotFoundException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return file.getAbsolutePath();
    }

    /**
     * A debugging hook; in release builds it only logs the bitmap's size.
     */
    public static void debugSave(Bitmap b, String tag) {
        if (b != null) {
            Log.v(TAG, "debugSave " + tag + " " + b.getWidth() + "x" + b.getHeight());
        }
    }

    private static Bitmap render(SVG svg, int w, int h, int bgColor) {
        svg.setDocumentWidth((float) w);
        svg.setDocumentHeight((float) h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        svg.renderToCanvas(canvas);
        return bitmap;
    }

    private static BitmapFactory.Options boundsOf(InputStream in) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(in, options);
        return options;
    }

    private static void prepareDecoding(BitmapFactory.Options options, int reqW, int reqH, @Nullable Bitmap.Config config) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqW && options.outHeight / (sampleSize * 2) >= reqH) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        if (config != null) {
            options.inPreferredConfig = config;
        }
    }

    private static Bitmap decode(InputStream in, BitmapFactory.Options options) throws IOException {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
