/*
 * Shows the background picker as a dialog: a grid of thumbnails plus buttons to draw a vector
 * background, pick a photo or choose a solid color. The fragment is the passive view for
 * Presenter. It attaches the presenter in onResume and detaches it in onPause, and the adapter
 * reads the presenter's list through its size and getItem calls. A tapped thumbnail goes to the
 * presenter, which prepares the background off the main thread and calls back here. The chosen
 * name is then posted on the EventBus as a BgSelectedEvent, and a local "bg_thumb_loaded"
 * broadcast refreshes the grid when thumbnails change.
 */
package com.renlario.stickman.features.background.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.images.TimestampSignature;
import com.renlario.stickman.features.background.BackgroundUtils;
import com.renlario.stickman.features.background.BgAnimatorActivity2;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.utils.IntentConnections;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class BgChooserFragment extends DialogFragment implements Contract.View {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult;
     * PICK_IMG is for the photo picker, and DRAW_IMG is for both new drawings and edits started
     * from the context menu.
     */
    public static int PICK_IMG = 1;
    public static int DRAW_IMG = 4;

    private static final String TAG = "BgChooserFragment";

    /**
     * Side length of one grid cell in pixels, scaled for the screen; it sets both the column count
     * in onPreDraw and the cell size in the adapter.
     */
    private static int THUMB_SIZE = ScrProps.scale(90);

    private Presenter mPresenter = new Presenter();
    private final BackgroundsAdapter mAdapter = new BackgroundsAdapter();
    /**
     * Starts at 3 and is replaced by the width-based count on the first pre-draw pass.
     */
    private int mColumnNum = 3;
    private GridLayoutManager mGridLayoutManager;
    private ProgressDialog mProgressDialog;
    /**
     * Spinner shown while the shared thumbnail cache is empty; it is hidden once a thumbnail
     * broadcast arrives or the list updates.
     */
    private ProgressBar mEmptyView;

    /**
     * Registered only between onResume and onPause; each broadcast rebinds every cell so new
     * thumbnails appear, and it hides the spinner.
     */
    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bg_chooser_fragment, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mEmptyView = (ProgressBar) view.findViewById(R.id.bg_chooser_progress);
        // The spinner shows only when no thumbnail has been cached yet, so reopening the chooser
        // after thumbnails exist shows the grid right away.
        if (BackgroundUtils.sAsyncThumbsCache.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        // The grid is built in code and added to the rv_cont frame, filling it in both directions.
        RecyclerView recyclerView = new RecyclerView(getActivity());
        mGridLayoutManager = new GridLayoutManager(getActivity(), mColumnNum);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setAdapter(mAdapter);

        final FrameLayout cont = (FrameLayout) view.findViewById(R.id.rv_cont);
        cont.addView(recyclerView, new FrameLayout.LayoutParams(-1, -1));
        // Runs once, before the first draw, when the view's width is known. Example: a width of
        // 1000 px with 270 px cells gives 3 columns and a remainder of 190, so 95 px of padding
        // goes on each side to centre the grid. The listener removes itself and returns false,
        // which cancels this frame so the next one is drawn with the new span count.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                mColumnNum = view.getWidth() / THUMB_SIZE;
                int padding = (view.getWidth() % THUMB_SIZE) / 2;
                cont.setPadding(padding, 0, padding, 0);
                mGridLayoutManager.setSpanCount(mColumnNum);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        // Only tablets show a title; onCreateDialog strips the title bar on phones.
        if (getDialog() != null && EnvUtils.isTablet()) {
            getDialog().setTitle(R.string.choose_bg);
        }
        final BgChooserFragment fragment = this;
        // The drawing result comes back through onActivityResult with DRAW_IMG.
        view.findViewById(R.id.bg_draw).setOnClickListener(view1 -> {
            fragment.startActivityForResult(IntentConnections.drawVectorBackground(fragment.getActivity()), DRAW_IMG);
        });

        view.findViewById(R.id.bg_pick).setOnClickListener(v -> pickFromPhotos());
        // Requires the host activity to be BgAnimatorActivity2, otherwise the cast throws; the
        // activity handles the color choice and the dialog closes at once.
        view.findViewById(R.id.bg_solid).setOnClickListener(v -> {
            ((BgAnimatorActivity2) fragment.requireActivity()).pickSolidColor();
            fragment.dismiss();
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why this
        // happens while the dialog is created rather than in onViewCreated.
        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void pickFromPhotos() {
        Analytics.event("bg", "make_own", "");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The chosen image comes back through onActivityResult with PICK_IMG.
        EnvUtils.startActivityForResultSafely(this, intent, PICK_IMG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching the presenter reloads the list; the receiver registered here is paired with
        // the unregister in onPause.
        mPresenter.onResume(this);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mThumbLoadedReceiver, new IntentFilter("bg_thumb_loaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mThumbLoadedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Cancelled results are ignored. Both request codes also need a data Uri; for DRAW_IMG the
        // presenter then reads the "path" and "name" extras from the same intent.
        if (resCode != Activity.RESULT_OK) {
            return;
        }
        if (reqCode == PICK_IMG && data.getData() != null) {
            mPresenter.onImagePicked(data.getData());
        } else if (reqCode == DRAW_IMG && data.getData() != null) {
            mPresenter.onUserDrawn(data);
        }
    }

    @Override
    public void onError(String error) {
        Toast.makeText(requireActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String message) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toggleProgress(boolean enable) {
        // Does nothing while the fragment is detached, since the progress dialog needs an
        // activity.
        if (getActivity() == null) return;
        // Shows a new dialog only when none is showing, and dismisses one only when it is showing,
        // so repeated calls with the same value change nothing.
        if (enable && (mProgressDialog == null || !mProgressDialog.isShowing())) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(com.lansatro.fingerpaint.R.string.preparing));
        } else {
            if (!enable && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void showBgInfo(String s) {
        // Prefixes the text from Presenter.info, which is either the author or "No data".
        Toast.makeText(getActivity(), requireContext().getString(R.string.author) + " " + s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBgCreated(String s) {
        // The broadcast reaches mThumbLoadedReceiver so the grid rebinds and shows the new
        // drawing's thumbnail; then the name is posted as the selection.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("bg_thumb_loaded"));
        selectedBgBroadcast(s);
    }

    @Override
    public void updateUI() {
        mAdapter.update();
    }

    @Override
    public void onBgSelected(String s) {
        selectedBgBroadcast(s);
        // Unlike onBgCreated, posts the selection first and sends the broadcast through the
        // application instance, which does not need an attached activity.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent("bg_thumb_loaded"));
    }

    /**
     * Delivers the chosen background name to subscribers of BgSelectedEvent on the default
     * EventBus.
     */
    private static void selectedBgBroadcast(String bg) {
        EventBus.getDefault().post(new BgAnimatorActivity2.BgSelectedEvent(bg));
    }

    /**
     * Holds no data of its own: the count and items come from the presenter's sorted list, so
     * update must run after that list changes.
     */
    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Each cell is a bare ImageView; its size and margins are applied in onBindViewHolder.
            ImageView thumb = new ImageView(BgChooserFragment.this.getActivity());
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewHolder holder = new ViewHolder(thumb);
            holder.mThumb = thumb;
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            final String item = getItem(i);
            // The timestamp signature is part of Glide's cache key, so when a background's
            // timestamp changes, its thumbnail is loaded again instead of being taken from the
            // cache.
            Glide.with(BgChooserFragment.this)
                    .load("bg:" + item)
                    .apply(new RequestOptions().signature(new TimestampSignature(BackgroundData.getTimestamp(item))))
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(holder.mThumb);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(THUMB_SIZE, THUMB_SIZE);
            // Margins are raw pixels, not scaled like THUMB_SIZE.
            params.setMargins(5, 5, 5, 5);
            holder.mThumb.setLayoutParams(params);
            // Captures this item's name; rebinding replaces the listener, so a recycled view never
            // opens the background it showed before.
            holder.mThumb.setOnClickListener(v -> mPresenter.onBgClicked(item));
            // Only user-made and pack backgrounds get a long-press menu; for other types the
            // listener is cleared, because a recycled view may still carry one from an earlier
            // item.
            if (BackgroundData.getBgType(item) == BackgroundData.BG_TYPE.BG_USER_MADE || BackgroundData.getBgType(item) == BackgroundData.BG_TYPE.BG_PACK) {
                holder.mThumb.setOnCreateContextMenuListener(new ContextMenuListener(item));
            } else {
                holder.mThumb.setOnCreateContextMenuListener(null);
            }
        }

        /**
         * Called through updateUI after each list reload; it also hides the spinner, so an empty
         * list does not leave it spinning.
         */
        void update() {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
        }

        public String getItem(int position) {
            return mPresenter.getItem(position);
        }

        @Override
        public int getItemCount() {
            return mPresenter.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ViewHolder(View v) {
                super(v);
            }
        }
    }

    /**
     * Builds the long-press menu for one background and handles its items; a new one is made on
     * each bind with that item's name.
     */
    private class ContextMenuListener implements View.OnCreateContextMenuListener {

        /**
         * Menu item ids; the click listener dispatches on these values.
         */
        private final int EDIT = 0;
        private final int DELETE = 1;
        private final int SHARE = 2;
        private final int INFO = 3;
        String mBgString;

        ContextMenuListener(String bgString) {
            this.mBgString = bgString;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Repeats the type check from onBindViewHolder, so the menu stays empty for any other
            // type.
            final boolean isUserMade = BackgroundData.getBgType(mBgString) == BackgroundData.BG_TYPE.BG_USER_MADE;
            final boolean isPack = BackgroundData.getBgType(mBgString) == BackgroundData.BG_TYPE.BG_PACK;
            if (!(isUserMade || isPack)) {
                return;
            }
            // only user-made backgrounds without a raster image can be edited
            boolean addMenuE = false;
            if (isUserMade) {
                try {
                    // Edit is offered only when the archive holds no .jpg entry; if reading the
                    // archive fails, the IOException is printed and Edit is left out.
                    addMenuE = ZipUtils.findWithExtension(BackgroundData.makePathToUsermade(mBgString), ".jpg").isEmpty();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (addMenuE) {
                menu.add(Menu.NONE, EDIT, 0, R.string.edit);
            }
            // User-made backgrounds can be deleted; pack backgrounds show author info instead.
            if (isUserMade) {
                menu.add(Menu.NONE, DELETE, 0, R.string.delete);
            } else {
                menu.add(Menu.NONE, INFO, 0, R.string.info);
            }

            // Returns true after dispatch, so the click counts as handled; an id with no case does
            // nothing.
            MenuItem.OnMenuItemClickListener listener = (MenuItem item) -> {
                switch (item.getItemId()) {
                    case EDIT:
                        edit();
                        break;
                    case DELETE:
                        mPresenter.delete(mBgString);
                        break;
                    case SHARE:
                        share();
                        break;
                    case INFO:
                        mPresenter.info(mBgString);
                        break;
                }
                return true;
            };
            // The same listener goes on each item added above.
            for (int i = 0, n = menu.size(); i < n; i++) {
                menu.getItem(i).setOnMenuItemClickListener(listener);
            }
        }

        /**
         * Opens the editor on the stored archive; the result uses DRAW_IMG, so it flows through
         * onUserDrawn like a new drawing.
         */
        private void edit() {
            Intent intent = IntentConnections.editVectorBackground(getActivity(),
                    Scene.extractOwnName(mBgString), BackgroundData.makePathToUsermade(mBgString));
            startActivityForResult(intent, DRAW_IMG);
        }

        /**
         * Copies the background archive to the external util folder as <name>.atb and offers it
         * through a share chooser as a zip file; a failed copy shows an error toast.
         */
        private void share() {
            File file = new File(BackgroundData.makePathToUsermade(mBgString));
            String bgName = Scene.extractOwnName(mBgString);
            File shareFile = new File(StickmanApp.EXTERNAL_UTIL, bgName + ".atb");

            try {
                FileUtils.copyFile(file, shareFile, true);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                shareIntent.setType("application/zip");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
