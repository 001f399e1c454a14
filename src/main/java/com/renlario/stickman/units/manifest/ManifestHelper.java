/*
 * Turns pack manifests into Pack objects. Native packs read scenes/<pack>/manifest.xml from the
 * app assets, and external packs read a manifest file on disk and mark their items EXTERNAL. Both
 * go through parse, which collects Items and Dirs, and then Pack.fold. The class also reads
 * per-item metadata from the meta.txt entry of an item's .ati zip, and moves or deletes custom
 * item files when an item is removed.
 */
package com.renlario.stickman.units.manifest;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.skeleton.model.UnitMeta;
import com.renlario.stickman.units.manifest.pack.Pack;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ManifestHelper {

    /**
     * Items keep the default OWN type and get no metadata read, unlike external ones.
     */
    static Pack obtainNativePack(String packname) throws Exception {
        Pack pack = new Pack(packname, false);

        String manifest = "scenes/" + pack.mName + "/manifest.xml";
        List<Manifest.Item> items = new LinkedList<>();
        Map<String, Manifest.Dir> dirs = new HashMap<>();

        try (InputStream is = StickmanApp.sInstance.getAssets().open(manifest)) {
            parse(is, items, dirs, pack);
            pack.fold(items, dirs);
        }

        return pack;
    }

    /**
     * readMeta runs after the type is set to EXTERNAL because it opens the file at getFullPath,
     * which depends on the type.
     */
    static Pack obtainExternalPack(String packName) throws Exception {
        Pack pack = new Pack(packName, true);
        String pathManifest = ExternalPack.getPath(packName, ExternalPack.ASSET.MANIFEST);
        File manif = new File(pathManifest);


        try (InputStream is = new FileInputStream(manif)) {
            List<Manifest.Item> items = new LinkedList<>();
            Map<String, Manifest.Dir> dirss = new HashMap<>();
            parse(is, items, dirss, pack);

            for (Manifest.Item i : items) {
                i.mType = Manifest.Item.TYPE.EXTERNAL;
                ManifestHelper.readMeta(i);
            }

            pack.fold(items, dirss);
        }
        return pack;
    }

    /**
     * Builds Items from <item> tags and takes pack-wide settings from the <manifest> tag.
     * def_scale therefore applies only to items that come after that tag in the document.
     */
    private static void parse(InputStream is, List<Manifest.Item> items,
                              Map<String, Manifest.Dir> dirs, Pack pack) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);

        int eventType = parser.getEventType();
        // items without their own scale get the pack's default scale
        float defScale = 1.0f;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equalsIgnoreCase(name)) {
                    Manifest.Item item = new Manifest.Item();
                    item.mSystemName = parser.getAttributeValue("", "sname");
                    // Human name is the pack's translation of sname, falling back to sname itself
                    // when the translation is empty.
                    item.mHumanName = pack.translate(item.mSystemName);
                    item.mPackName = pack.mName;
                    if (TextUtils.isEmpty(item.mHumanName))
                        item.mHumanName = item.mSystemName;

                    String setName = parser.getAttributeValue("", "set");
                    if (!TextUtils.isEmpty(setName))
                        item.mDir = pack.translate(setName);

                    // Items without this attribute stay unavailable until their pack is unlocked.
                    item.mFullName = parser.getAttributeValue("", "fullname");
                    item.mIsFaceable = Boolean.parseBoolean(parser.getAttributeValue("", "faceable"));
                    item.mMultiframed = Boolean.parseBoolean(parser.getAttributeValue("", "multiframed"));
                    item.mHidden = Boolean.parseBoolean(parser.getAttributeValue("", "hidden"));
                    String strAge = parser.getAttributeValue("", "age");
                    // Any age of 1 or more hides the item in kids mode; a non-numeric age makes
                    // parse throw, and the whole pack fails to load.
                    if (!TextUtils.isEmpty(strAge) && Integer.parseInt(strAge) >= 1 && StickmanApp.getSettings().mKidsMode)
                        item.mHidden = true;
                    String strScale = parser.getAttributeValue("", "scale");
                    // e.g. with def_scale="0.5" and no scale attribute, the item's scale is 0.5.
                    item.mScale = TextUtils.isEmpty(strScale) ? defScale : Float.parseFloat(strScale);

                    // Keyed by translated set name, so items in the same set share one Dir;
                    // passing null dirs skips this.
                    if (dirs != null) {
                        String s = pack.translate(parser.getAttributeValue("", "set"));
                        if (!TextUtils.isEmpty(s))
                            dirs.put(s, new Manifest.Dir(s));
                    }
                    items.add(item);
                } else if ("manifest".equalsIgnoreCase(name)) {
                    String scale = parser.getAttributeValue("", "def_scale");
                    defScale = TextUtils.isEmpty(scale) ? 1.0f : Float.parseFloat(scale);
                    pack.mDefScale = defScale;
                    // Only the exact string "false" turns the common background off; absence or
                    // any other value leaves the pack's setting unchanged.
                    if ("false".equals(parser.getAttributeValue("", "use_common_bg"))) {
                        pack.mUseCommonBg = false;
                    }
                }
            }

            eventType = parser.next();
        }
    }


    /**
     * Leaves the item unchanged when the .ati file or its meta.txt entry is missing or empty; any
     * exception is printed, not thrown. Scale is taken only when above 0.01 and face length only
     * when positive, so zero values keep the current ones. Multiframed can only be turned on, and
     * the metadata name replaces the human name only for CUSTOM items.
     */
    static void readMeta(Manifest.Item item) {

        try {
            File ati = new File(item.getFullPath());
            if (!ati.exists()) return;
            if (!ZipUtils.hasFile(ati.getAbsolutePath(), "meta.txt")) return;

            String json = ZipUtils.fromZip(ati, "meta.txt", in -> {
                try {
                    return IOUtils.toString(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(in);
                }
                return "";
            });

            if (TextUtils.isEmpty(json)) return;

            UnitMeta meta = UnitMeta.fromJson(json);
            if (meta.scale > 0.01f) item.mScale = meta.scale;
            if (meta.face_len > 0) item.mFaceLength = meta.face_len;
            item.mAuthor = meta.author;

            item.mMultiframed |= meta.multiframed;
            if (!TextUtils.isEmpty(meta.name) && item.mType == Manifest.Item.TYPE.CUSTOM)
                item.mHumanName = meta.name;
            item.mDefaultKinematics = meta.kinematicDefault;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies to the read-only dir before deleting the original, so if the copy throws, the
     * original file remains.
     */
    static void makeItemReadOnly(Manifest.Item item) throws IOException {
        Log.d(Manifest.TAG, "Item " + item.getFullName() + " is in use");
        File original = new File(item.getFullPath());
        File copy = new File(StickmanApp.getCustomROItemsDir() + "/" + item.mSystemName + ".ati");
        FileUtils.copyFile(original, copy, true);
        original.delete();
    }

    static void deleteItem(Manifest.Item item) {
        File original = new File(item.getFullPath());
        original.delete();
    }
}
