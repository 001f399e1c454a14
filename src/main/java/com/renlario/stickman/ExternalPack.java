/*
 * Installs and locates content packs under the app's packs directory. Embedded packs ship as
 * ".atp" archives in the "packs" assets folder. At startup each one is compared with the installed
 * copy by the version in its meta.txt, and only a newer one replaces the installed folder. Path
 * helpers map a pack name and an ASSET kind to a file location. The two hidden sets are filled
 * from string-array resources when the class loads, so StickmanApp.sInstance must already exist
 * before this class is first touched.
 */
package com.renlario.stickman;

import android.util.Log;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.pack.PackMeta;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Single;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ExternalPack {

    private static final String TAG = "ext_packs";

    /**
     * Passed as forceRepack by unpackAllEmbedded; while false, an embedded pack is reinstalled
     * only when its asset version is higher than the installed one.
     */
    private static final boolean ENFORCE_OVERRIDING = false;

    public static final Set<String> sHiddenPacks = new HashSet<>();
    public static final Set<String> sHiddenItems = new HashSet<>();

    static {
        // Runs during class initialisation, so a null StickmanApp.sInstance here fails the class
        // load and later uses of ExternalPack fail with it.
        sHiddenPacks.addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_packs)));
        sHiddenItems.addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_items)));
    }

    /**
     * PACK adds no suffix in getPath, so it gives the same folder path as passing null.
     */
    public enum ASSET {
        PACK, ITEMS, BGS, THUMB, MANIFEST, META
    }

    /**
     * returns pack path. Appends asset name if provided
     * @param packName
     * @param asset
     * @return
     */
    public static String getPath(String packName, ASSET asset) {
        // Example: getPath("city.pack", MANIFEST) gives PACKS_DIR + "/city.pack/manifest.xml", and
        // a null asset gives just the pack folder.
        if (asset == null) {
            return StickmanApp.PACKS_DIR + '/' + packName;
        }

        String suffix = "";
        switch (asset) {
            case ITEMS:
                suffix = "/items";
                break;
            case BGS:
                suffix = "/bgs";
                break;
            case THUMB:
                suffix = "/logo.png";
                break;
            case MANIFEST:
                suffix = "/manifest.xml";
                break;
            case META:
                suffix = "/meta.txt";
                break;
        }

        return StickmanApp.PACKS_DIR + '/' + packName + suffix;
    }

    public static String getTranslationPath(String packName, String lang) {
        return StickmanApp.PACKS_DIR + '/' + packName + "/translate_" + lang + ".xml";
    }

    public static List<String> getPacks() {
        FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(File dir) {
                // Only dotted directory names count as packs, so "city.pack" is listed and a plain
                // "items" folder is not; SceneLoader.checkMissingPacks filters unit names by the
                // same dot rule.
                return dir.isDirectory() && dir.getName().contains("."); // allow only 'file.pack' known packs
            }
        };
        File packsDir = new File(StickmanApp.PACKS_DIR);
        // listFiles returns null when the directory is missing or unreadable, and that case gives
        // an empty list.
        File[] packs = packsDir.listFiles(dirFilter);

        List<String> ret = new LinkedList<>();

        if (packs != null) {
            for (File pack : packs) {
                ret.add(pack.getName());
            }
        }
        return ret;
    }

    public static List<String> getPackBgs(String packName) {
        List<String> r = new ArrayList<>();

        File bgsDir = new File(ExternalPack.getPath(packName, ASSET.BGS));

        if (bgsDir.exists()) {
            FilenameFilter zipFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".zip");
                }
            };

            String[] files = bgsDir.list(zipFilter);

            if (files != null && files.length > 0) {
                for (String file : files) {
                    // Builds "pack:name" keys, e.g. bgs/night.zip in "city.pack" becomes
                    // "city.pack:night".
                    r.add(packName + ":" + file.substring(0, file.length() - ".zip".length()));
                }
            }

        }
        return r;
    }

    /**
     * Unpack pack to packs folder. If 'zipFile' is actually 'ATP' pack, check its embedded meta.txt for name.
     *
     * @param zipFile
     * @param packName
     * @throws Exception
     */
    public static PackMeta doUnpack(File zipFile, String packName) throws Exception {
        // When the archive carries a meta.txt, its mSysName replaces the caller's packName, so the
        // folder written can differ from the name passed in.
        PackMeta meta = PackMeta.extractFromPack(zipFile.getAbsolutePath());

        if (meta == null) {
            Log.e(TAG, "No meta.. " + packName);
        } else {
            final String newName = meta.mSysName;
            Log.e(TAG, "Got meta.. " + meta.mSysName);
            packName = newName;
        }

        File unpackDir = new File(ExternalPack.getPath(packName, ASSET.PACK));
        // Rejects a name whose canonical path does not sit strictly below PACKS_DIR, for example
        // one containing "..", before any file is extracted.
        checkInsidePacksDir(unpackDir);
        ZipUtils.unpackAll(zipFile.getAbsolutePath(), unpackDir.getAbsolutePath());
        return meta;
    }

    private static void checkInsidePacksDir(File dir) throws IOException {
        String base = new File(StickmanApp.PACKS_DIR).getCanonicalPath();
        String path = dir.getCanonicalPath();
        // Appending the separator stops a sibling such as "packs2" from matching the "packs"
        // prefix, and the packs directory itself is also refused.
        if (!path.startsWith(base + File.separator)) {
            throw new IOException("Invalid pack name: " + dir.getName());
        }
    }

    /**
     * Unpacks the archive into the pack folder and reads the installed meta.
     * @param zipFile
     * @param packName
     * @param assetPrefix
     * @return
     * @throws Exception
     */
    static PackMeta doUnpack(File zipFile, String packName, String assetPrefix) throws Exception {
        // Keeps the caller's packName and does not rename it from meta; the returned meta is read
        // back from the installed meta.txt after extraction.
        File unpackDir = new File(ExternalPack.getPath(packName, ASSET.PACK));
        checkInsidePacksDir(unpackDir);
        ZipUtils.unpackAll(zipFile.getAbsolutePath(), unpackDir.getAbsolutePath(), assetPrefix);
        return PackMeta.getFromFile(ExternalPack.getPath(packName, ASSET.META));
    }

    public static void unpackAllEmbedded() throws IOException {

        // Clears the scratch directory that unpackEmbedded uses for the extracted meta.txt and the
        // temporary archive copies.
        FileUtils.cleanDirectory(StickmanApp.INTERNAL_UTIL_1);

        for (String s : StickmanApp.sInstance.getAssets().list("packs")) {
            // Strips ".atp" to get the pack name, e.g. "city.pack.atp" becomes "city.pack".
            unpackEmbedded(s.replace(".atp", ""), ENFORCE_OVERRIDING);
        }
    }

    /**
     * Static synchronized, so pack installs run one at a time across threads. Any exception is
     * printed and swallowed, so one bad pack does not stop the loop in unpackAllEmbedded.
     */
    private static synchronized void unpackEmbedded(String packName, boolean forceRepack) {
        long copied = -1;
        try {
            Log.d(TAG, "unpacking " + packName + " from " + Thread.currentThread());
            String metaPath = ExternalPack.getPath(packName, ASSET.META);
            // A missing or unreadable installed meta counts as version 0, so any embedded pack
            // with a positive version gets installed.
            int installedVersion = 0;
            if (new File(metaPath).exists()) {
                PackMeta installedMeta = PackMeta.getFromFile(metaPath);
                if (installedMeta != null) {
                    installedVersion = installedMeta.version;
                }
            }
            final String assetPrefix = "packs" + '/' + packName + ".atp";

            InputStream os = StickmanApp.sInstance.getAssets().open(assetPrefix);
            File target;
            try {
                // Only meta.txt is extracted at first, so the version can be compared without
                // copying the whole archive.
                target = ZipUtils.unpack(os, "meta.txt", StickmanApp.INTERNAL_UTIL_1);
            } finally {
                os.close();
            }


            int assetMetaVersion = 0;
            PackMeta meta = PackMeta.getFromFile(target.getAbsolutePath());
            if (meta != null) {
                assetMetaVersion = meta.version;
            }
            // Example: installed 3 and asset 3 are skipped, while installed 3 and asset 4
            // reinstall the pack.
            if (!forceRepack && assetMetaVersion <= installedVersion) {
                Log.e(TAG, "Ignoring pack " + packName);
            } else {
                // The asset is copied to a real file because doUnpack and PackMeta.extractFromPack
                // take file paths rather than streams.
                target = new File(StickmanApp.INTERNAL_UTIL_1, "~temp_pack_" + packName + ".atp");
                target.delete();
                target.createNewFile();
                InputStream of = StickmanApp.sInstance.getAssets().open(assetPrefix);

                try {
                    copied = IOUtils.copyFrom(of, target.getAbsolutePath());
                } finally {
                    of.close();
                }

                // The old folder is deleted before extraction, so files dropped from the new
                // version do not remain.
                doDeletePack(packName);

                doUnpack(target, packName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = "copied " + copied;
        }
    }

    public static void doDeletePack(String packName) throws IOException {
        File packDir = new File(ExternalPack.getPath(packName, null));
        FileUtils.deleteDirectory(packDir);
    }

    public static Single<Boolean> scheduleUnpacking() {
        // Hands Manifest.schedule the unpack task first and the full reload second, so the
        // manifest can be rebuilt after the packs are on disk.
        return Manifest.getInstance().schedule(new UnpackEmbeddedPacksTask(), new Manifest.ReloadAllTask());
    }

    private static class UnpackEmbeddedPacksTask implements Callable<Boolean> {

        @Override
        public Boolean call() throws Exception {
            long start = System.currentTimeMillis();
            // Installs the embedded packs first, then copies the demos; any exception from
            // unpackAllEmbedded ends the task before the demos are copied.
            unpackAllEmbedded();

            StickmanApp.copyDemosIfNeeded();

            return true;
        }
    }
}
