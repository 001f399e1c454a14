/*
 * Lists the .ati items of one folder as numbered slots in a RecyclerView. reloadAll merges the
 * folder listing with slot positions read from preferences under a key built from the folder path,
 * fills gaps with new files, writes the occupied range back and rebuilds the adapter;
 * updatePurchasesState, onSlotChanged, delete and copy all end by calling it. Row taps go to the
 * OnSlotClickListener when one is set. setup must run first, since every other method reads
 * mInitDir.
 */
package com.renlario.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.editor2.skeleton.slots.Slot;
import com.renlario.stickman.editor2.skeleton.slots.SlotsSerializer;
import com.renlario.stickman.units.manifest.Manifest;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The custom items of one folder, kept in numbered slots. In open mode only the occupied slots
 * are listed, and their rows carry the file name as tag and open the activity's context menu on a
 * long press. In save mode the free slots are listed too: without the full version their number
 * is capped at FREE_SLOTS, with it one free slot always follows the last item. Slot positions are
 * kept in the preferences per folder, as SlotsSerializer writes them; files that appeared since
 * fill the first free slots.
 */
public class SlotsFragment2 extends DialogFragment {

    /**
     * Lower bound on the slot count: with two items and no full version, count = max(5, 2) = 5, so
     * three free slots follow them.
     */
    private static final int FREE_SLOTS = 5;

    public interface OnSlotClickListener {
        void onSlotClick(int slot);

        void onSlotLongClick(int slot);

        void onItemClick(int slot, String fileName);

        void onItemLongClick(int slot, String fileName, String tag);
    }

    public File mInitDir;
    private OnSlotClickListener mListener;
    private boolean mOpenMode = true;
    private boolean mUnlocked;
    private List<Slot> mSlots = new ArrayList<>();
    private SlotsAdapter mAdapter = new SlotsAdapter();
    private SlotsSerializer mSerializer = new SlotsSerializer();

    public SlotsFragment2() {
    }

    public static SlotsFragment2 instance(boolean openMode) {
        SlotsFragment2 fragment = new SlotsFragment2();
        // setup sets the mode again, so its argument wins over this one.
        fragment.mOpenMode = openMode;
        return fragment;
    }

    /**
     * roDir, the folder of items removed while in use, is not listed: those items were deleted by
     * the user.
     */
    public void setup(File dir, @Nullable File roDir, @Nullable OnSlotClickListener listener, boolean openMode) {
        // Assigning the folder and listener here loads the slots at once through
        // updatePurchasesState.
        mInitDir = dir;
        mListener = listener;
        mOpenMode = openMode;
        updatePurchasesState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(mAdapter);
        return list;
    }

    public void updatePurchasesState() {
        // A missing purchases interface counts as locked; the result decides whether reloadAll
        // keeps one free slot after the last item.
        mUnlocked = Stuff.sPurchasesInterface != null && Stuff.sPurchasesInterface.isUnlocked("");
        reloadAll();
    }

    /**
     * A debugging hook; it only reads the folder again.
     */
    public void debugLoadFrom() {
        reloadAll();
    }

