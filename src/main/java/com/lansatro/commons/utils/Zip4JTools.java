package com.lansatro.commons.utils;

import android.text.TextUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

public class Zip4JTools {

    /**
     * Zips the content of srcDir into dstZip, with entry names relative to srcDir ("meta.txt",
     * "items/1.ati"). A non-empty password encrypts every entry with AES, whose wrong-password
     * error says "Wrong Password".
     * @param comment the zip file comment, or null for none
     */
    public static void zip(String srcDir, String dstZip, String password, String comment) throws IOException {
        ZipParameters params = new ZipParameters();
        ZipFile zip;
        if (TextUtils.isEmpty(password)) {
            zip = new ZipFile(dstZip);
        } else {
            zip = new ZipFile(dstZip, password.toCharArray());
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
            params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try {
            File[] children = new File(srcDir).listFiles();
            if (children == null) {
                throw new IOException("Not a readable directory: " + srcDir);
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    zip.addFolder(child, params);
                } else {
                    zip.addFile(child, params);
                }
            }
            if (comment != null) {
                zip.setComment(comment);
            }
        } finally {
            zip.close();
        }
    }

    public static boolean isEncrypted(String zipPath) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            return zip.isEncrypted();
        } finally {
            zip.close();
        }
    }
}
