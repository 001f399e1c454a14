package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads zip archives by exact entry name, e.g. "faces/faces.json". The methods taking an
 * InputStream read it as a zip stream and leave it open.
 */
public class ZipUtils {

    public interface EntryReader<T> {
        T read(InputStream in);
    }

    public static boolean hasFile(String zipPath, String entry) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            return zip.getEntry(entry) != null;
        } finally {
            zip.close();
        }
    }

    /**
     * @return the entry's bytes, or null when the archive has no such entry
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zipPath, String entry) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry ze = zip.getEntry(entry);
            if (ze == null) {
                return null;
            }
            return readFully(zip.getInputStream(ze));
        } finally {
            zip.close();
        }
    }

    /**
     * @return the entry's bytes, or null when the stream has no such entry
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(InputStream zipStream, String entry) throws IOException {
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IOUtils.copyLarge(zis, out);
                return out;
            }
        }
        return null;
    }

    /**
     * The names of the entries ending with ext, as stored in the archive.
     */
    public static Set<String> findWithExtension(String zipPath, String ext) throws IOException {
        Set<String> found = new HashSet<>();
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.endsWith(ext)) {
                    found.add(name);
                }
            }
        } finally {
            zip.close();
        }
        return found;
    }

    public static Set<String> findWithExtension(InputStream zipStream, String ext) throws IOException {
        Set<String> found = new HashSet<>();
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().endsWith(ext)) {
                found.add(ze.getName());
            }
        }
        return found;
    }

    /**
     * Hands the entry's stream to reader, which closes it. Null when there is no such entry.
     */
    public static <T> T fromZip(File zipFile, String entry, EntryReader<T> reader) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            ZipEntry ze = zip.getEntry(entry);
            if (ze == null) {
                return null;
            }
            return reader.read(zip.getInputStream(ze));
        } finally {
            zip.close();
        }
    }

    /**
     * The entry as UTF-8 text, or null when there is no such entry.
     */
    public static String entryAsString(String zipPath, String entry) throws IOException {
        ByteArrayOutputStream bytes = fetchFileAsByteArray(zipPath, entry);
        return bytes != null ? bytes.toString("UTF-8") : null;
    }

    public static Bitmap getBitmap(String zipPath, String entry) throws IOException {
        return getBitmap(zipPath, entry, null);
    }

    /**
     * Decodes the entry. Null when there is no such entry or it is not an image.
     */
    public static Bitmap getBitmap(String zipPath, String entry, BitmapFactory.Options options) throws IOException {
        ByteArrayOutputStream bytes = fetchFileAsByteArray(zipPath, entry);
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size(), options);
    }

    public static Bitmap getBitmap(File zipFile, String entry) throws IOException {
        return getBitmap(zipFile.getAbsolutePath(), entry, null);
    }

    public static Bitmap getBitmap(File zipFile, String entry, BitmapFactory.Options options) throws IOException {
        return getBitmap(zipFile.getAbsolutePath(), entry, options);
    }

    /**
     * Extracts one entry to destDir/entry, replacing any file there.
     * @return the target file; it does not exist when the archive has no such entry
     */
    public static File unpack(String zipPath, String entry, String destDir) throws IOException {
        File target = prepareTarget(destDir, entry);
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry ze = zip.getEntry(entry);
            if (ze != null) {
                writeEntry(zip.getInputStream(ze), target);
            }
        } finally {
            zip.close();
        }
        return target;
    }

    /**
     * Extracts one entry of a zip stream to destDir/entry, replacing any file there.
     * @return the target file; it does not exist when the stream has no such entry
     */
    public static File unpack(InputStream zipStream, String entry, String destDir) throws IOException {
        File target = prepareTarget(destDir, entry);
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals(entry)) {
                IOUtils.copyFrom(zis, target.getAbsolutePath());
                break;
            }
        }
        return target;
    }

    /**
     * Extracts every entry under destDir, keeping the entry paths.
     */
    public static void unpackAll(String zipPath, String destDir) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            String root = new File(destDir).getCanonicalPath();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                File target = new File(destDir, ze.getName());
                String path = target.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Entry outside " + destDir + ": " + ze.getName());
                }
                if (ze.isDirectory()) {
                    mkdirs(target);
                } else {
                    mkdirs(target.getParentFile());
                    writeEntry(zip.getInputStream(ze), target);
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Extracts every entry of an encrypted archive under destDir, keeping the entry paths. A wrong
     * password fails with a message containing "Password".
     */
    public static void unpackAll(String zipPath, String destDir, String password) throws IOException {
        net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipPath, password.toCharArray());
        try {
            zip.extractAll(destDir);
        } finally {
            zip.close();
        }
    }

    /**
     * Extracts one entry of an encrypted archive to destDir/entry. A wrong password fails with a
     * message containing "Password".
     */
    public static File unpackEncrypted(String zipPath, String entry, String destDir, String password) throws IOException {
        net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipPath, password.toCharArray());
        try {
            zip.extractFile(entry, destDir);
        } finally {
            zip.close();
        }
        return new File(destDir, entry);
    }

    private static File prepareTarget(String destDir, String entry) throws IOException {
        File target = new File(destDir, entry);
        if (!target.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
            throw new IOException("Entry outside " + destDir + ": " + entry);
        }
        mkdirs(target.getParentFile());
        if (target.exists() && !target.delete()) {
            throw new IOException("Cannot replace " + target);
        }
        return target;
    }

    private static void mkdirs(File dir) throws IOException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
    }

    private static ByteArrayOutputStream readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copyLarge(in, out);
            return out;
        } finally {
            in.close();
        }
    }

    private static void writeEntry(InputStream in, File target) throws IOException {
        try {
            IOUtils.copyFrom(in, target.getAbsolutePath());
        } finally {
            in.close();
        }
    }
}
