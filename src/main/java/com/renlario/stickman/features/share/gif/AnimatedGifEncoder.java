package com.renlario.stickman.features.share.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a that loops forever. Every frame gets its own palette of up to 256
 * colours, made by median cut: the first frame's palette is the global colour table, later frames
 * carry a local one. Pixel data is LZW-compressed.
 *
 * Use: setters, start(stream), addFrame() per frame, finish(). The stream is flushed but not
 * closed.
 */
public class AnimatedGifEncoder {

    /** Colours are grouped by 5 bits per channel: 32768 bins. */
    private static final int BINS = 1 << 15;
    private static final int MAX_CODES = 4096;

    private OutputStream mOut;
    private int mWidth, mHeight;
    private int mDelayCs = 10;
    private int mSampleStep = 3;
    private boolean mFirstFrame = true;

    private int[] mPixels;
    private byte[] mIndices;

    // per frame quantisation state
    private final int[] mCount = new int[BINS];
    private final int[] mSumR = new int[BINS];
    private final int[] mSumG = new int[BINS];
    private final int[] mSumB = new int[BINS];
    private final int[] mLut = new int[BINS];

    // LZW state
    private final int[] mHashKeys = new int[8192];
    private final int[] mHashCodes = new int[8192];
    private final byte[] mBlock = new byte[255];
    private int mBlockLen, mBitBuf, mBitCount;

    /**
     * 1..100, higher is better: at 100 every pixel counts for the palette, lower values sample
     * fewer pixels (80 uses every third one).
     */
    public void setQuality(int quality) {
        quality = Math.max(1, Math.min(100, quality));
        mSampleStep = 1 + (100 - quality) / 10;
    }

    /**
     * Sets the delay of the frames added after this call. GIF delays are whole hundredths of a
     * second, so 30 fps becomes 3/100 s.
     */
    public void setFrameRate(float fps) {
        if (fps > 0) {
            mDelayCs = Math.max(1, Math.round(100f / fps));
        }
    }

    /**
     * The size of the picture; frames of another size are scaled to it. Without this call the
     * first frame's size is used. Must be set before the first frame.
     */
    public void setSize(int w, int h) {
        if (mFirstFrame) {
            mWidth = Math.max(1, w);
            mHeight = Math.max(1, h);
        }
    }

