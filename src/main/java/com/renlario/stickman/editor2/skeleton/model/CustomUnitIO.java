package com.renlario.stickman.editor2.skeleton.model;

import android.util.Log;
import android.util.Xml;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads and writes custom items. An item is either an asset folder holding model.xml (the items
 * shipped with the app) or a .ati zip archive with a model.xml entry.
 */
public class CustomUnitIO {

    private static final String TAG = "CustomUnitIO";
    private static final String MODEL_ENTRY = "model.xml";

    /**
     * A point of model.xml, as far as the readers below need it.
     */
    private static class ModelPoint {
        float x, y;
        boolean fixed;
        String name;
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
        Map<Integer, ModelPoint> points = new HashMap<>();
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
                points.put(Integer.parseInt(parser.getAttributeValue("", "id")), point);
            }
            eventType = parser.next();
        }
        return points;
    }
}
