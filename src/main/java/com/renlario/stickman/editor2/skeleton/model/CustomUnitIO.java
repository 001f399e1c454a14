package com.renlario.stickman.editor2.skeleton.model;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.renlario.stickman.editor2.fingerpaint.SVGHelper;
import com.renlario.stickman.editor2.fingerpaint.SVGSerializer;
import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes custom items. An item is either an asset folder holding model.xml (the items
 * shipped with the app) or a .ati zip archive with a model.xml entry.
 */
public class CustomUnitIO {

    private static final String TAG = "CustomUnitIO";
    private static final String MODEL_ENTRY = "model.xml";
    private static final String ASSETS_ENTRY = "assets.xml";
    private static final String META_ENTRY = "meta.txt";
    private static final String THUMB_ENTRY = "thumb.png";

    /**
     * One frame of a bone picture in the transfer archive of packBonePictureData: the frame's
     * state id, its png and svg entries (null when absent), its pads, and whether it is the
     * active one.
     */
    public static class FrameDescr {
        public int id;
        public String bm;
        public String svg;
        public float xpad;
        public float ypad;
        public boolean front;
    }

    /**
     * A point of model.xml, as far as the readers below need it.
     */
    private static class ModelPoint {
        float x, y;
        boolean fixed;
        String name;
        boolean base;
        int parent = -1;
        int attachable = EditPoint.NON_ATTACHABLE;
        boolean kinstop;
    }

    /**
     * An edgeAsset of assets.xml.
     */
    private static class ModelAsset {
        int start, end, weight, state;
        float xOffset, yOffset;
        String bm;
    }

