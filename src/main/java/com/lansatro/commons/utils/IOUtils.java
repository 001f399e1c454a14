package com.lansatro.commons.utils;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers. The copy methods never close the streams they are given.
 */
public class IOUtils {
    private static final String TAG = "ioutils";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int BUFFER_SIZE = 8192;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // quietly
        }
    }

    /**
     * @return the number of bytes copied, or -1 past Integer.MAX_VALUE bytes
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        long count = copyLarge(in, out);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Writes the stream to the file at dstPath. The caller closes in.
     */
    public static long copyFrom(InputStream in, String dstPath) throws IOException {
        OutputStream out = new FileOutputStream(dstPath);
        try {
            return copyLarge(in, out);
        } finally {
            out.close();
        }
    }

    public static void copyFromAssets(AssetManager assets, String assetPath, String dstPath) throws IOException {
        InputStream in = assets.open(assetPath);
        try {
            copyFrom(in, dstPath);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The UTF-8 content of the file, or null when it cannot be read.
     */
    public static String getFileAsString(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            return toString(in);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + path, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Reads the rest of the stream as UTF-8. The stream is left open.
     */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyLarge(in, out);
        return new String(out.toByteArray(), UTF_8);
    }
}
