/*
 * Imports a file opened from another app. onCreate waits for a task scheduled on Manifest, then
 * processFile copies the intent's content URI into an internal file and getType reads its zip
 * entries to route it. Items, saved scenes and packs are handled by Callable tasks run through
 * Manifest's schedule, with results delivered on the main thread to toasts, previews or a manifest
 * reload. Backgrounds are copied directly. ensureWithin rejects item and scene targets that
 * resolve outside their directories.
 */
package com.renlario.stickman;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.editor2.skeleton.model.UnitMeta;
import com.renlario.stickman.features.landing.SavedFragment;
import com.renlario.stickman.features.preview.FullPreviewActivity;
import com.renlario.stickman.units.SceneMetadata;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.pack.PackMeta;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class EntryActivity extends BaseActivity {

    public static final String ACTION_PACK_PRESENTATION = "entry.pack_presentation";
    private static final String TAG = "entry_act";

    /**
     * getType's result; ERROR means none of the marker entries was found.
     */
    public enum TYPE {ERROR, ITEM, SAVED, PACK, BG}

    /**
     * Holds only the onCreate subscription. The Disposables returned by the process methods are
     * not added, so onStop does not cancel them.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_frame);

        final Activity activity = this;

        // File handling starts only after the DummyTask scheduled on Manifest emits, and continues
        // on the main thread; an intent without a data URI just closes the activity.
        Disposable disp = Manifest.getInstance().schedule(new Manifest.DummyTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        s -> {
                            if (activity.getIntent().getData() == null) {
                                activity.finish();
                            } else {
                                try {
                                    processFile(activity, activity.getIntent().getData());
                                } catch (Exception t) {
                                    t.printStackTrace();
                                    DevTools.sendStacktrace(activity, t);
                                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                    activity.finish();
                                }
                            }
                        },
                        t -> {
                            Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                )
        ;

        mDisposables.add(disp);
    }

    /**
     * Installs one custom item. It names the item, requires its metadata to belong to the "@"
     * pack, copies it into the custom items directory and returns its full name. For example, a
     * zip with a "robot.name" entry becomes robot.ati and yields "@:robot".
     */
    private static class ProcessItemTask implements Callable<String> {

        private static final boolean OVERRIDE = true;

        File mSrcFile;

        ProcessItemTask(File srcFile) {
            mSrcFile = srcFile;
        }

        @Override
        public String call() throws Exception {
            String name = EntryActivity.getName(mSrcFile.getAbsolutePath());

            Preconditions.checkState(!TextUtils.isEmpty(name), "Name cannot be empty");
            UnitMeta meta = CustomUnitIO.loadMeta(mSrcFile.getAbsolutePath());

            // Items from any other pack are refused; "@" is also the prefix of the returned full
            // name.
            if (!"@".equals(meta.pack)) {
                throw new IllegalStateException("Error: item belongs to pack " + meta.pack);
            }

            File itemsDir = StickmanApp.getCustomItemsDir();
            File target = new File(itemsDir, name + ".ati");
            // A name such as "../x" would resolve outside itemsDir, so ensureWithin throws before
            // anything is copied.
            ensureWithin(itemsDir, target);

            target.exists();

            FileUtils.copyFile(mSrcFile, target, true);
            // The source is deleted only after copyFile returns, so a failed copy leaves the
            // temporary file in place.
            mSrcFile.delete();

            String msg = "copied " + name + " meta: " + meta.toString();
            Log.e("manif_queue", "bef subscr " + Manifest.getInstance().mPacks.size());

            return "@:" + name;
        }
    }


    private static class ProcessSavedSceneTask implements Callable<Boolean> {

        File mSrcFile;


        ProcessSavedSceneTask(File srcFile) {
            mSrcFile = srcFile;
        }

        @Override
        public Boolean call() throws Exception {
            long started = System.currentTimeMillis();
            SceneMetadata meta = extractSceneMeta(mSrcFile);

            // Without metadata.txt the scene is named after the current System.currentTimeMillis()
            // digits.
            String name = meta == null ? "" + System.currentTimeMillis() : meta.mName;
            File target = new File(StickmanApp.SAVED_DIR, name + ".ats");
            ensureWithin(StickmanApp.SAVED_DIR, target);

            FileUtils.copyFile(mSrcFile, target, true);
            mSrcFile.delete();

            Intent broadcastIntent = new Intent("action_saved");
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(broadcastIntent);

            // The new scene is loaded only when the current scene is empty, so a non-empty open
            // scene is left alone; the returned flag tells processSaved whether to open the
            // preview.
            boolean load = SceneManager.getInstance().getCurrentScene().isEmpty();

            if (load) {
                SceneManager.getInstance().loadScene(target.getAbsolutePath());
            }

            return load;
        }
    }


    /**
     * Reads a pack's metadata and unpacks the pack under its system name. A null or empty password
     * selects the plain path; otherwise meta.txt is first decrypted into INTERNAL_UTIL_1.
     */
    private static class ProcessPackTask implements Callable<PackMeta> {

        File mSrcFile;
        @Nullable String mPassword;

        ProcessPackTask(File srcFile, @Nullable String password) {
            mSrcFile = srcFile;
            mPassword = password;
        }

        @Override
        public PackMeta call() throws Exception {
            long started = System.currentTimeMillis();

            PackMeta ePackMeta;

            if (TextUtils.isEmpty(mPassword)) {
                ePackMeta = PackMeta.extractFromPack(mSrcFile.getAbsolutePath());
                // copying the pack into external's folder
                ExternalPack.doUnpack(mSrcFile, ePackMeta.mSysName);
            } else {
                // Metadata must be read before unpacking because mSysName names the destination;
                // decryption failures surface as exceptions that processEncryptedPack inspects.
                File dest = ZipUtils.unpackEncrypted(mSrcFile.getAbsolutePath(), "meta.txt", StickmanApp.INTERNAL_UTIL_1, mPassword);
                ePackMeta = PackMeta.getFromFile(dest.getAbsolutePath());
                if (ePackMeta == null) {
                    throw new IllegalStateException("Cannot read meta");
                }

                Log.d(TAG, "Got enc meta " + ePackMeta.toString());

                ExternalPack.doUnpack(mSrcFile, ePackMeta.mSysName, mPassword);
            }

            return ePackMeta;
        }
    }

    /**
     * Rejects targets whose canonical path leaves baseDir. A separator is appended to the base
     * before the prefix test, so with base /d/saved, /d/saved/a.ats passes, while /d/savedX/a.ats
     * and /d/saved/../a.ats (canonical /d/a.ats) throw IOException. baseDir may be a File or a
     * path string, since String.valueOf turns either into a path.
     */
    private static void ensureWithin(Object baseDir, File target) throws IOException {
        String base = new File(String.valueOf(baseDir)).getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + target.getName());
        }
    }

    /**
     * Runs on the main thread after a pack task: requests a Manifest reload and shows
     * installed_pack_msg filled with the pack's system name and version.
     */
    private static void onNewPackInstalled(PackMeta meta) {
        Manifest.getInstance().requestReload();
        UIUtils.niceToast(String.format(Locale.getDefault(), StickmanApp.sInstance.getString(R.string.installed_pack_msg), meta.mSysName, meta.version));
    }

    /**
     * Failures here are only logged; the user sees no message.
     */
    public static Disposable processPack(File file) {
        return Manifest.getInstance().schedule(
                new ProcessPackTask(file, null))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        EntryActivity::onNewPackInstalled,
                        t -> android.util.Log.e(TAG, "entry", t)
                );
    }

    public static Disposable processEncryptedPack(File file, String password) {
        return Manifest.getInstance().schedule(
                new ProcessPackTask(file, password))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        EntryActivity::onNewPackInstalled,
                        t -> {
                            String msg = t.getMessage();
                            // Errors whose message contains "Password" become a wrong-password
                            // toast; all others, including those with a null or empty message, are
                            // only logged.
                            if (!TextUtils.isEmpty(msg) && msg.contains("Password")) {
                                UIUtils.niceToast("Wrong password");
                            } else {
                                android.util.Log.e(TAG, "entry", t);
                            }
                        }
                );
    }


    /**
     * Takes the first ".name" entry and strips the suffix, so "hero.name" gives "hero". With no
     * such entry it uses the file name without ".ati", so "hero.ati" gives "hero". replace removes
     * every occurrence, not just the ending.
     */
    public static String getName(String zipEntry) throws IOException {
        Set<String> zip = ZipUtils.findWithExtension(zipEntry, ".name");

        if (zip.size() != 0) {
            String name = zip.iterator().next();
            return name.replace(".name", "");
        } else {
            File file = new File(zipEntry);
            String name = file.getName();
            return name.replace(".ati", "");
        }
    }

    /**
     * ReloadCustomPackTask is scheduled right after the item task. On success the emitted name is
     * checked against the manifest and opened in ItemPreview, and the activity finishes. Any error
     * shows a toast and finishes.
     */
    public static Disposable processItem(Activity activity, File file) {
        return Manifest.getInstance()
                .schedule(
                        new ProcessItemTask(file),
                        new Manifest.ReloadCustomPackTask()
                )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        s -> {
                            String msg = Manifest.getInstance().getPack("@").toString();
                            Log.e("manif_queue", "on subscr " + msg);
                            Log.e("entry_act", msg);
                            // Throws IllegalStateException when the manifest has no item with this
                            // full name.
                            Preconditions.checkState(Manifest.getInstance().findItemByFullName(s) != null);
                            Intent i = new Intent(activity, ItemPreview.class);
                            i.putExtra("item", s);

                            activity.startActivity(i);
                            activity.finish();

                            UIUtils.niceToast(StickmanApp.sInstance, R.string.item_copied, Toast.LENGTH_LONG);
                        },
                        t -> {
                            android.util.Log.e(TAG, "custom item", t);
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                );
    }


    /**
     * Returns null when the zip has no metadata.txt; the bytes are decoded with the platform
     * default charset.
     */
    private static @Nullable SceneMetadata extractSceneMeta(File file) throws IOException {
        String zipEntry = file.getAbsolutePath();

        if (ZipUtils.hasFile(zipEntry, "metadata.txt")) {
            ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(zipEntry, "metadata.txt");
            String content = new String(baos.toByteArray());
            Log.d("Read metadata", content);
            return SceneMetadata.create(content);
        } else {
            return null;
        }
    }

    /**
     * The preview opens and the activity finishes only when the task loaded the scene; otherwise
     * only the toast appears. Failures go to SavedFragment.handleLoadingException.
     */
    private static Disposable processSaved(Activity activity, File file) {
        return Manifest.getInstance().schedule(
                new ProcessSavedSceneTask(file),
                new Manifest.ReloadCustomPackTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        load -> {
                            if (load) {
                                Intent intent = new Intent(activity, FullPreviewActivity.class);
                                intent.putExtra("no_ads", true);

                                activity.startActivity(intent);
                                activity.finish();
                            }

                            UIUtils.niceToast(StickmanApp.sInstance, R.string.scene_copied, Toast.LENGTH_LONG);
                        },
                        t -> {
                            SavedFragment.handleLoadingException(activity, t);
                        }
                );
    }

    /**
     * Checks run in order and the first match wins. Any ".name" entry or assets.xml makes an ITEM
     * whatever else the zip holds, and a zip with both manifest.xml and model.xml is a PACK.
     */
    private static TYPE getType(File file) throws IOException {
        if (!ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").isEmpty()
                || ZipUtils.hasFile(file.getAbsolutePath(), "assets.xml")
                ) return TYPE.ITEM;
        if (ZipUtils.hasFile(file.getAbsolutePath(), "manifest.xml"))
            return TYPE.PACK;
        if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml"))
            return TYPE.SAVED;
        if (ZipUtils.hasFile(file.getAbsolutePath(), "bg.svg")
                || ZipUtils.hasFile(file.getAbsolutePath(), "bg.jpg")
            )
            return TYPE.BG;
        return TYPE.ERROR;
    }

    /**
     * Copies into CUSTOM_BG_DIR with ".atb" swapped for ".zip", so "forest.atb" becomes
     * "forest.zip".
     */
    private static void processBg(Activity activity, File file) throws IOException {
        String name = file.getName();

        name = name.replace(".atb", "");

        File target = new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip");
        FileUtils.copyFile(file, target, true);

        Toast.makeText(activity, "background has been saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the content URI into INTERNAL_UTIL_2 under its display name, then dispatches on
     * getType. SAVED, ITEM and PACK start asynchronous work and return at once, BG is copied
     * synchronously, and ERROR finishes the activity.
     */
    private static void processFile(Activity activity, @NonNull Uri uri) throws Exception {


        try(InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Named as the sender names it (e.g. "sky.atb"): items without a ".name" entry and
            // backgrounds take their names from the file name.
            File file = new File(StickmanApp.INTERNAL_UTIL_2, displayName(activity, uri));

            // Deleting and then creating starts each import from an empty file, even if a file of
            // the same name is left over.
            file.delete();
            file.createNewFile();

            // The output stream has its own try so it is closed before getType opens the file as a
            // zip.
            try (FileOutputStream out = new FileOutputStream(file)) {
                IOUtils.copyLarge(in, out);
            }

            // ---- start operating with the file

            switch (getType(file)) {
                case SAVED:
                    processSaved(activity, file);
                    break;
                case ITEM:
                    processItem(activity, file);
                    break;
                case PACK:
                    processPack(file);
                    break;
                case BG:
                    processBg(activity, file);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.bg_copied, Toast.LENGTH_LONG);
                    break;
                case ERROR:
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                    activity.finish();
                    break;
            }
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME and falls back to the URI path. getName drops any
     * directories from either, so "a/b/c.ats" becomes "c.ats".
     */
    private static String displayName(Activity activity, Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return new File(c.getString(0)).getName();
        }
        return new File(uri.getPath()).getName();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the startup subscription if the activity stops before the file is handled; a
        // disposed composite also disposes anything added to it later.
        mDisposables.dispose();
    }
}
