package com.lansatro.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";

    /**
     * Copies src over dst, creating dst's folder when needed.
     */
    public static void copyFile(File src, File dst, boolean preserveDate) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                IOUtils.copyLarge(in, out);
            } finally {
                out.close();
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
        if (preserveDate) {
            dst.setLastModified(src.lastModified());
        }
    }

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Not a readable directory: " + dir);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteDirectory(child);
            } else if (!child.delete()) {
                throw new IOException("Cannot delete " + child);
            }
        }
    }

    /**
     * Like cleanDirectory(File), but a missing folder is created instead.
     */
    public static void cleanDirectory(String dir) throws IOException {
        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            return;
        }
        cleanDirectory(file);
    }

    /**
     * Deletes dir with its content. A missing dir is not an error.
     */
    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        cleanDirectory(dir);
        if (!dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * False for empty names and names with characters not allowed in file names.
     */
    public static boolean isGoodFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < ' ' || ILLEGAL_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces each character not allowed in file names, and each space, with '_'. The video
     * export puts the name into an ffmpeg command line that is split on whitespace.
     */
    public static String cleanFilename(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c <= ' ' || ILLEGAL_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }
}