    /**
     * Starts a new GIF on the stream; the header is written with the first frame.
     */
    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        mOut = os;
        mFirstFrame = true;
        return true;
    }

    public boolean addFrame(Bitmap bitmap) {
        if (mOut == null || bitmap == null) {
            return false;
        }
        try {
            if (mFirstFrame && (mWidth <= 0 || mHeight <= 0)) {
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
            }
            Bitmap frame = bitmap;
            if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
                frame = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
            }
            int n = mWidth * mHeight;
            if (mPixels == null || mPixels.length != n) {
                mPixels = new int[n];
                mIndices = new byte[n];
            }
            frame.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
            if (frame != bitmap) {
                frame.recycle();
            }

            int[] palette = buildPalette();
            int bits = 1;
            while ((1 << bits) < palette.length) {
                bits++;
            }
            mapPixels(palette);

            if (mFirstFrame) {
                writeHeader(palette, bits);
            }
            writeGraphicControl();
            writeImage(palette, bits, !mFirstFrame);
            mFirstFrame = false;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the trailer. Without any frame nothing valid can be written, so false is returned.
     */
    public boolean finish() {
        if (mOut == null) {
            return false;
        }
        boolean ok = !mFirstFrame;
        try {
            if (ok) {
                mOut.write(0x3B);
            }
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        mOut = null;
        mFirstFrame = true;
        return ok;
    }

    /********** palette ***********/

    private static int binOf(int argb) {
        return ((argb >> 9) & 0x7C00) | ((argb >> 6) & 0x03E0) | ((argb >> 3) & 0x001F);
    }

    /**
     * Median cut over the colour bins of the frame. Returns RGB colours, at most 256.
     */
    private int[] buildPalette() {
        Arrays.fill(mCount, 0);
        Arrays.fill(mSumR, 0);
        Arrays.fill(mSumG, 0);
        Arrays.fill(mSumB, 0);
        // each row starts at another offset, so a step that divides the width skips no column
        for (int y = 0; y < mHeight; y++) {
            for (int x = y % mSampleStep; x < mWidth; x += mSampleStep) {
                sample(mPixels[y * mWidth + x]);
            }
        }

        int used = 0;
        for (int bin = 0; bin < BINS; bin++) {
            if (mCount[bin] > 0) {
                used++;
            }
        }
        int[] bins = new int[used];
        used = 0;
        for (int bin = 0; bin < BINS; bin++) {
            if (mCount[bin] > 0) {
                bins[used++] = bin;
            }
        }

        // boxes are ranges of the bins array
        int[] boxStart = new int[256];
        int[] boxEnd = new int[256];
        long[] boxScore = new long[256];
        int[] boxChannel = new int[256];
        int boxes = 1;
        boxStart[0] = 0;
        boxEnd[0] = used;
        measureBox(bins, boxStart[0], boxEnd[0], boxScore, boxChannel, 0);
        int[] keys = new int[used];

        while (boxes < 256) {
            int best = -1;
            for (int b = 0; b < boxes; b++) {
                if (boxScore[b] > 0 && (best < 0 || boxScore[b] > boxScore[best])) {
                    best = b;
                }
            }
            if (best < 0) {
                break;
            }
            int bestChannel = boxChannel[best];

            // sort the box by the widest channel, then cut at the median of the population
            int start = boxStart[best], end = boxEnd[best];
            for (int i = start; i < end; i++) {
                keys[i] = (channel(bins[i], bestChannel) << 15) | bins[i];
            }
            Arrays.sort(keys, start, end);
            long total = 0;
            for (int i = start; i < end; i++) {
                bins[i] = keys[i] & 0x7FFF;
                total += mCount[bins[i]];
            }
            long acc = 0;
            int cut = start + 1;
            for (int i = start; i < end - 1; i++) {
                acc += mCount[bins[i]];
                cut = i + 1;
                if (acc * 2 >= total) {
                    break;
                }
            }
            boxEnd[best] = cut;
            boxStart[boxes] = cut;
            boxEnd[boxes] = end;
            measureBox(bins, start, cut, boxScore, boxChannel, best);
            measureBox(bins, cut, end, boxScore, boxChannel, boxes);
            boxes++;
        }

        int size = Math.max(2, boxes);
        int[] palette = new int[size];
        for (int b = 0; b < boxes && used > 0; b++) {
            long r = 0, g = 0, bl = 0, count = 0;
            for (int i = boxStart[b]; i < boxEnd[b]; i++) {
                int bin = bins[i];
                r += mSumR[bin];
                g += mSumG[bin];
                bl += mSumB[bin];
                count += mCount[bin];
            }
            palette[b] = (int) ((r / count) << 16 | (g / count) << 8 | (bl / count));
        }
        return palette;
    }

    /**
     * Finds the widest channel of a box. The score, width times population, picks the box to cut
     * next; a box of one bin cannot be cut and scores 0.
     */
    private void measureBox(int[] bins, int start, int end, long[] score, int[] channel, int box) {
        if (end - start < 2) {
            score[box] = 0;
            return;
        }
        int[] min = {31, 31, 31};
        int[] max = {0, 0, 0};
        long population = 0;
        for (int i = start; i < end; i++) {
            int bin = bins[i];
            for (int ch = 0; ch < 3; ch++) {
                int v = channel(bin, ch);
                if (v < min[ch]) min[ch] = v;
                if (v > max[ch]) max[ch] = v;
            }
            population += mCount[bin];
        }
        int widest = 0;
        for (int ch = 1; ch < 3; ch++) {
            if (max[ch] - min[ch] > max[widest] - min[widest]) {
                widest = ch;
            }
        }
        channel[box] = widest;
        score[box] = (long) (max[widest] - min[widest] + 1) * population;
    }

    private void sample(int c) {
        int bin = binOf(c);
        mCount[bin]++;
        mSumR[bin] += (c >> 16) & 0xFF;
        mSumG[bin] += (c >> 8) & 0xFF;
        mSumB[bin] += c & 0xFF;
    }

    private static int channel(int bin, int ch) {
        return (bin >> (10 - 5 * ch)) & 0x1F;
    }

    /**
     * Gives every pixel the index of the nearest palette colour, looked up once per bin.
     */
    private void mapPixels(int[] palette) {
        Arrays.fill(mLut, -1);
        for (int i = 0; i < mPixels.length; i++) {
            int c = mPixels[i];
            int bin = binOf(c);
            int index = mLut[bin];
            if (index < 0) {
                index = nearest(palette, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
                mLut[bin] = index;
            }
            mIndices[i] = (byte) index;
        }
    }

    private static int nearest(int[] palette, int r, int g, int b) {
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int p = palette[i];
            int dr = ((p >> 16) & 0xFF) - r;
            int dg = ((p >> 8) & 0xFF) - g;
            int db = (p & 0xFF) - b;
            int dist = dr * dr + dg * dg + db * db;
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    /********** file structure ***********/

    private void writeHeader(int[] palette, int bits) throws IOException {
        mOut.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        // logical screen descriptor: global table present, 8 bits of colour resolution
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(0x80 | 0x70 | (bits - 1));
        mOut.write(0); // background colour index
        mOut.write(0); // no aspect ratio
        writeColorTable(palette, bits);

        // NETSCAPE2.0 extension: loop count 0 means forever
        mOut.write(0x21);
        mOut.write(0xFF);
        mOut.write(11);
        mOut.write(new byte[]{'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0'});
        mOut.write(3);
        mOut.write(1);
        writeShort(0);
        mOut.write(0);
    }

    private void writeGraphicControl() throws IOException {
        mOut.write(0x21);
        mOut.write(0xF9);
        mOut.write(4);
        // disposal 1 (leave in place), no user input, no transparency
        mOut.write(1 << 2);
        writeShort(mDelayCs);
        mOut.write(0);
        mOut.write(0);
    }

    private void writeImage(int[] palette, int bits, boolean localTable) throws IOException {
        mOut.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(mWidth);
        writeShort(mHeight);
        if (localTable) {
            mOut.write(0x80 | (bits - 1));
            writeColorTable(palette, bits);
        } else {
            mOut.write(0);
        }
        writeLzw(Math.max(2, bits));
    }

    private void writeColorTable(int[] palette, int bits) throws IOException {
        byte[] table = new byte[3 << bits];
        for (int i = 0; i < palette.length; i++) {
            table[i * 3] = (byte) (palette[i] >> 16);
            table[i * 3 + 1] = (byte) (palette[i] >> 8);
            table[i * 3 + 2] = (byte) palette[i];
        }
        mOut.write(table);
    }

    private void writeShort(int value) throws IOException {
        mOut.write(value & 0xFF);
        mOut.write((value >> 8) & 0xFF);
    }

    /********** LZW ***********/

    /**
     * Compresses mIndices. The code width grows when the decoder's table would reach the next
     * power of two; once 4096 codes are taken, a clear code starts a new table.
     */
    private void writeLzw(int minCodeSize) throws IOException {
        mOut.write(minCodeSize);
        mBlockLen = 0;
        mBitBuf = 0;
        mBitCount = 0;

        final int clear = 1 << minCodeSize;
        final int eoi = clear + 1;
        int next = clear + 2;
        int codeSize = minCodeSize + 1;
        Arrays.fill(mHashKeys, -1);
        writeCode(clear, codeSize);

        int prefix = mIndices[0] & 0xFF;
        for (int i = 1; i < mIndices.length; i++) {
            int c = mIndices[i] & 0xFF;
            int key = (prefix << 8) | c;
            int slot = findSlot(key);
            if (mHashKeys[slot] == key) {
                prefix = mHashCodes[slot];
                continue;
            }
            writeCode(prefix, codeSize);
            if (next < MAX_CODES) {
                mHashKeys[slot] = key;
                mHashCodes[slot] = next++;
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                writeCode(clear, codeSize);
                Arrays.fill(mHashKeys, -1);
                next = clear + 2;
                codeSize = minCodeSize + 1;
            }
            prefix = c;
        }
        writeCode(prefix, codeSize);
        // the decoder adds an entry for this last code too, which may widen the end code
        if (next < MAX_CODES && next + 1 > (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writeCode(eoi, codeSize);

        if (mBitCount > 0) {
            putByte(mBitBuf & 0xFF);
        }
        flushBlock();
        mOut.write(0); // block terminator
    }

    private int findSlot(int key) {
        int mask = mHashKeys.length - 1;
        int slot = (key * 0x9E3779B1) >>> 19;
        while (mHashKeys[slot] != -1 && mHashKeys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private void writeCode(int code, int size) throws IOException {
        mBitBuf |= code << mBitCount;
        mBitCount += size;
        while (mBitCount >= 8) {
            putByte(mBitBuf & 0xFF);
            mBitBuf >>>= 8;
            mBitCount -= 8;
        }
    }

    private void putByte(int b) throws IOException {
        mBlock[mBlockLen++] = (byte) b;
        if (mBlockLen == mBlock.length) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (mBlockLen > 0) {
            mOut.write(mBlockLen);
            mOut.write(mBlock, 0, mBlockLen);
            mBlockLen = 0;
        }
    }
}
