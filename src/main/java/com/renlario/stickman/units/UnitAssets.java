/*
 * Loads per-item edge images and their placement data into one map, keyed by unit, edge endpoints
 * and flip, and answers drawing and weight lookups from it. loadAssets routes each item name to
 * one of four loaders. Each loader finds an assets.xml, either in the app's bundled assets or
 * inside an .ati archive, and parses its unit and edgeAsset tags into EdgeAsset records. It then
 * attaches bitmaps and files each record under its EdgeKey and state number. Face images are
 * registered separately under a face id. Lookups fall back from a flipped key to the unflipped
 * one, and from a missing state to STATE_DEFAULT.
 */
package com.renlario.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

public class UnitAssets {
    private static final String TAG = "UnitAssets";
    public static final int STATE_DEFAULT = 0;

    /**
     * Each edge key maps to its variants by state number. Entries are created on first lookup
     * through getEdgeStates, so reads can add empty entries.
     */
    private Map<EdgeKey, EdgeStates> mEdgeAssetsMap = new HashMap<EdgeKey, EdgeStates>();
    private Context mCtx;

    /**
     * Takes the application context from the app singleton; it is used to open bundled assets.
     */
    UnitAssets(){
        mCtx = StickmanApp.sInstance;
    }

    /**
     * With rebuild false, existing entries are kept, and loading an edge again overwrites its
     * matching states (archive loads clear that edge first). The common, custom and external-pack
     * tests run in that order and the first match wins, so a name passing several tests is loaded
     * only by the first.
     */
    public static void loadAssets(UnitAssets assets, Set<String> source, boolean rebuild) throws Exception {
        if (rebuild)
            assets.reset();

        for (String unit_name : source) {
            if (Scene.isItemCommon(unit_name))
                assets.loadCommonItemAssets(unit_name);
            else if (Scene.isItemCustom(unit_name))
                assets.loadCustomItemAssets(unit_name);
            else if (Scene.isItemFromExternalPack(unit_name))
                assets.loadExternalPackAssets(unit_name);
            else
                assets.loadOwnItemAssets(unit_name);
        }
    }

    private void reset() {
        mEdgeAssetsMap.clear();
    }

    /**
     * True when any key carries this unit name, including an empty entry left behind by a lookup;
     * face keys have an empty unit name.
     */
    boolean isItemAssetsLoaded(String itemName) {
        for (EdgeKey key : mEdgeAssetsMap.keySet()) {
            if (key.unitName.equals(itemName))
                return true;
        }
        return false;
    }

    void loadOwnItemAssets(String item_name) throws Exception {
        Log.d(TAG, "Loading a scene's part: " + item_name);
        // Scene splits the item name into a scene and a part name, giving the bundled path
        // scenes/<scene>/<part>/assets.xml.
        String part_short_name = Scene.extractOwnName(item_name);
        String scene_name = Scene.extractSceneName(item_name);
        readNativeAssets("scenes/" + scene_name + "/" + part_short_name + "/", "assets.xml");
    }

    public void loadExternalPackAssets(String item_name) throws Exception {
        String scene_name = Scene.extractSceneName(item_name);
        String part_short_name = Scene.extractOwnName(item_name);
        // Looks first in the external pack's items folder, then in the read-only custom directory
        // under <scene>/items. If neither holds the .ati file, the item is logged and skipped
        // without throwing.
        File ati = new File(ExternalPack.getPath(scene_name, ExternalPack.ASSET.ITEMS), part_short_name + ".ati");
        if (!ati.exists()) {
            ati = new File(StickmanApp.getCustomROItemsDir(), scene_name + "/items/" + part_short_name + ".ati");
            if (!ati.exists()) {
                Log.e(TAG, "no file for " + item_name);
                return;
            }
        }
        loadItemFromArchive(ati.getAbsolutePath());
    }

