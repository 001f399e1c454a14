/*
 * Trims fully empty rows and columns from the edges of a bitmap and records how many pixels were
 * removed from each side. A pixel counts as empty only when its ARGB value is exactly 0. crop runs
 * the top/bottom pass first and then the left/right pass on the already shortened bitmap. A null
 * mBm in the result means no non-zero pixel was found.
 */
package com.renlario.stickman.editor2.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;

public class BitmapCropper {

    /**
     * Result holder; each side count stays -1 when the pass for that axis ends early, for example
     * when every row of the image is empty.
     */
    public static class Crop {
        public Bitmap mBm;
        public int mCropTop = -1;
        public int mCropLeft = -1;
        public int mCropBottom = -1;
        public int mCropRight = -1;

        @Override
        public String toString() {
            return "bm: " + (mBm == null ? "null" : mBm.getWidth() + "x" + mBm.getHeight()) + " top " + mCropTop + " left " + mCropLeft + " bottom "
                    + mCropBottom + " right " + mCropRight;
        }
    }

    /**
     * src must not be null, because cropTopBottom reads its size without a check; cropLeftRight
     * then returns at once if the first pass left mBm null.
     */
    public static Crop crop(Bitmap src) {
        Crop crop = new Crop();
        crop.mBm = src;
        cropTopBottom(crop);
        cropLeftRight(crop);
        return crop;
    }

    private static void cropLeftRight(Crop crop) {
        if (crop.mBm == null) return;

        Bitmap src = crop.mBm;

        int left = 0;
        int line = 0;
        int h = src.getHeight();
        // Counts leading columns in which every pixel is exactly 0, stopping at the first column
        // with any non-zero pixel.
        while (line < src.getWidth()) {
            boolean empty = true;
            for (int i = 0; i < h; i++) {
                int pixel = src.getPixel(line, i);
                if (pixel != 0) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                left++;
                line++;
            } else
                break;
        }

        int right = 0;
        line = src.getWidth() - 1;
        // Scans from the right edge and stops before column 0, so column 0 is never counted here;
        // for a 10-wide bitmap with content only in column 3, left=3, right=6 and newWidth=1.
        while (line > 0) {
            boolean empty = true;
            for (int i = 0; i < h; i++) {
                int pixel = src.getPixel(line, i);
                if (pixel != 0) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                right++;
                line--;
            } else
                break;
        }

        int newWidth = src.getWidth() - left - right;

        // Guards against a width of zero or less, in which case the result becomes null with the
        // side counts left at -1.
        if (newWidth < 1) {
            crop.mBm = null;
            return;
        }

        crop.mBm = Bitmap.createBitmap(crop.mBm, left, 0, newWidth, src.getHeight(), null, false);
        crop.mCropLeft = left;
        crop.mCropRight = right;
    }

    private static void cropTopBottom(Crop crop) {

        Bitmap src = crop.mBm;

        int top = 0;
        // Counts leading rows whose pixels are all 0, reading one row at a time into a fresh
        // array.
        for (int i = 0; i < src.getHeight(); i++) {
            int[] row = new int[src.getWidth()];
            src.getPixels(row, 0, src.getWidth(), 0, i, src.getWidth(), 1);
            if (!isRowTransparent(row)) {
                break;
            }
            top++;
        }

        // Every row is empty, so nothing is left to crop and the left/right pass is skipped.
        if (top == src.getHeight()) {
            Bitmap dummy = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
            dummy.setPixel(0, 0, Color.TRANSPARENT);
            crop.mBm = null;
            return;
        }

        int bottom = 0;
        // Cannot count every row, because the check above proved some row is non-empty; for height
        // 20 with content in rows 5..14, top=5, bottom=5 and newHeight=10.
        for (int i = 0; i < src.getHeight(); i++) {
            int[] row = new int[src.getWidth()];
            src.getPixels(row, 0, src.getWidth(), 0, src.getHeight() - 1 - i, src.getWidth(), 1);
            if (!isRowTransparent(row)) {
                break;
            }
            bottom++;
        }

        int newHeight = src.getHeight() - top - bottom;
        crop.mBm = Bitmap.createBitmap(crop.mBm, 0, top, src.getWidth(), newHeight, null, false);
        crop.mCropTop = top;
        crop.mCropBottom = bottom;
    }

    /**
     * Returns true for a zero-length array.
     */
    private static boolean isRowTransparent(int[] pixels) {
        for (int pixel : pixels) {
            if (pixel != 0) {
                return false;
            }
        }
        return true;
    }
}
