/*
 * Shows the chooser's entries in a RecyclerView, reading the count and each entry from the items
 * presenter obtained from the chooser presenter. Each entry class maps to a view type number,
 * which picks the layout when a holder is created and decides what binding fills in. Clicks go
 * back to the presenter by entry type, and item rows also get a context menu for deleting,
 * user-defined pack membership and range actions. The presenter calls back through the contract
 * methods to refresh the rows, open the item editor or open a link.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.editor2.images.TimestampSignature;
import com.renlario.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.pack.UserDefinedPack;
import com.renlario.stickman.utils.IntentConnections;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;

public class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemsAdapterContract.View {
    private static final String TAG = "ItemsAdapter";

    private Activity mCtx;
    /**
     * Source of the entries and target of every click and menu action.
     */
    private ItemsAdapterPresenter mItemsAdapterPresenter;
    private ItemChooserContract.Presenter mChooserPresenter;
    /**
     * Typeface applied to each text view the holders style.
     */
    private Typeface mMediumTF = Typeface.DEFAULT;

    public ItemsAdapter(Activity ctx, ItemChooserContract.Presenter chooserPresenter) {
        mCtx = ctx;
        mChooserPresenter = chooserPresenter;
        // Fetched once here, so later changes to what the chooser presenter returns are not seen
        // by this adapter.
        mItemsAdapterPresenter = mChooserPresenter.getItemsPresenter();
    }

    @Override
    public void notifyDataChanged() {
        // Full refresh: every row is rebound from the presenter's current entries.
        notifyDataSetChanged();
    }

    @Override
    public void launchItemEditor() {
        mCtx.startActivity(
            IntentConnections.itemsEditor(mCtx));
    }

    @Override
    public void launchAuthorAd(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        EnvUtils.startActivitySafely(mCtx, intent);
    }

    public ListElement getItem(int position) {
        // Reads through the presenter on each call, so the adapter keeps no copy of the list.
        return mItemsAdapterPresenter.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order and the fallback 0 covers ElemItem and any unlisted entry;
        // onCreateViewHolder and onBindViewHolder both depend on these numbers.
        ListElement e = getItem(position);

        if (e instanceof ElemDir) return 1;
        if (e instanceof EditorAd) return 2;
        if (e instanceof ElemConfig) return 3;
        if (e instanceof Navigate) return 4;
        if (e instanceof AuthorAd) return 5;
        if (e instanceof Search) return 6;

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);

        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            // Layouts are inflated without a parent, so their root layout parameters from XML are
            // dropped; parameters are set explicitly after the branches.
            holder = new DirHolder(inflater.inflate(R.layout.item_chooser_dir, null));
            ((DirHolder) holder).mText = holder.itemView.findViewById(R.id.item_name);
            ((DirHolder) holder).mText.setTypeface(mMediumTF);

        } else if (viewType == 2) {
            holder = new EditorAdHolder(inflater.inflate(R.layout.in_list_offer, null));
            ((TextView) holder.itemView.findViewById(R.id.ad_items)).setTypeface(mMediumTF);

        } else if (viewType == 3) {
            holder = new ConfigHolder(inflater.inflate(R.layout.in_list_offer_config, null));
            ((TextView) holder.itemView.findViewById(R.id.text1)).setTypeface(mMediumTF);

        } else if (viewType == 4) {
            holder = new NavigateHolder(inflater.inflate(R.layout.in_list_navigate, null));
            ((TextView) holder.itemView.findViewById(R.id.navigate_up)).setTypeface(mMediumTF);

        } else if (viewType == 5) {
            // Author-link rows reuse NavigateHolder, since the holder only needs to carry the
            // view.
            holder = new NavigateHolder(inflater.inflate(R.layout.in_list_ad, null));
            ((TextView) holder.itemView.findViewById(R.id.text1)).setTypeface(mMediumTF);

        } else if (viewType == 6) {
            holder = new SearchHolder(inflater.inflate(R.layout.in_list_search, null));
            ((TextView) holder.itemView.findViewById(R.id.text1)).setTypeface(mMediumTF);

        } else if (viewType == 7) {
            holder = new SearchHolder(inflater.inflate(R.layout.in_list_reward, null));

        } else {
            // Item rows cache every view that onBindViewHolder fills in, so binding does no
            // lookups.
            holder = new ItemHolder(inflater.inflate(R.layout.item_chooser_elem, null));
            ((ItemHolder) holder).mText = holder.itemView.findViewById(R.id.item_name);
            ((ItemHolder) holder).mText.setTypeface(mMediumTF);

            ((ItemHolder) holder).mAuthor = holder.itemView.findViewById(R.id.item_author);
            ((ItemHolder) holder).mAuthor.setTypeface(mMediumTF);
            ((ItemHolder) holder).mThumb = holder.itemView.findViewById(R.id.item_thumb);
            ((ItemHolder) holder).mBlock = holder.itemView.findViewById(R.id.item_thumb_block);
            ((ItemHolder) holder).mMultiframed = holder.itemView.findViewById(R.id.item_multiframed_badge);
        }

        // Full width and content height, set here because the parent-less inflate above supplies
        // none.
        holder.itemView.setLayoutParams(
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The entry is read again by position and then cast by its view type, so both reads must
        // see the same presenter state.
        ListElement e = getItem(position);

        switch (getItemViewType(position)) {
            case 0: /* bind item element */
                Manifest.Item i = ((ElemItem) e).mItem;

                ItemHolder ih = (ItemHolder) holder;

                ih.mText.setText(i.mHumanName);
                // Unavailable items use this light red for both the name text and the thumbnail
                // block; available ones use white.
                int red = Color.parseColor("#ffafaf");
                ih.mText.setTextColor(i.isAvailable() ? Color.WHITE : red);

                String fName = i.makeFullName();

                // File.lastModified returns 0 for a missing file, so such items share the
                // signature value 0 until the file exists.
                File f = new File(i.getFullPath());
                long stamp = f.lastModified();

                /* The file's modification time invalidates cached thumbnails. */
                Glide.with(mCtx)
                    .load("item:" + fName)
                    .apply(new RequestOptions().signature(new TimestampSignature(stamp)))
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(ih.mThumb);


                // The author line is hidden on Amazon builds or when empty; INVISIBLE keeps its
                // space, so row height stays the same.
                if (!TextUtils.isEmpty(i.mAuthor) && !BuildType.isAmazon()) {
                    ih.mAuthor.setText(i.mAuthor);
                    ih.mAuthor.setVisibility(View.VISIBLE);
                } else {
                    ih.mAuthor.setVisibility(View.INVISIBLE);
                }

                /* Tint the block red for unavailable items and white otherwise. */
                ih.mBlock.setBackgroundColor(i.isAvailable() ? Color.WHITE : red);

                // GONE removes the badge from the layout entirely instead of leaving a gap.
                ih.mMultiframed.setVisibility(i.mMultiframed ? View.VISIBLE : View.GONE);

                /* add context menu to the item */
                ItemsContextMenuListener contextMenuListener = new ItemsContextMenuListener(i);
                // A new listener is set on each bind, so a recycled row's menu refers to the item
                // it now shows.
                holder.itemView.setOnCreateContextMenuListener(contextMenuListener);

                break;

            case 1: /* bind dir element */
                // Directory rows only need the directory name.
                String name = ((ElemDir) e).mDir.mDirName;

                DirHolder dh = (DirHolder) holder;
                dh.mText.setText(name);

                break;

            // Other types get no per-row data here.
            default:
                break;
        }

        // The row's tag records the position it was bound for.
        holder.itemView.setTag(position);
        // The listener keeps the entry bound now, so a click acts on that entry until the row is
        // bound again.
        holder.itemView.setOnClickListener(new OnItemClickListener(e));
    }
    
    /**
     * Sends a click to the presenter method for the entry's type; a null context or entry, or a
     * type not listed, does nothing.
     */
    private class OnItemClickListener implements  View.OnClickListener {
        ListElement item;

        OnItemClickListener(ListElement e) {
            item = e;
        }

        @Override
        public void onClick(View v) {
            if (mCtx != null && item != null) {
                if (item instanceof ElemItem) {
                    mItemsAdapterPresenter.onItemClicked(((ElemItem) item).mItem);
                } else if (item instanceof ElemDir) {
                    mItemsAdapterPresenter.onDirClicked(((ElemDir) item).mDir);
                } else if (item instanceof EditorAd) {
                    mItemsAdapterPresenter.onEditorAdClicked();
                } else if (item instanceof ElemConfig) {
                    mItemsAdapterPresenter.onConfigClicked();
                } else if (item instanceof Navigate) {
                    mItemsAdapterPresenter.onNavigateClicked(((Navigate) item));
                } else if (item instanceof Search) {
                    mItemsAdapterPresenter.onSearchClicked();
                } else if (item instanceof AuthorAd) {
                    mItemsAdapterPresenter.onAuthorAdClicked(((AuthorAd) item).mUri);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Count comes from the presenter, the same source getItem reads.
        return mItemsAdapterPresenter.size();
    }

    /**
     * Holder for item rows; its fields are filled once in onCreateViewHolder.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        TextView mText;
        ImageView mThumb;
        ImageView mBlock;
        TextView mAuthor;
        ImageView mMultiframed;

        ItemHolder(View v) {
            super(v);
        }
    }

    private class DirHolder extends RecyclerView.ViewHolder {
        TextView mText;

        DirHolder(View v) {
            super(v);
        }
    }

    private class EditorAdHolder extends RecyclerView.ViewHolder {
        EditorAdHolder(View v) {
            super(v);
        }
    }

    private class ConfigHolder extends RecyclerView.ViewHolder {
        ConfigHolder(View v) {
            super(v);
        }
    }

    private class NavigateHolder extends RecyclerView.ViewHolder {
        NavigateHolder(View v) {
            super(v);
        }
    }

    private class SearchHolder extends RecyclerView.ViewHolder {

        SearchHolder(View v) {
            super(v);
        }
    }

    /**
     * Builds the long-press menu for one item and routes the chosen action to the presenter.
     */
    private class ItemsContextMenuListener implements View.OnCreateContextMenuListener {
        /**
         * These values serve as menu item ids, which the click handler compares against.
         */
        final int DELETE = 1;
        final int ADD_TO_DEFINED = 2;
        final int REMOVE_FROM_DEFINED = 3;
        final int ADD_ON_RANGE = 4;
        final int APPLY_CLIP = 5;

        Manifest.Item mItem;

        ItemsContextMenuListener(Manifest.Item item) {
            mItem = item;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Delete is offered only for custom items.
            if (mItem.mType == Manifest.Item.TYPE.CUSTOM) {
                menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
            }

            if (mItem.getFullName() != null) {
                // The value named group is passed as the item id, so the handler sees
                // REMOVE_FROM_DEFINED for items already in the user-defined pack and
                // ADD_TO_DEFINED otherwise.
                boolean isItemInUDF = UserDefinedPack.isItemInUDF(mItem.makeFullName());
                int group = (isItemInUDF) ? REMOVE_FROM_DEFINED : ADD_TO_DEFINED;
                menu.add(Menu.NONE, group, Menu.NONE, isItemInUDF ? R.string.delete_from_custompack : R.string.add_to_custompack);
            }

            // The range action is offered for every item.
            menu.add(Menu.NONE, ADD_ON_RANGE, Menu.NONE, mCtx.getString(R.string.range_add_on));

            // One listener serves all entries and branches on the item id; returning true marks
            // the click as handled.
            MenuItem.OnMenuItemClickListener changeListener = item -> {

                if (item.getItemId() == DELETE) {
                    mItemsAdapterPresenter.onDeleteItemRequested(mItem);

                } else if (item.getItemId() == ADD_TO_DEFINED) {
                    mItemsAdapterPresenter.onAddToUDFClicked(mItem);
                    // The toast is shown right after the call, without checking its outcome.
                    Toast.makeText(mCtx, "Added", Toast.LENGTH_SHORT).show();

                } else if (item.getItemId() == REMOVE_FROM_DEFINED) {
                    mItemsAdapterPresenter.onRemoveFromUDFClicked(mItem);
                    Toast.makeText(mCtx, "Removed", Toast.LENGTH_SHORT).show();

                } else if (item.getItemId() == ADD_ON_RANGE) {
                    mItemsAdapterPresenter.onAddOnRangeClicked(mItem);
                } else if (item.getItemId() == APPLY_CLIP) {
                    mItemsAdapterPresenter.onApplyClipClicked(mItem);
                }

                return true;
            };

            // Listeners are attached after all entries are added, so each entry present in the
            // menu gets one.
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                menu.getItem(i).setOnMenuItemClickListener(changeListener);
            }
        }
    }

}