    public void loadCustomItemAssets(String item_name) throws Exception {
        // The name passes through SceneHelper.removeNumber before the part name is taken, so names
        // differing only in what it strips share one archive. The writable custom folder is tried
        // before the read-only one.
        String part_short_name = Scene.extractOwnName(SceneHelper.removeNumber(item_name));
        String pathATI = StickmanApp.getCustomItemsDir() + "/" + part_short_name + ".ati";
        if (!FileUtils.exists(pathATI))
            pathATI = StickmanApp.getCustomROItemsDir() + "/" + part_short_name + ".ati";

        File ati = new File(pathATI);
        // A missing archive is only logged, and the item is left without assets.
        if (ati.exists()) {
            loadItemFromArchive(pathATI);
        } else {
            Log.e("Stickman.ASSETS", "no file for " + item_name);
        }
    }

    void loadCommonItemAssets(String item_name) throws Exception {
        Log.d(TAG, "Loading an external item: " + item_name);
        readNativeAssets("items/" + item_name + "/", "assets.xml");
    }

    /**
     * Reads assets.xml from inside the archive and parses it the same way as readNativeAssets,
     * then takes each bitmap from the same archive.
     */
    private void loadItemFromArchive(String archivepath) throws Exception {
        List<EdgeAsset> result = new LinkedList<EdgeAsset>();
        ByteArrayOutputStream assets_xml = ZipUtils.fetchFileAsByteArray(archivepath, "assets.xml");
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(assets_xml.toByteArray()), null);
        // Set by each unit tag and cleared at its end tag, so an edgeAsset tag outside any unit
        // gets a null unit name.
        String current_unit_name = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (TextUtils.isEmpty(name))
                        continue;

                    if ("unit".equalsIgnoreCase(name)) {
                        current_unit_name = parser.getAttributeValue("", "name");
                    } else if ("edgeAsset".equalsIgnoreCase(name)) {
                        result.add(makePngAsset(parser, current_unit_name));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if ("edgeAsset".equalsIgnoreCase(name))
                        break;

                    if ("unit".equalsIgnoreCase(name))
                        current_unit_name = null;
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            eventType = parser.next();
        }

