package com.renlario.stickman.features.packcreator;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.skeleton.model.UnitMeta;
import com.renlario.stickman.units.manifest.pack.PackMeta;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.Zip4JTools;
import com.lansatro.commons.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlSerializer;

public class PackBuilder {
    private static final String TAG = "PackBuilder";
    /**
     * Salt shared by every derivation, so the same key text always yields the same hex password.
     */
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0};
    private File mSrcItemsDir;
    private File mDstPackDir;
    /**
     * Item archives to include, in order. Their order decides the numbered unpack folders and the
     * order of manifest entries.
     */
    private List<File> mSrcItems;
    private PackMeta mMeta;
    private Bitmap mLogo;
    private String mKey;

    PackBuilder(final File srcItemsDir, final File dstPackDir) {
        mSrcItemsDir = srcItemsDir;
        mDstPackDir = dstPackDir;
    }

    /**
     * writeMeta must run first, because the pack name it returns qualifies every item, the
     * manifest and the translation. makePassword runs only at the end, just before zipping.
     */
    Pair<File, String> build() throws Exception {
        // Staging folder for the archive contents. The numbered per-item folders are created
        // beside it in mSrcItemsDir, not inside it, so they are not packed.
        File tmpDir = new File(mSrcItemsDir, "TEMP_PACK");
        tmpDir.mkdirs();

        File metaDir = new File (tmpDir, "items");
        metaDir.mkdirs();
        String packName = writeMeta(tmpDir, mMeta);
        List<String> itemNames = assignPackToItems(mSrcItems, packName, metaDir);
        writeManifest(tmpDir, itemNames, packName);
        writeTranslation(tmpDir, "en", itemNames, packName);
        savePoster(tmpDir, mLogo);
        return makeArchive(tmpDir, packName, makePassword(mKey));
    }

    @SuppressLint("HardwareIds")
    private Pair<File, String> makeArchive(final File tmpDir, final String packName, @Nullable String password) throws Exception{

        final File dstPackFile = new File(mDstPackDir, packName + ".atp");
        if (dstPackFile.exists()) {
            dstPackFile.delete();
        }

        final EncPackMeta encMeta = new EncPackMeta();
        encMeta.deviceId = Settings.Secure.getString(
                StickmanApp.sInstance.getContentResolver(), Settings.Secure.ANDROID_ID);

        Zip4JTools.zip(tmpDir.getAbsolutePath(), dstPackFile.getAbsolutePath(), password, StickmanApp.sGson.toJson(encMeta));

        // Returns the password unchanged, so an unkeyed build yields "" and CreatePackActivity
        // shows the install prompt.
        return new Pair<>(dstPackFile, password);
    }

    /**
     * Writes the logo as logo.png in the staging folder. The logo must be non-null, which
     * CreatePackActivity's validate ensures.
     */
    private void savePoster(final File tmpDir, final Bitmap logo) throws IOException {
        final File posterFile = new File(tmpDir, "logo.png");
        FileOutputStream fos = new FileOutputStream(posterFile);
        logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }

    /**
     * For lang "en" this writes translate_en.xml.
     */
    private void writeTranslation(final File dir, final String lang, final List<String> itemNames, final String packName) throws IOException {
        final String fileName = String.format(Locale.getDefault(), "translate_%s.xml", lang);
        final File transFile = new File(dir, fileName);
        transFile.createNewFile();
        generateTranslation(itemNames, packName, transFile);
    }

    /**
     * Serializes the meta to meta.txt as JSON and returns its system name, which becomes the pack
     * name. The name is read from mMeta, the same object build passes in.
     */
    private String writeMeta(final File dir, final PackMeta meta) throws IOException {
        Preconditions.checkNotNull(meta);
        final String name = mMeta.mSysName;

        File metaFile = new File(dir, "meta.txt");
        metaFile.createNewFile();
        doWrite(StickmanApp.sGson.toJson(meta), metaFile);
        return name;
    }

    private void writeManifest(final File dir, final List<String> names, final String packname) throws IOException {
        File metaFile = new File(dir, "manifest.xml");
        metaFile.createNewFile();
        generateManifest(names, packname, metaFile);
    }

    /**
     * For each archive, unpacks it into the folder mSrcItemsDir/1, /2 and so on. It rewrites the
     * names in model.xml and assets.xml to the pack-qualified name, rewrites meta.txt, and zips
     * the folder into dstDir as <name>.ati. It returns the short names in input order. A repeated
     * item name overwrites the same .ati and appears twice in the list.
     */
    private List<String> assignPackToItems(final List<File> srcItems, final String packName, final File dstDir) throws Exception {
        final List<String> names = new LinkedList<>();

        int count = 0;
        for (final File f : srcItems) {
            count++; // for subdirs
            File subdir = new File(mSrcItemsDir, "" + count);
            subdir.mkdirs();

            ZipUtils.unpackAll(f.getAbsolutePath(), subdir.getAbsolutePath());

            // Each item archive must contain meta.txt, model.xml and assets.xml. A missing one
            // makes reading fail and aborts the build.
            UnitMeta meta = UnitMeta.fromJson(getStringFromFile(new File(subdir, "meta.txt").getAbsolutePath()));
            // For pack "lala.test" and item "hat", this yields "lala.test:hat".
            String fullName = packName + ":" + meta.name;
            names.add(meta.name);
            {
                File f1 = new File(subdir, "model.xml");
                String s = getStringFromFile(f1.getAbsolutePath());
                // The non-greedy pattern replaces each name="…" attribute on its own. For example,
                // name="hat" becomes name="lala.test:hat". quoteReplacement keeps any $ or \ in
                // the name literal.
                s = s.replaceAll("name=\"(.+?)\"", Matcher.quoteReplacement("name=\"" + fullName + "\""));
                f1.delete();
                f1.createNewFile();
                PrintWriter out = new PrintWriter(f1);
                out.println(s);
                out.flush();
                out.close();
            }

            {
                File f1 = new File(subdir, "assets.xml");
                String s = getStringFromFile(f1.getAbsolutePath());
                s = s.replaceAll("name=\"(.+?)\"", Matcher.quoteReplacement("name=\"" + fullName + "\""));
                f1.delete();
                f1.createNewFile();
                PrintWriter out = new PrintWriter(f1);
                out.println(s);
                out.flush();
                out.close();
            }

            {
                File f1 = new File(subdir, "meta.txt");
                f1.delete();
                f1.createNewFile();
                PrintWriter out = new PrintWriter(f1);
                // meta.txt is rewritten from the parsed UnitMeta, so only fields that survive the
                // fromJson/toJson round trip remain.
                out.println(meta.toJson());
                out.flush();
                out.close();
            }


            File atiFile = new File(dstDir, meta.name + ".ati");
            Zip4JTools.zip(subdir.getAbsolutePath(), atiFile.getAbsolutePath(), null, null);
            Log.d(TAG, "Preparing " + meta.name);
        }
        return names;
    }

    /**
     * Produces one item element per short name under manifest/items. The element carries sname, an
     * empty set attribute and fullname in the form pack:name.
     */
    private void generateManifest(final List<String> names, final String packName, final File dst) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "manifest");
        serializer.startTag("", "items");

        for (String name : names) {
            serializer.startTag("", "item");
            serializer.attribute("", "sname", name);
            serializer.attribute("", "set", "");
            serializer.attribute("", "fullname", packName  + ":" + name);
            serializer.endTag("", "item");
        }
        serializer.endTag("", "items");
        serializer.endTag("", "manifest");
        serializer.endDocument();
        doWrite(writer.toString(), dst);
    }

    /**
     * Emits a pack_name string with the pack name, then one string per item whose key and text are
     * both its short name.
     */
    private void generateTranslation(final List<String> names, final String packName, final File dst) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "resources");
        {
            serializer.startTag("", "string");
            serializer.attribute("", "name", "pack_name");
            serializer.text(packName);
            serializer.endTag("", "string");
        }

        for (String name : names) {
            serializer.startTag("", "string");
            serializer.attribute("", "name", name);
            serializer.text(name);
            serializer.endTag("", "string");
        }
        serializer.endTag("", "resources");
        serializer.endDocument();
        doWrite(writer.toString(), dst);
    }

    /**
     * Writes in UTF-8, matching the encoding the XML generators declare.
     */
    private void doWrite(final String content, File dstFile) throws IOException {
        final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(dstFile), "UTF-8");
        outputStreamWriter.write(content);
        outputStreamWriter.close();
    }

    /**
     * Reads the text line by line and ends every line with "\n", so the result always ends with a
     * newline when the input has any lines.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    private static String getStringFromFile(final String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * A null or empty key gives "". Otherwise the result is the PBKDF2 key as uppercase hex: 256
     * bits, which is 32 bytes, or 64 characters.
     */
    public static String makePassword(final String password) {
        return TextUtils.isEmpty(password) ? "" : toHex(deriveKeyPbkdf2(SALT, password).getEncoded());
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 for 1000 iterations at 256 bits and logs how long it took.
     * Security exceptions are rethrown unchecked, so build fails with a RuntimeException.
     */
    private static SecretKey deriveKeyPbkdf2(final byte[] salt, final String password) {

        try {
            final long l1 = System.currentTimeMillis();
            final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
                    1000, 256);
            final SecretKeyFactory f = SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA1");
            final byte[] key = f.generateSecret(spec).getEncoded();
            final SecretKey result = new SecretKeySpec(key, "AES");
            final long l2 = System.currentTimeMillis();
            final String s = String.format("PBKDF2 key derivation took %d [ms].",
                    (l2 - l1));
            Log.d(TAG, s);
            return result;
        } catch (final GeneralSecurityException gse) {
            throw new RuntimeException(gse);
        }
    }

    /**
     * Two uppercase hex digits per byte. Negative bytes format as unsigned, so -1 becomes "FF" and
     * 10 becomes "0A".
     */
    private static String toHex(final byte[] byteArray) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : byteArray) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }


    public void setKey(final String key) {
        mKey = key;
    }

    /**
     * The list is kept as given, not copied, and is read only when build runs.
     */
    void addItems(final List<File> srcItems) {
        mSrcItems = srcItems;
    }

    public void setMeta(final PackMeta meta) {
        mMeta = meta;
    }

    public void setLogo(final Bitmap logo) {
        mLogo = logo;
    }
}
