/*
 * Loads a pack's string table from an XML file, choosing the device language and falling back to
 * English, from either external storage or the app's assets. The constructor parses the file first
 * and then overlays the shared entries for the reserved pack names, so those entries replace any
 * pack-supplied value with the same key. Lookups return null for unknown keys, and Pack supplies
 * the fallbacks.
 */
package com.renlario.stickman.units.manifest.pack;

import android.content.Context;
import android.util.Xml;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Translator {
    static final String KEY_PACK_NAME = "pack_name";
    /**
     * Filled once when the class is initialized, from app resources; this needs
     * StickmanApp.sInstance to be set before the first Translator is created.
     */
    private static Map<String, String> sCommonTranslation = new HashMap<>();
    private Map<String, String> mTranslate = new HashMap<>();
    private Context mCtx = StickmanApp.sInstance;

    static {
        sCommonTranslation.put("@", StickmanApp.sInstance.getString(R.string.custom));
        sCommonTranslation.put("common", StickmanApp.sInstance.getString(R.string.common));
        sCommonTranslation.put("~userpack", StickmanApp.sInstance.getString(R.string.udf_pack));
    }

    Translator(String packName, boolean external) {
        if (external) {
            initFromFile(packName);
        } else {
            initFromAssets(packName);
        }
        // Runs after parsing so the three reserved keys override the pack file's values.
        mTranslate.putAll(sCommonTranslation);
    }

    /**
     * If neither the device-language file nor the English file exists, the table holds only the
     * common entries. A parse error is printed and swallowed, and entries read before the error
     * are kept.
     */
    private void initFromFile(String packName) {
        String lang = mCtx.getResources().getConfiguration().locale.getLanguage();
        File translation = new File(ExternalPack.getTranslationPath(packName, lang));
        if (!translation.exists()) {
            translation = new File(ExternalPack.getTranslationPath(packName, "en"));
            if (!translation.exists()) return;
        }
        try {
            InputStream in = new FileInputStream(translation);
            try {
                parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String translate(String s) {
        if (mTranslate.containsKey(s)) {
            return mTranslate.get(s);
        }
        return null;
    }

    /**
     * For example, with the language "de" and only translate_en.xml in the directory, the English
     * file is used. If that file is also missing, open throws, the error is swallowed, and only
     * the common entries remain.
     */
    private void initFromAssets(String packName) {
        final String dir = "scenes/" + packName;
        final String lang = mCtx.getResources().getConfiguration().locale.getLanguage();
        try {
            String assetName = Arrays.asList(mCtx.getAssets().list(dir)).contains("translate_" + lang + ".xml")
                    ? "translate_" + lang + ".xml"
                    : "translate_" + "en" + ".xml";
            InputStream in = mCtx.getAssets().open(dir + "/" + assetName);
            try {
                parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the text of each string element under its name attribute. Element names are compared
     * ignoring case, and the attribute is read with an empty namespace.
     */
    private void parse(InputStream stream) throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        int eventType = parser.getEventType();
        String curStringName = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Any tag other than <string> ends the current entry
                    if (parser.getName().equalsIgnoreCase("string")) {
                        // Without a name attribute this is null, so the element's text is ignored.
                        curStringName = parser.getAttributeValue("", "name");
                    } else {
                        curStringName = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (curStringName != null) {
                        String text = parser.getText();
                        // A name that appears again overwrites the earlier text.
                        mTranslate.put(curStringName, text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("string")) {
                        // Resetting on the closing tag keeps whitespace between elements from
                        // being stored under the last name.
                        curStringName = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
}
