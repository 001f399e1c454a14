/*
 * Shows the list of packs in a RecyclerView, reading each row's name from PacksAdapterPresenter
 * and acting as that presenter's view. Two reserved names, "~userpack" and "~download", get fixed
 * labels and icons. Every other name loads its thumbnail through Glide and its label from the
 * Manifest pack. Row clicks go to the presenter, and a long-press menu on known packs offers
 * delete and info, both routed back through the presenter. The presenter then calls
 * notifyDataChanged, showPackInfo or onPackDeleted here.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.pack.Pack;
import com.renlario.stickman.units.manifest.pack.PackMeta;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

public class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PacksAdapterContract.View {
    private CompositeDisposable         mDisposables      = new CompositeDisposable();
    private Activity                    mCtx;
    private ItemChooserContract.Presenter mChooserPresenter;
    private PacksAdapterPresenter       mPacksPresenter;

    public PacksAdapter(Activity ctx, ItemChooserContract.Presenter presenter) {
        mChooserPresenter = presenter;
        // The packs presenter comes from the chooser presenter, so the rows shown are whatever
        // that shared instance holds.
        mPacksPresenter = mChooserPresenter.getPacksPresenter();

        mCtx = ctx;
    }

    @Override
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void showPackInfo(String msg) {
        Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPackDeleted(String packName, int version) {
        // The resource format string is filled with the pack name first and the version number
        // second.
        String msg = String.format(Locale.getDefault(), mCtx.getString(R.string.deleted_pack_msg), packName, version);
        UIUtils.niceToast(msg);

        notifyDataChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout params are replaced below with full
        // width, wrapped height, and scaled margins on the left, right and bottom but not the top.
        View sprite = LayoutInflater.from(mCtx).inflate(R.layout.pack_chooser_elem, null);

        PackPosterHolder holder = new PackPosterHolder(sprite);
        holder.mThumb = sprite.findViewById(R.id.pack_chooser_elem_thumb);
        holder.mText = sprite.findViewById(R.id.pack_chooser_elem_text);

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));

        holder.itemView.setLayoutParams(params);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position indexes the presenter's sorted list, whose last entry is "~userpack" after
        // each update.
        String packName = mPacksPresenter.get(position);
        PackPosterHolder posterHolder = (PackPosterHolder) holder;

        // The special rows get a fixed label and icon and no context menu. A recycled row is reset
        // first, so it keeps neither the colour nor the menu of the pack it showed before.
        posterHolder.mText.setTextColor(Color.BLACK);
        posterHolder.itemView.setOnCreateContextMenuListener(null);
        if ("~userpack".equals(packName)) {
            posterHolder.mText.setText(mCtx.getText(R.string.custom_pack));
            posterHolder.mThumb.setImageResource(R.drawable.test_share);
        } else if ("~download".equals(packName)) {
            posterHolder.mText.setText(mCtx.getText(R.string.download_packs));
            posterHolder.mThumb.setImageResource(R.drawable.download_pack);
        } else {
            // The "pack:" prefix forms the model string Glide loads for the thumbnail; loading is
            // asynchronous and cross-fades over 100 ms.
            Glide.with(mCtx)
                    .load("pack:" + packName)
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(posterHolder.mThumb);
            Pack pack = Manifest.getInstance().getPack(packName);

            // When the manifest no longer has this pack, the raw pack name is shown.
            if (pack == null) {
                posterHolder.mText.setText(packName);
            } else {
                // Locked packs are drawn in red.
                posterHolder.mText.setTextColor(pack.isLocked() ? Color.RED : Color.BLACK);
                posterHolder.mText.setText(pack.translatePackName());


                // Only packs the manifest knows get the long-press menu.
                posterHolder.itemView.setOnCreateContextMenuListener(new PacksContextMenuListener(packName));
            }
        }

        // The download row ignores clicks; every other row, including the user pack, is passed to
        // the presenter by name.
        posterHolder.itemView.setOnClickListener(v -> {
            if (!"~download".equals(packName)) {
                mPacksPresenter.onPackClicked(packName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPacksPresenter.size();
    }

    private class PackPosterHolder extends RecyclerView.ViewHolder {

        PackPosterHolder(View itemView) {
            super(itemView);
        }

        TextView mText;
        ImageView mThumb;
    }

    private class PacksContextMenuListener implements View.OnCreateContextMenuListener {

        String mPackName;
        /**
         * Item ids that let the single shared click listener tell the two actions apart.
         */
        final int INFO = 1;
        final int DELETE = 2;

        PacksContextMenuListener(String packName) {
            mPackName = packName;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Metadata is read each time the menu opens; if it cannot be loaded, no items are
            // added and the menu stays empty.
            final PackMeta meta = mPacksPresenter.getMeta(mPackName);

            if (meta == null) return;

            menu.add(0, DELETE, 0, R.string.delete);
            menu.add(1, INFO, 0, R.string.info);

            MenuItem.OnMenuItemClickListener clickListener = item -> {
                if (item.getItemId() == DELETE) {
                    mPacksPresenter.onDeletePackRequested(meta);
                } else if (item.getItemId() == INFO) {
                    mPacksPresenter.onPackInfoRequested(meta);
                }
                return true;
            };

            // One listener is set on every item in the menu and picks the action by item id; it
            // returns true to mark the click as consumed.
            int size = menu.size();

            for (int i = 0 ; i < size ; ++i) {
                menu.getItem(i).setOnMenuItemClickListener(clickListener);
            }
        }
    }

}