        initCustomDrawables(result, archivepath);
    }

    /**
     * Opens path plus file name from the bundled assets. The stream is closed in finally even when
     * parsing throws, and bitmaps are loaded only after parsing, relative to the same path.
     */
    private void readNativeAssets(String path, String xmlAssetFileName) throws Exception {
        List<EdgeAsset> result = new LinkedList<EdgeAsset>();
        InputStream assets_xml = mCtx.getAssets().open(path + xmlAssetFileName);
        try {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(assets_xml, null);
        String current_unit_name = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (TextUtils.isEmpty(name))
                        continue;

                    if ("unit".equalsIgnoreCase(name)) {
                        current_unit_name = parser.getAttributeValue("", "name");
                    } else if ("edgeAsset".equalsIgnoreCase(name)) {
                        EdgeAsset edge = makePngAsset(parser, current_unit_name);
                        if (edge != null)
                            result.add(edge);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if ("edgeAsset".equalsIgnoreCase(name))
                        break;

                    if ("unit".equalsIgnoreCase(name))
                        current_unit_name = null;
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            eventType = parser.next();
        }
        } finally {
            assets_xml.close();
        }

        initNativeDrawables(result, path);
    }

    /**
     * Builds one record from an edgeAsset tag. start, end, x_offset and y_offset must be present
     * and numeric, or parsing throws and the whole load fails. When absent, weight defaults to 0,
     * state to STATE_DEFAULT and flipped to false. The bitmap is only named here and attached
     * later.
     */
    private EdgeAsset makePngAsset(XmlPullParser parser, String unit_name) {
        EdgeAsset asset = new EdgeAsset();
        asset.unit_name = unit_name;
        asset.start = Integer.parseInt(parser.getAttributeValue("", "start"));
        asset.end = Integer.parseInt(parser.getAttributeValue("", "end"));
        asset.x_offset = Float.parseFloat(parser.getAttributeValue("", "x_offset"));
        asset.y_offset = Float.parseFloat(parser.getAttributeValue("", "y_offset"));

        String weightValue = parser.getAttributeValue("", "weight");
        asset.weight = TextUtils.isEmpty(weightValue) ? 0 : Integer.parseInt(weightValue);

        asset.nativeFlipped = Boolean.parseBoolean(parser.getAttributeValue("", "flipped"));

        String stateValue = parser.getAttributeValue("", "state");
        asset.state = !TextUtils.isEmpty(stateValue) ? Integer.parseInt(stateValue) : STATE_DEFAULT;

        asset.bm_name = parser.getAttributeValue("", "bm");
        return asset;
    }

    /**
     * Works in two passes: the first clears every edge named in the archive, the second fills
     * them. Clearing everything first keeps an earlier state of an edge from being wiped when one
     * archive lists several states for it. Reloading an archive also drops states it no longer
     * lists.
     */
    private void initCustomDrawables(List<EdgeAsset> seed, String archivepath) throws IOException {
        for (EdgeAsset asset : seed) {
            EdgeKey key = new EdgeKey();
            key.unitName = asset.unit_name;
            key.start = asset.start;
            key.end = asset.end;
            key.flipped = asset.nativeFlipped;
            EdgeStates states = getEdgeStates(key);
            states.clear();
        }
        for (EdgeAsset asset : seed) {
            EdgeKey key = new EdgeKey();
            key.unitName = asset.unit_name;
            key.start = asset.start;
            key.end = asset.end;
            key.flipped = asset.nativeFlipped;
            asset.bitmap = ZipUtils.getBitmap(archivepath, asset.bm_name);
            // An image missing from the archive is replaced by the shared one-pixel bitmap, so the
            // asset still has a bitmap.
            if (asset.bitmap == null)
                asset.bitmap = BitmapUtils.sOnePixel;
            EdgeStates states = getEdgeStates(key);
            states.put(asset.state, asset);
        }
    }

    private void initNativeDrawables(List<EdgeAsset> seed, String path) throws IOException {
        AssetManager assets = mCtx.getAssets();
        for (EdgeAsset asset : seed) {
            EdgeKey key = new EdgeKey();
            key.unitName = asset.unit_name;
            key.start = asset.start;
            key.end = asset.end;
            key.flipped = asset.nativeFlipped;
            // The full bundled path is kept on the asset. Only names ending in .png are decoded;
            // other names are still registered, with a null bitmap.
            asset.mFullPath = path + asset.bm_name;
            // The file is opened for every asset, so a missing image file throws IOException even
            // for a name that is not .png. The stream is closed by try-with-resources.
            try (InputStream shin = assets.open(asset.mFullPath)) {
                if (asset.bm_name.endsWith(".png"))
                    prepareBitmapFromPNG(asset, shin);
            }
            EdgeStates states = getEdgeStates(key);
            states.put(asset.state, asset);
        }
    }

    private void prepareBitmapFromPNG(EdgeAsset asset, InputStream shin) {
        asset.bitmap = BitmapFactory.decodeStream(shin);
    }

    /**
     * Looks up with two fallbacks. If the key has no states, the unflipped key is tried, so a
     * flipped edge given only unflipped art still resolves. Then the requested state is used if
     * present, else STATE_DEFAULT. Returns null when that state is missing too, and an unknown key
     * leaves an empty entry in the map.
     */
    EdgeAsset getDrawable(EdgeKey key, int state) {
        EdgeStates states = getEdgeStates(key);
        if (states.isEmpty()) {
            EdgeKey mirrored = new EdgeKey(key);
            mirrored.flipped = false;
            states = getEdgeStates(mirrored);
        }
        int key_state = states.containsKey(state) ? state : STATE_DEFAULT;
        return states.get(key_state);
    }

    int getEdgeWeight(String name, int start, int end, int state, boolean flipped) {
        EdgeKey key = new EdgeKey();
        key.unitName = name;
        key.start = start;
        key.end = end;
        key.flipped = flipped;
        EdgeAsset drawable = getDrawable(key, state);
        // -1 marks an edge with no asset, distinct from the default weight of 0.
        return (drawable == null) ? -1 : drawable.weight;
    }

    /**
     * Face images are filed under a key with only faceId set; the unit name stays empty and start
     * and end stay -1, so they are found by face id rather than by edge.
     */
    void addAssetWithFace(Face face) {
        EdgeKey key = new EdgeKey();
        key.faceId = face.mId;
        key.flipped = false;
        EdgeAsset asset = new EdgeAsset();
        asset.bitmap = face.mBitmap;
        asset.x_offset = face.x_offset;
        asset.y_offset = face.y_offset;
        getEdgeStates(key).put(STATE_DEFAULT, asset);
    }

    private EdgeStates getEdgeStates(EdgeKey key) {
        EdgeStates states;
        if (!mEdgeAssetsMap.containsKey(key)) {
            states = new EdgeStates();
            mEdgeAssetsMap.put(key, states);
        } else {
            states = mEdgeAssetsMap.get(key);
        }
        return states;
    }

    /**
     * Collects the distinct state numbers of every edge of the item, sorted ascending. The name
     * first passes through SceneHelper.removeNumber before it is compared with stored unit names.
     * An unknown item gives an empty set.
     */
    public TreeSet<Integer> getStates(String itemName) {
        itemName = SceneHelper.removeNumber(itemName);
        TreeSet<Integer> result = new TreeSet<>();
        for (Map.Entry<EdgeKey, EdgeStates> edge : mEdgeAssetsMap.entrySet()) {
            if (itemName.equals(edge.getKey().unitName)) {
                EdgeStates states = mEdgeAssetsMap.get(edge.getKey());
                for (Map.Entry<Integer, EdgeAsset> state : states.entrySet()) {
                    result.add(state.getKey());
                }
            }
        }
        return result;
    }

    public boolean isMultiframed(String name) {
        // True when the item's edges together use two or more distinct states; for example, states
        // {0, 2} give true and {0} gives false.
        return getStates(name).size() > 1;
    }

    /**
     * One image variant for an edge: its drawing offsets, the state it belongs to, its weight and
     * its bitmap.
     */
    public class EdgeAsset implements Comparable<EdgeAsset> {
        public String
            unit_name,
            bm_name;
        private String
            mFullPath;
        private int
            start,
            end;
        public int
            weight;
        public boolean
            nativeFlipped;
        public int
            state;
        public Bitmap
            bitmap;
        public float
            x_offset,
            y_offset;

        EdgeAsset(){
            state = STATE_DEFAULT;
            nativeFlipped = false;
        }

        @Override
        public int compareTo(EdgeAsset another) {
            // Orders assets by ascending weight.
            return this.weight - another.weight;
        }
    }

    /**
     * Variants of one edge, keyed by state number.
     */
    public static class EdgeStates extends HashMap<Integer, EdgeAsset>{}

    /**
     * Identifies a unit's edge by unit name and its two endpoint ids, or a face by faceId, plus
     * the flip flag.
     */
    public static class EdgeKey{
        public String
                unitName = "";
        public int
                start = -1,
                end = -1,
                faceId = -1;
        public boolean
                flipped;

        public EdgeKey(){}

        public EdgeKey(EdgeKey other){
            this.unitName = other.unitName;
            this.start = other.start;
            this.end = other.end;
            this.flipped = other.flipped;
            this.faceId = other.faceId;
        }

        @Override
        public int hashCode(){
            // Sums start and end so both endpoint orders hash alike, which equals requires because
            // it treats (2, 5) and (5, 2) as the same edge. Both orders give the unit name's hash
            // plus 7, plus the face and flip terms.
            return unitName.hashCode() + start + end + 1337 * faceId + (flipped ? 10000 : 0);
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof EdgeKey))
                return false;

            EdgeKey key = (EdgeKey)o;

            // Endpoints match in either order; unit name, face id and flip must match exactly.
            return (( (this.start == key.start && this.end == key.end) || (this.end == key.start && this.start == key.end) )
                    && (this.unitName.equals(key.unitName))
                    && (this.faceId == key.faceId)
                    && this.flipped == key.flipped);
        }

        /**
         * Restores the field-initialiser defaults so an instance can be reused.
         */
        public void reset(){
            this.unitName    = "";
            this.start       = -1;
            this.end         = -1;
            this.flipped     = false;
            this.faceId      = -1;
        }
    }
}
