/*
 * Shows saved scenes as a grid in which tapping a tile opens the scene in the editor, and a long
 * press offers open, delete or share from a context menu. The same class also runs as a dialog,
 * where a tap hands the scene to a headless share fragment instead. The adapter reads the scene
 * list from the static Scenes.mScenes, and Scenes.collect refills it. Scene loading is
 * asynchronous: each subscription is tracked in mDisposables and cleared on pause, with a progress
 * dialog shown for its lifetime. Sharing first checks storage permission, then copies the archive
 * and sends it through a FileProvider URI.
 */
package com.renlario.stickman.features.landing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.artifacts.Scenes;
import com.renlario.stickman.editor2.images.TimestampSignature;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.share.ShareFragment;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.scene.MissingPackException;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Covers the ignored boolean results of File.delete and File.createNewFile below.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class SavedFragment extends DialogFragment {
    /**
     * The context-menu item ids below are matched against MenuItem.getItemId in
     * onContextItemSelected, and the group id carries the adapter position.
     */
    public static final String ACTION_SAVED = "action_saved";
    static final int OPEN = 0;
    static final int DELETE = 1;
    static final int SHARE = 2;
    private static final int STORAGE_REQUEST = 1;
    private static final String TAG = "savedchooser";
    private RecyclerView mList;
    private ProgressDialog mPd;
    /**
     * Built eagerly so reload() and the context-menu lookups can reach it before the view exists,
     * though notifications only reach a list after onViewCreated attaches it.
     */
    private ScenesAdapter mAdapter = new ScenesAdapter();
    /**
     * Holds the scene-load subscriptions so that onPause can drop them all at once.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public SavedFragment() {
    }

    public void reload() {
        mAdapter.reload(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_chooser2, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The list is created in code and placed in rv_container rather than inflated from the
        // layout.
        mList = new RecyclerView(getActivity());
        FrameLayout cont = v.findViewById(R.id.rv_container);
        cont.addView(mList);

        GridLayoutManager layout = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(layout);
        mList.setAdapter(mAdapter);

        View caption = v.findViewById(R.id.saved_share_caption);
        // In dialog mode the caption is sized to 75% of the screen width, for example 810 px on a
        // 1080 px screen; otherwise it is hidden.
        if (getShowsDialog()) {
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams((int)(ScrProps.screenWidth * 0.75f),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            caption.setLayoutParams(lps);
        } else {
            caption.setVisibility(View.GONE);
        }

        // Span count and padding need the measured width, which is only known on the first
        // pre-draw pass, so the listener removes itself after one run.
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int thumbSize = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width);

                // Fits as many thumbnail columns as the width allows, for example 1080 / 300 = 3,
                // and falls back to one column when the view is narrower than one thumbnail.
                int maxSpanCount = v.getWidth() / thumbSize;
                if (maxSpanCount == 0) maxSpanCount = 1;
                layout.setSpanCount(maxSpanCount);


                // Centres the grid by splitting the leftover width: (1080 − 3·300) / 2 = 90 px on
                // each side.
                int padded = (v.getWidth() - (maxSpanCount * thumbSize)) / 2;
                mList.setPadding(padded, 0, padded, 0);

                mAdapter.notifyDataSetChanged();
                v.getViewTreeObserver().removeOnPreDrawListener(this);

                // Returning false cancels this frame so the next one is drawn with the new span
                // count and padding.
                return false;
            }
        });

        // The dialog flag is passed as showReminder to Scenes.collect.
        mAdapter.reload(getShowsDialog());
    }

    @NonNull
    static String extractArchiveName(String toOpen) {
        return toOpen.replace(".ats", "");
    }

    public void openSceneByName(String filename) {
        Analytics.event("content", "load_saved", filename);
        String toLoad = StickmanApp.getSaveArchiveName(filename);
        loadSceneByPath(toLoad);
    }

    /**
     * doFinally dismisses the progress dialog after success or error, and also when onPause
     * disposes the subscription, so the dialog never outlives the load.
     */
    private void loadSceneByPath(String toLoad) {
        SceneManager.getInstance().loadSceneAsync(toLoad)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> flipProgressDialog(false))
                .subscribe(new SingleObserver<Scene>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the Disposable is what lets onPause cancel a load that is
                        // still running.
                        mDisposables.add(d);
                        flipProgressDialog(true);
                    }

                    @Override
                    public void onSuccess(Scene scene) {
                        // The editor is started without extras, so the loaded scene has to be
                        // reached through SceneManager.
                        Intent mainIntent = new Intent(requireActivity(), MainEditor.class);
                        requireActivity().startActivity(mainIntent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleLoadingException(requireContext(), e);
                    }
                });
    }

    /**
     * Each show creates a new dialog and overwrites mPd, so only the most recent one can be
     * dismissed; hide is a no-op before any show.
     */
    private void flipProgressDialog(boolean show) {
        if (show) {
            mPd = new ProgressDialog(getActivity());
            mPd.setMessage(getString(R.string.loading));
            mPd.show();
        } else if (mPd != null) {
            mPd.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mDisposables.clear();
    }

    /**
     * Only the exception's cause is inspected, so a MissingPackException thrown directly falls
     * through to the generic error text. Otherwise the toast lists each missing pack on its own
     * line after a header.
     */
    public static void handleLoadingException(Context context, Throwable e) {
        String toPrint;
        if (e.getCause() instanceof MissingPackException) {
            StringBuilder sb = new StringBuilder();
            sb.append("Missing packs:\n");

            MissingPackException exc = (MissingPackException) e.getCause();
            for (String missed : exc.mMissedPacks) {
                sb.append(missed);
                sb.append("\n");
            }
            toPrint = sb.toString();
        } else {
            toPrint = context.getResources().getString(R.string.error);
        }
        Toast.makeText(context, toPrint, Toast.LENGTH_LONG).show();
        e.printStackTrace();
    }

    /**
     * The filename is resolved against SAVED_DIR, and the list reloads whether or not the delete
     * succeeded.
     */
    public void deleteScene(String filename) {
        File toDelete = new File(StickmanApp.SAVED_DIR + "/" + filename);
        toDelete.delete();
        mAdapter.reload(false);
    }

    /**
     * If permission is missing, the method requests it and returns without sharing. Copy failures
     * surface as a short error toast.
     */
    public void share(final String filename) {
        if (wasPermissionGranted()) {
            try {
                doShare(filename);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves the full archive path from the bare scene name and mounts a ShareFragment for it in
     * the share_headless container, replacing any previous one.
     */
    private void doConvert(String filename) {
        String toLoad = StickmanApp.getSaveArchiveName(extractArchiveName(filename));
        getChildFragmentManager().beginTransaction().replace(R.id.share_headless, ShareFragment.newInstance(toLoad)).commit();
    }

    /**
     * Copies the saved archive, found from its name without ".ats", to APP_DIR under the original
     * file name. A FileProvider URI for that copy is then sent with ACTION_SEND as application/zip
     * through a chooser.
     */
    private void doShare(String archive) throws IOException {
        String toLoad = StickmanApp.getSaveArchiveName(extractArchiveName(archive));
        final String path = StickmanApp.APP_DIR + "/" + archive;
        File shareFor = new File(path);
        shareFor.createNewFile();
        try (FileInputStream in = new FileInputStream(new File(toLoad));
             FileOutputStream out = new FileOutputStream(shareFor)) {
            IOUtils.copy(in, out);
        }


        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri uriToFile = FileProvider.getUriForFile(requireContext(),
                "com.evrivel.animation.hero.maker.fileprovider",
                shareFor);


        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
        shareIntent.setType("application/zip");
        startActivity(Intent.createChooser(shareIntent,
                getResources().getText(R.string.share)));
    }

    /**
     * Adds nothing in dialog mode, where long presses are meant to do nothing; groupItemNumber
     * becomes each item's group id so the selection can be mapped back to a row.
     */
    public void onCreateContextMenu(ContextMenu menu, int groupItemNumber) {
        if (getShowsDialog()) return;
        menu.add(groupItemNumber, OPEN, 0, getString(com.lansatro.fingerpaint.R.string.open));
        menu.add(groupItemNumber, DELETE, 0, getString(R.string.delete));
        menu.add(groupItemNumber, SHARE, 0, getString(R.string.share));
    }

    /**
     * Rebuilds the on-disk filename by adding ".ats" to the item name; extractArchiveName strips
     * it again where the archive path is needed.
     */
    public String getFilenameByPosition(int clickedIdx) {
        return mAdapter.getItem(clickedIdx).mName + ".ats";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id set in onCreateContextMenu is read back here as the adapter position.
        final String filename = getFilenameByPosition(item.getGroupId());
        if (item.getItemId() == OPEN) {
            openSceneByName(filename);
        } else if (item.getItemId() == DELETE) {
            deleteScene(filename);
        } else if (item.getItemId() == SHARE) {
            share(filename);
        }

        return true;
    }

    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already held; otherwise it starts the
     * request, whose result arrives in onRequestPermissionsResult.
     */
    private boolean wasPermissionGranted() {
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (EasyPermissions.hasPermissions(requireActivity(), perm)) {
            return true;

        } else {
            requestPermissions(new String[]{perm}, STORAGE_REQUEST);
            return false;
        }
    }

    /**
     * EasyPermissions calls this method once STORAGE_REQUEST is granted; it shows a toast and does
     * not repeat the share.
     */
    @AfterPermissionGranted(STORAGE_REQUEST)
    public void perform() {
        Toast.makeText(requireActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards results to EasyPermissions so it can dispatch to the @AfterPermissionGranted
        // method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

        /**
         * The result lands in the static Scenes.mScenes, and the callback only triggers a refresh.
         * Errors are logged, and the list keeps its previous contents.
         */
        void reload(boolean showReminder) {
            Scenes.collect(showReminder,
                    sc -> SavedFragment.this.mAdapter.notifyDataSetChanged(),
                    e -> {
                        Log.e(TAG, "reload: ", e);
                    });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(getActivity());

            // Inflated without a parent, so layout params from the item's root element are not
            // applied.
            View v = mInflater.inflate(R.layout.saved_scenes_new, null);
            ViewHolder toRet = new ViewHolder(v);
            toRet.mThumb = v.findViewById(R.id.save_thumb);
            toRet.mName = v.findViewById(R.id.saved_label);
            toRet.mAutosaved = v.findViewById(R.id.saved_scene_autosaved);
            return toRet;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final int posFinal = position;
            final Scenes.Item item = getItem(position);
            // The "aaa_autosaved" entry is shown as a green tile with only its autosave label and
            // has no long-press menu; the other branch restores every property it changes, which
            // is needed because holders are recycled.
            if (item.mName.equals("aaa_autosaved")) {
                ViewCompat.setBackground(holder.itemView, new ColorDrawable(getResources().getColor(com.lansatro.commons.R.color.bright_green)));
                holder.itemView.setOnLongClickListener(null);
                holder.itemView.setTag(null);
                holder.mAutosaved.setVisibility(View.VISIBLE);
                holder.mThumb.setVisibility(View.GONE);
                holder.mName.setVisibility(View.GONE);
            } else {
                // Restores the background captured when the holder was created, in case the holder
                // last showed the autosave tile.
                ViewCompat.setBackground(holder.itemView, holder.mDefaultBackground);
                holder.mAutosaved.setVisibility(View.GONE);
                holder.mName.setVisibility(View.VISIBLE);
                holder.mName.setText(item.mName);
                holder.mThumb.setVisibility(View.VISIBLE);
                // The archive's modification time is the cache signature, so Glide reloads the
                // "saved:" thumbnail whenever the file is rewritten.
                long lastModified = new File(StickmanApp.getSaveArchiveName(item.mName)).lastModified();
                Glide.with(SavedFragment.this).
                        load("saved:" + item.mName).
                        apply(new RequestOptions().
                                signature(new TimestampSignature(lastModified))).
                        transition(DrawableTransitionOptions.withCrossFade(200)).
                        into(holder.mThumb);
                holder.itemView.setOnLongClickListener(v -> {
                    // The position is stored in the view tag, then the view is registered and the
                    // context menu is opened straight away.
                    v.setTag(posFinal);
                    SavedFragment.this.requireActivity().registerForContextMenu(v);
                    SavedFragment.this.requireActivity().openContextMenu(v);
                    return true;
                });
            }
            // This listener is set for every row, including the autosave tile.
            holder.itemView.setOnClickListener(v -> {
                if (getShowsDialog()) { //shares scene
                    doConvert(item.mName);
                } else {
                    openSceneByName(item.mName);
                }
            });

        }

        /**
         * Reads straight from the static list, so positions are only valid until the next
         * Scenes.collect result.
         */
        Scenes.Item getItem(int position) {
            return Scenes.mScenes.get(position);
        }

        @Override
        public int getItemCount() {
            return Scenes.mScenes.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            TextView mName;
            TextView mAutosaved;
            Drawable mDefaultBackground;

            public ViewHolder(View itemView) {
                super(itemView);
                // Captures the layout's own background once so onBindViewHolder can restore it
                // after the autosave tile overrides it.
                mDefaultBackground = itemView.getBackground();
            }
        }
    }
}