    /**
     * Reads the folder and places its items into the stored slots.
     */
    public void reloadAll() {
        if (mInitDir == null) {
            return;
        }
        List<String> files = new LinkedList<>();
        // list() gives null for a missing or unreadable folder; every stored slot then comes out
        // free.
        String[] names = mInitDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".ati") && !name.startsWith("~")) {
                    files.add(name);
                }
            }
        }

        List<String> slots = new ArrayList<>();
        for (Slot slot : mSerializer.deserialize(PrefUtils.getString(prefKey()))) {
            // Pads with free slots up to the stored index so set() stays in range: index 3 on an
            // empty list adds four entries.
            while (slots.size() <= slot.mIndex) {
                slots.add(Slot.EMPTY);
            }
            // remove() is false for a file no longer present, leaving its slot free; a name stored
            // twice fills only its first slot, since the second remove finds nothing.
            if (files.remove(slot.mName)) {
                slots.set(slot.mIndex, slot.mName);
            }
        }
        for (String file : files) {
            // Files new to the preferences take the lowest free slot in listing order, or go at
            // the end.
            int free = slots.indexOf(Slot.EMPTY);
            if (free == -1) {
                slots.add(file);
            } else {
                slots.set(free, file);
            }
        }
        // last is the highest occupied index, or -1 when the folder has no items.
        int last = slots.size() - 1;
        while (last >= 0 && Slot.EMPTY.equals(slots.get(last))) {
            last--;
        }
        // Items at 0 and 6: unlocked gives max(5, 8) = 8 slots, locked max(5, 7) = 7.
        int count = Math.max(FREE_SLOTS, mUnlocked ? last + 2 : last + 1);
        while (slots.size() < count) {
            slots.add(Slot.EMPTY);
        }

        mSlots.clear();
        for (int i = 0; i <= last; i++) {
            mSlots.add(new Slot(i, slots.get(i)));
        }
        // Stored before the trailing free slots are added, so only indices 0..last are written,
        // gaps included as empty slots.
        PrefUtils.writeString(prefKey(), mSerializer.serialize(mSlots));
        for (int i = last + 1; i < count; i++) {
            mSlots.add(new Slot(i, Slot.EMPTY));
        }
        mAdapter.update();
        // Items saved, copied or deleted here reach the item chooser's custom pack.
        Manifest.getInstance().requestReloadCustomPack();
    }

    /**
     * The file in the slot, or null when the slot is free.
     */
    public String getFileNameFromSlot(int slot) {
        for (Slot s : mSlots) {
            if (s.mIndex == slot && !s.isEmpty()) {
                return s.mName;
            }
        }
        return null;
    }

    public void onSlotChanged(int slot, String fileName) {
        // Every other occupied slot is kept, the target's old entry is dropped and the new file is
        // appended for it; reloadAll then places it if the file exists.
        List<Slot> stored = new ArrayList<>();
        for (Slot s : mSlots) {
            if (s.mIndex != slot && !s.isEmpty()) {
                stored.add(s);
            }
        }
        stored.add(new Slot(slot, fileName));
        PrefUtils.writeString(prefKey(), mSerializer.serialize(stored));
        reloadAll();
    }

    public void delete(String fileName) {
        // The delete result is not checked; reloadAll drops the slot once the file is gone.
        new File(mInitDir, fileName).delete();
        reloadAll();
    }

    /**
     * Copies the item as "<name>_copy.ati", or "<name>_copy2.ati" and so on when that is taken; the
     * copy's meta name is its file name.
     */
    public void copy(String fileName) {
        // replace drops each ".ati" in the name: "hero.ati" gives "hero_copy.ati", then
        // "hero_copy2.ati", "hero_copy3.ati".
        String base = fileName.replace(".ati", "") + "_copy";
        File dst = new File(mInitDir, base + ".ati");
        for (int i = 2; dst.exists(); i++) {
            dst = new File(mInitDir, base + i + ".ati");
        }
        try {
            UnitDrawingScene.copyItem(new File(mInitDir, fileName), dst, false, dst.getName().replace(".ati", ""));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
        // Reloads even after a failed copy; a new copy takes the first free slot.
        reloadAll();
    }

    public void share(String fileName) {
        // The file goes out as a content URI, with read access granted to whichever app receives
        // it.
        Uri uri = FileProvider.getUriForFile(getActivity(),
                "com.evrivel.animation.hero.maker.fileprovider",
                new File(mInitDir, fileName));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * The occupied slots' files, in slot order.
     */
    public List<File> getAllFiles() {
        List<File> files = new LinkedList<>();
        for (Slot s : mSlots) {
            if (!s.isEmpty()) {
                files.add(new File(mInitDir, s.mName));
            }
        }
        return files;
    }

    private String prefKey() {
        // Keyed by absolute path, so each folder keeps its own layout.
        return "slots:" + mInitDir.getAbsolutePath();
    }

    private class SlotsAdapter extends RecyclerView.Adapter<SlotsAdapter.ViewHolder> {

        /**
         * The rows on screen: all slots in save mode, only occupied ones in open mode.
         */
        private List<Slot> mShown = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            TextView mName;

            ViewHolder(View itemView) {
                super(itemView);
            }
        }

        void update() {
            mShown.clear();
            for (Slot s : mSlots) {
                if (!mOpenMode || !s.isEmpty()) {
                    mShown.add(s);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewHolder holder = new ViewHolder(row);
            holder.mThumb = new ImageView(parent.getContext());
            holder.mThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            row.addView(holder.mThumb, new LinearLayout.LayoutParams(ScrProps.scale(64), ScrProps.scale(64)));
            holder.mName = new TextView(parent.getContext());
            holder.mName.setPadding(ScrProps.scale(8), 0, ScrProps.scale(8), 0);
            row.addView(holder.mName);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Slot slot = mShown.get(position);
            View row = holder.itemView;
            // Rows are recycled, so the tag, long-click and context-menu registration left by an
            // earlier binding are cleared first.
            unregisterForContextMenu(row);
            row.setTag(null);
            row.setOnLongClickListener(null);

            if (slot.isEmpty()) {
                holder.mThumb.setImageBitmap(null);
                // Slot numbers are shown starting from 1.
                holder.mName.setText(getString(R.string.empty_slot, slot.mIndex + 1));
                row.setOnClickListener(v -> {
                    if (mListener != null) mListener.onSlotClick(slot.mIndex);
                });
                row.setOnLongClickListener(v -> {
                    if (mListener != null) mListener.onSlotLongClick(slot.mIndex);
                    return true;
                });
                return;
            }

            Bitmap thumb = null;
            try {
                // Reads thumb.png from the archive; a missing or unreadable one leaves the image
                // empty.
                thumb = ZipUtils.getBitmap(new File(mInitDir, slot.mName), "thumb.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.mThumb.setImageBitmap(thumb);
            holder.mName.setText(slot.mName.replace(".ati", ""));
            row.setTag(slot.mName);
            row.setOnClickListener(v -> {
                if (mListener != null) mListener.onItemClick(slot.mIndex, slot.mName);
            });
            if (mOpenMode) {
                // The activity's context menu reads the file name from the tag.
                registerForContextMenu(row);
            } else {
                row.setOnLongClickListener(v -> {
                    // The file name is passed as the tag argument too.
                    if (mListener != null) mListener.onItemLongClick(slot.mIndex, slot.mName, slot.mName);
                    return true;
                });
            }
        }

        @Override
        public int getItemCount() {
            return mShown.size();
        }
    }
}
