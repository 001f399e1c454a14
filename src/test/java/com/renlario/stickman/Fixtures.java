package com.renlario.stickman;

import static org.junit.Assert.assertNotNull;

import android.graphics.PointF;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Shared steps of the tests. StickmanApp.onCreate queues the startup work for every test; these
 * wait for it on the catalogue's queue, as the app's own DummyTask barrier does.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /**
     * FileProvider caches its roots in a static map, which outlives a test; each test has other
     * folders. Tests that share or open files through it call this first.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A new default EventBus: activities that earlier tests left open stay registered on the old
     * one and would answer this test's events too.
     */
    public static void newEventBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The first RecyclerView in the view tree under v, or null. */
    public static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Waits for everything queued on the catalogue's queue so far (startup included). */
    public static void awaitQueue() {
        Manifest.getInstance().schedule(new Manifest.DummyTask()).blockingGet();
    }

    public static Manifest.Item item(String fullName) {
        awaitQueue();
        Manifest.Item item = Manifest.getInstance().findItemByFullName(fullName);
        assertNotNull(fullName, item);
        return item;
    }

    /**
     * A user-made item "@:<name>" as the skeleton editor saves it: the installed sample robot's
     * archive with its names changed, its base made a slave and point 6 (a hand) a master
     * attach point, plus a meta.txt that turns kinematics on. The catalogue is reloaded, as after
     * an import.
     */
    public static Manifest.Item customItem(String name) throws Exception {
        return customItem(name, new String[0]);
    }

    /** The same, with each (text, replacement) pair of the list also applied to its xml files. */
    public static Manifest.Item customItem(String name, String... replacements) throws Exception {
        awaitQueue();
        File robot = new File(ExternalPack.getPath("sample.pack", ExternalPack.ASSET.ITEMS), "robot.ati");
        File ati = new File(StickmanApp.getCustomItemsDir(), name + ".ati");
        try (ZipFile in = new ZipFile(robot); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ati))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = read(in.getInputStream(entry));
                if (entry.getName().endsWith(".xml")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("sample.pack:robot", "@:" + name)
                            .replace("<point id=\"6\" ", "<point id=\"6\" attachable=\"master\" ")
                            .replace("base=\"true\"", "base=\"true\" attachable=\"slave\"")
                            .getBytes(StandardCharsets.UTF_8);
                    for (int i = 0; i < replacements.length; i += 2) {
                        data = new String(data, StandardCharsets.UTF_8).replace(replacements[i], replacements[i + 1])
                                .getBytes(StandardCharsets.UTF_8);
                    }
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
            out.putNextEntry(new ZipEntry("meta.txt"));
            out.write("{\"name\":\"Bot\",\"kinematicDefault\":true}".getBytes(StandardCharsets.UTF_8));
        }
        Manifest.getInstance().requestReload().blockingGet();
        return item("@:" + name);
    }

    /** A new one-frame scene made current, as the editor's "new scene" does. */
    public static Scene newScene() {
        awaitQueue();
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        return SceneManager.getInstance().getCurrentScene();
    }

    /** Inserts the item on every frame, as the item chooser does; returns the current frame's unit. */
    public static Unit insert(Scene scene, String fullName, float x, float y) throws Exception {
        return scene.instantiateItemOnFrames(item(fullName), new PointF(x, y), scene.getFrames());
    }

    public static Unit unit(Frame frame, String name) {
        return frame.findUnitByExactName(name).get();
    }

    /** Frames and units of a scene as text: frame id, unit name, state and every point. */
    public static List<String> describe(Scene scene) {
        List<String> lines = new ArrayList<>();
        for (Frame frame : scene.getFrames()) {
            for (Unit u : frame.getUnits()) {
                StringBuilder line = new StringBuilder(String.format(Locale.US, "%d %s a%d f%b s%.2f",
                        frame.getId(), u.getName(), u.getArrange(), u.isFlipped(), u.getScale()));
                for (UPoint p : u.getPoints()) {
                    line.append(String.format(Locale.US, " %d(%.1f,%.1f,%.2f,%.2f,%b)", p.getId(), p.x, p.y,
                            p.getMinRotation(), p.getMaxRotation(), p.mKinematicStop));
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