    /**
     * @return the id of the point named "head", which carries the face, or -1 when there is none
     * or the model cannot be read
     */
    public static int isFaceable(String path, boolean isAssetFolder) {
        try {
            for (Map.Entry<Integer, ModelPoint> entry : readModelPoints(path, isAssetFolder).entrySet()) {
                if ("head".equals(entry.getValue().name)) {
                    return entry.getKey();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isFaceable " + path, e);
        }
        return -1;
    }

    /**
     * Distance between the two points in the item's own model. A missing point or an unreadable
     * model gives 100, the fallback ItemInformation uses for an unknown item.
     */
    public static float originalLength(String path, int fromPointId, int toPointId, boolean isAssetFolder) {
        try {
            Map<Integer, ModelPoint> points = readModelPoints(path, isAssetFolder);
            ModelPoint from = points.get(fromPointId);
            ModelPoint to = points.get(toPointId);
            if (from != null && to != null) {
                return (float) Math.hypot(to.x - from.x, to.y - from.y);
            }
        } catch (Exception e) {
            Log.e(TAG, "originalLength " + path, e);
        }
        return 100;
    }

    /**
     * The "fixed" attribute of the point; false when the point or the model is missing.
     */
    public static boolean originalPointFixedState(String path, int pointId, boolean isAssetFolder) {
        try {
            ModelPoint point = readModelPoints(path, isAssetFolder).get(pointId);
            return point != null && point.fixed;
        } catch (Exception e) {
            Log.e(TAG, "originalPointFixedState " + path, e);
        }
        return false;
    }

    /**
     * Writes the scene's unit as a custom item archive at path. Both model.xml and assets.xml
     * name the unit "@:name", the full name the animator gives an item of the custom items
     * folder; the pack goes to meta.txt only. Points are written relative to the base point.
     * Every frame of a picture used by an edge becomes "p<picture>_<state>.png", plus ".svg" when
     * it has vector commands; states are renumbered from 0, the animator's default state.
     * Pictures no edge uses are not written. The scene's pictures are trimmed first, and with
     * genThumbs their gallery thumbnails are rebuilt to match. thumb.png is left out when thumb
     * is null.
     */
    public static void save(UnitDrawingScene scene, String path, String name, String pack,
                            @Nullable Bitmap thumb, boolean genThumbs) throws Exception {
        EditUnit unit = scene.unit();
        scene.optimizeBitmaps();
        unit.autoAssignWeights();
        String unitName = "@:" + name;

        UnitMeta meta = UnitMeta.fromJson(unit.mMeta.toJson());
        meta.pack = pack;
        meta.multiframed = scene.isMultiframed();

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path));
        try {
            putEntry(out, MODEL_ENTRY, writeModel(unit, unitName).getBytes("UTF-8"));
            putEntry(out, ASSETS_ENTRY, writeAssets(scene, unitName).getBytes("UTF-8"));
            for (BonePicture picture : scene.getUsedPictures()) {
                if (picture.mFrames.isEmpty()) {
                    continue;
                }
                int min = Collections.min(picture.mFrames.keySet());
                for (Map.Entry<Integer, BonePicture.PictureFrame> entry : picture.mFrames.entrySet()) {
                    BonePicture.PictureFrame frame = entry.getValue();
                    String entryName = frameEntry(picture, entry.getKey() - min);
                    Bitmap bitmap = frame.mBitmap != null ? frame.mBitmap : BitmapUtils.sOnePixel;
                    out.putNextEntry(new ZipEntry(entryName + ".png"));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.closeEntry();
                    if (frame.mCommands != null && frame.mCommands.size() > 0) {
                        out.putNextEntry(new ZipEntry(entryName + ".svg"));
                        SVGSerializer.save(frame.mCommands, out);
                        out.closeEntry();
                    }
                }
            }
            putEntry(out, META_ENTRY, meta.toJson().getBytes("UTF-8"));
            if (thumb != null) {
                out.putNextEntry(new ZipEntry(THUMB_ENTRY));
                thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(out);
        }

        if (genThumbs) {
            for (BonePicture picture : scene.getBonesPictures()) {
                for (BonePicture.PictureFrame frame : picture.mFrames.values()) {
                    frame.ensureThumb();
                }
            }
        }
    }

    /**
     * Replaces the scene's unit and pictures with the archive's. Edges whose assets name the same
     * frames share one picture; each picture gets a fresh id. Frame commands come from the ".svg"
     * entry next to the frame's bitmap, when there is one. A missing meta.txt gives default meta
     * and pack "@".
     */
    public static void loadItemFromPath(String path, UnitDrawingScene scene) throws Exception {
        EditUnit unit = scene.unit();
        unit.clear();
        scene.getBonesPictures().clear();

        for (Map.Entry<Integer, ModelPoint> entry : readModelPoints(path, false).entrySet()) {
            ModelPoint mp = entry.getValue();
            EditPoint point = new EditPoint(mp.x, mp.y);
            point.setId(entry.getKey());
            point.setBase(mp.base);
            point.mParentId = mp.parent;
            point.mFixed = mp.fixed;
            point.mAttachable = mp.attachable;
            point.mKinematicStop = mp.kinstop;
            point.mSemanticName = mp.name;
            point.setOwnUnit(unit);
            unit.mPoints.add(point);
        }
        unit.updateInternalState();

        // Frames of each edge by state, edges keyed by their point ids.
        Map<String, TreeMap<Integer, ModelAsset>> edges = new LinkedHashMap<>();
        for (ModelAsset asset : readAssets(path)) {
            String key = asset.start + ":" + asset.end;
            TreeMap<Integer, ModelAsset> frames = edges.get(key);
            if (frames == null) {
                frames = new TreeMap<>();
                edges.put(key, frames);
            }
            frames.put(asset.state, asset);
        }

        Map<String, BonePicture> pictures = new HashMap<>();
        for (TreeMap<Integer, ModelAsset> frames : edges.values()) {
            String framesKey = "";
            for (ModelAsset asset : frames.values()) {
                framesKey += asset.state + "=" + asset.bm + ";";
            }
            BonePicture picture = pictures.get(framesKey);
            if (picture == null) {
                picture = new BonePicture();
                for (ModelAsset asset : frames.values()) {
                    BonePicture.PictureFrame frame = new BonePicture.PictureFrame();
                    Bitmap bitmap = ZipUtils.getBitmap(path, asset.bm);
                    if (bitmap != null) {
                        frame.mBitmap = bitmap;
                    }
                    frame.mXPad = -asset.xOffset;
                    frame.mYPad = -asset.yOffset;
                    String svg = asset.bm.endsWith(".png") ? ZipUtils.entryAsString(path, asset.bm.replace(".png", ".svg")) : null;
                    if (!TextUtils.isEmpty(svg)) {
                        frame.mCommands = SVGHelper.readCommandsFromString(svg);
                    }
                    frame.ensureThumb();
                    picture.setState(asset.state, frame);
                }
                picture.mActiveState = picture.firstState();
                scene.getBonesPictures().add(picture);
                pictures.put(framesKey, picture);
            }
            ModelAsset first = frames.firstEntry().getValue();
            EditEdge edge = unit.findEdgeByPointsId(first.start, first.end);
            if (edge != null) {
                edge.mWeight = first.weight;
                edge.setPictureId(picture.mId);
            }
        }

        UnitMeta meta = loadMeta(path);
        unit.mMeta = meta;
        unit.mPack = meta.pack;

        unit.sortEdgesByWeights();
        unit.updateAssets();
    }

    /**
     * The item's meta.txt; an archive without one gives default meta, whose pack is "@".
     */
    public static UnitMeta loadMeta(String path) throws Exception {
        String json = ZipUtils.entryAsString(path, META_ENTRY);
        return TextUtils.isEmpty(json) ? new UnitMeta() : UnitMeta.fromJson(json);
    }

    /**
     * Zips every frame of the picture as "frame<state>.png" and ".svg", plus the first frame's
     * thumbnail as thumb.png, into picture.zip in dir (or BitmapUtils.sDefaultUtilDir). The
     * bundle holds the zip path under "pic_archive", the FrameDescr[] JSON under
     * "pic_archive_manifest", "edge_id" and "edge_length" (a float).
     */
    public static Bundle packBonePictureData(BonePicture picture, float edgeLength, int id, @Nullable File dir) throws Exception {
        File zip = new File(dir != null ? dir : BitmapUtils.sDefaultUtilDir, "picture.zip");
        List<FrameDescr> manifest = new ArrayList<>();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (Map.Entry<Integer, BonePicture.PictureFrame> entry : picture.mFrames.entrySet()) {
                BonePicture.PictureFrame frame = entry.getValue();
                FrameDescr d = new FrameDescr();
                d.id = entry.getKey();
                if (frame.mBitmap != null) {
                    d.bm = "frame" + d.id + ".png";
                    out.putNextEntry(new ZipEntry(d.bm));
                    frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.closeEntry();
                }
                if (frame.mCommands != null && frame.mCommands.size() > 0) {
                    d.svg = "frame" + d.id + ".svg";
                    out.putNextEntry(new ZipEntry(d.svg));
                    SVGSerializer.save(frame.mCommands, out);
                    out.closeEntry();
                }
                d.xpad = frame.mXPad;
                d.ypad = frame.mYPad;
                d.front = d.id == picture.mActiveState;
                manifest.add(d);
            }
            if (!picture.mFrames.isEmpty() && picture.first().mThumb != null) {
                out.putNextEntry(new ZipEntry(THUMB_ENTRY));
                picture.first().mThumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(out);
        }

        Bundle b = new Bundle();
        b.putString(FingerPaint.EXTRA_PICTURE_ARCHIVE, zip.getAbsolutePath());
        b.putString(FingerPaint.EXTRA_PICTURE_ARCHIVE_MANIFEST, Stuff.sGson.toJson(manifest.toArray(new FrameDescr[0]), FrameDescr[].class));
        b.putInt(FingerPaint.EXTRA_BONEPIC_ID, id);
        b.putFloat(FingerPaint.EXTRA_BONEPIC_LENGTH, edgeLength);
        return b;
    }

    /**
     * Saves the bitmap as edge_data.png in dir (or BitmapUtils.sDefaultUtilDir), and the commands,
     * when there are any, as edge_data.svg. The bundle holds "path", "svg_path" when written,
     * "xpad", "ypad" and "edge_length" as floats, and "edge_id".
     */
    public static Bundle packBonePictureData(Bitmap bitmap, @Nullable CommandsQueue commands, float xpad, float ypad,
                                             int edgeId, float edgeLength, @Nullable File dir) throws IOException {
        File target = dir != null ? dir : BitmapUtils.sDefaultUtilDir;
        Bundle b = new Bundle();
        b.putString(FingerPaint.EXTRA_BM_PATH, BitmapUtils.saveTo(bitmap, target, "edge_data.png"));
        if (commands != null && commands.size() > 0) {
            String svgPath = new File(target, "edge_data.svg").getAbsolutePath();
            SVGSerializer.save(commands, svgPath);
            b.putString("svg_path", svgPath);
        }
        b.putFloat(FingerPaint.EXTRA_XPAD, xpad);
        b.putFloat(FingerPaint.EXTRA_YPAD, ypad);
        b.putFloat(FingerPaint.EXTRA_BONEPIC_LENGTH, edgeLength);
        b.putInt(FingerPaint.EXTRA_BONEPIC_ID, edgeId);
        return b;
    }

    /**
     * Replaces the picture's frames with those of an archive from packBonePictureData. The frame
     * marked front becomes active, else the first one.
     */
    public static void unpackBonePictureData(BonePicture picture, String manifestJson, String zipPath) throws Exception {
        FrameDescr[] manifest = Stuff.sGson.fromJson(manifestJson, FrameDescr[].class);
        if (manifest == null || manifest.length == 0) {
            throw new IllegalStateException("No frames in " + zipPath);
        }
        picture.reset();
        for (FrameDescr d : manifest) {
            BonePicture.PictureFrame frame = new BonePicture.PictureFrame();
            if (!TextUtils.isEmpty(d.bm)) {
                frame.mBitmap = ZipUtils.getBitmap(zipPath, d.bm);
            }
            if (!TextUtils.isEmpty(d.svg)) {
                frame.mCommands = SVGHelper.readCommandsFromString(ZipUtils.entryAsString(zipPath, d.svg));
            }
            frame.mXPad = d.xpad;
            frame.mYPad = d.ypad;
            frame.ensureThumb();
            picture.setState(d.id, frame);
            if (d.front) {
                picture.mActiveState = d.id;
            }
        }
        if (picture.mActiveState == -1) {
            picture.mActiveState = picture.firstState();
        }
    }

    private static String frameEntry(BonePicture picture, int state) {
        return "p" + picture.mId + "_" + state;
    }

    private static void putEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /**
     * model.xml as SceneHelper.parseItemModel reads it.
     */
    private static String writeModel(EditUnit unit, String unitName) throws IOException {
        EditPoint base = unit.getBasePoint();
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.startTag("", "unit");
        xml.attribute("", "name", unitName);
        xml.attribute("", "type", "unit");
        for (EditPoint p : unit.mPoints) {
            xml.startTag("", "point");
            xml.attribute("", "id", "" + p.mId);
            xml.attribute("", "x", "" + (p.x - base.x));
            xml.attribute("", "y", "" + (p.y - base.y));
            if (p.isBase()) {
                xml.attribute("", "base", "true");
            } else {
                xml.attribute("", "par", "" + p.mParentId);
            }
            xml.attribute("", "fixed", "" + p.mFixed);
            if (p.mAttachable == EditPoint.ATTACHABLE_MASTER) {
                xml.attribute("", "attachable", "master");
            } else if (p.mAttachable == EditPoint.ATTACHABLE_SLAVE) {
                xml.attribute("", "attachable", "slave");
            }
            if (p.mKinematicStop) {
                xml.attribute("", "kinstop", "true");
            }
            if (!TextUtils.isEmpty(p.mSemanticName)) {
                xml.attribute("", "name", p.mSemanticName);
            }
            xml.endTag("", "point");
        }
        xml.endTag("", "unit");
        xml.endDocument();
        return writer.toString();
    }

    /**
     * assets.xml as UnitAssets.loadItemFromArchive reads it: one edgeAsset per edge and frame,
     * with the negated pads as offsets.
     */
    private static String writeAssets(UnitDrawingScene scene, String unitName) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.startTag("", "assets");
        xml.startTag("", "unit");
        xml.attribute("", "name", unitName);
        for (EditEdge e : scene.unit().mEdges) {
            BonePicture picture = scene.getPictureById(e.getPictureId(), false);
            if (picture == null || picture.mFrames.isEmpty()) {
                continue;
            }
            int min = Collections.min(picture.mFrames.keySet());
            for (Map.Entry<Integer, BonePicture.PictureFrame> entry : picture.mFrames.entrySet()) {
                int state = entry.getKey() - min;
                xml.startTag("", "edgeAsset");
                xml.attribute("", "start", "" + e.mStart.mId);
                xml.attribute("", "end", "" + e.mEnd.mId);
                xml.attribute("", "x_offset", "" + (-entry.getValue().mXPad));
                xml.attribute("", "y_offset", "" + (-entry.getValue().mYPad));
                xml.attribute("", "weight", "" + e.mWeight);
                xml.attribute("", "state", "" + state);
                xml.attribute("", "bm", frameEntry(picture, state) + ".png");
                xml.endTag("", "edgeAsset");
            }
        }
        xml.endTag("", "unit");
        xml.endTag("", "assets");
        xml.endDocument();
        return writer.toString();
    }

    private static List<ModelAsset> readAssets(String path) throws Exception {
        List<ModelAsset> assets = new ArrayList<>();
        ByteArrayOutputStream data = ZipUtils.fetchFileAsByteArray(path, ASSETS_ENTRY);
        if (data == null) {
            return assets;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data.toByteArray()), null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "edgeAsset".equalsIgnoreCase(parser.getName())) {
                ModelAsset asset = new ModelAsset();
                asset.start = Integer.parseInt(parser.getAttributeValue("", "start"));
                asset.end = Integer.parseInt(parser.getAttributeValue("", "end"));
                asset.xOffset = Float.parseFloat(parser.getAttributeValue("", "x_offset"));
                asset.yOffset = Float.parseFloat(parser.getAttributeValue("", "y_offset"));
                String weight = parser.getAttributeValue("", "weight");
                asset.weight = TextUtils.isEmpty(weight) ? 0 : Integer.parseInt(weight);
                String state = parser.getAttributeValue("", "state");
                asset.state = TextUtils.isEmpty(state) ? 0 : Integer.parseInt(state);
                asset.bm = parser.getAttributeValue("", "bm");
                assets.add(asset);
            }
            eventType = parser.next();
        }
        return assets;
    }

    /**
     * Reads "path/model.xml" from the assets when isAssetFolder is set, otherwise the model.xml
     * entry of the archive at path. Points are keyed by id.
     */
    private static Map<Integer, ModelPoint> readModelPoints(String path, boolean isAssetFolder) throws Exception {
        InputStream is = null;
        ZipFile zip = null;
        try {
            if (isAssetFolder) {
                is = StickmanApp.sInstance.getAssets().open(path + "/" + MODEL_ENTRY);
            } else {
                zip = new ZipFile(new File(path));
                ZipEntry entry = zip.getEntry(MODEL_ENTRY);
                if (entry == null) {
                    throw new IllegalStateException("No " + MODEL_ENTRY + " in " + path);
                }
                is = zip.getInputStream(entry);
            }
            return parseModelPoints(is);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(zip);
        }
    }

    private static Map<Integer, ModelPoint> parseModelPoints(InputStream is) throws Exception {
        Map<Integer, ModelPoint> points = new LinkedHashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "point".equalsIgnoreCase(parser.getName())) {
                ModelPoint point = new ModelPoint();
                point.x = Float.parseFloat(parser.getAttributeValue("", "x"));
                point.y = Float.parseFloat(parser.getAttributeValue("", "y"));
                point.fixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));
                point.name = parser.getAttributeValue("", "name");
                point.base = Boolean.parseBoolean(parser.getAttributeValue("", "base"));
                String parent = parser.getAttributeValue("", "par");
                point.parent = parent == null ? -1 : Integer.parseInt(parent);
                String attachable = parser.getAttributeValue("", "attachable");
                if ("master".equals(attachable)) {
                    point.attachable = EditPoint.ATTACHABLE_MASTER;
                } else if ("slave".equals(attachable)) {
                    point.attachable = EditPoint.ATTACHABLE_SLAVE;
                }
                point.kinstop = Boolean.parseBoolean(parser.getAttributeValue("", "kinstop"));
                points.put(Integer.parseInt(parser.getAttributeValue("", "id")), point);
            }
            eventType = parser.next();
        }
        return points;
    }
}
