/*
 * Android fragment that shows packs or items in one RecyclerView by swapping between two adapters.
 * onCreate builds the presenter and both adapters and links them through setViews. onViewCreated
 * creates the list, and onStart then lets the presenter pick which adapter to show. Pack refreshes
 * arrive as a local broadcast, search text and the pack-selection dialog turn into queries for the
 * items presenter, and the frame-range dialog hands the chosen frames back to the presenter's
 * addItemOnScene.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.editor.events.UpdateEvent;
import com.renlario.stickman.features.editor.widgets.IUpdatable;
import com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapter;
import com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapter;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.Query;
import com.renlario.stickman.utils.IntentConnections;
import com.renlario.stickman.widgets.rangeops.VisualRangeOpsFragment;
import com.lansatro.commons.utils.DevTools;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;

public class ItemChooserFragment extends Fragment implements ItemChooserContract.View, IUpdatable {
    public final static String PACK_AD_SUBST = "~download";
    /**
     * Null until onCreate runs; the presenter's constructor registers it on the EventBus, which
     * onDestroy balances.
     */
    public ItemChooserPresenter mPresenter;
    /**
     * Created in onViewCreated, so showPacksList, showItemsList and onBackPressed must not run
     * before the view exists.
     */
    private RecyclerView mList;
    private ItemsAdapter mItemsAdapter;
    private PacksAdapter mPacksAdapter;
    /**
     * Refreshes the packs presenter whenever the unpacking-ready local broadcast arrives, for as
     * long as the fragment lives between onCreate and onDestroy.
     */
    private BroadcastReceiver mPacksUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPresenter.getPacksPresenter().update();
        }
    };
    // Debounces search input: the query runs 500 ms after the last change
    private TextWatcher mOnSearchTextChangedListener = new TextWatcher() {

        // Without an explicit Looper this Handler binds to the thread that constructs the
        // fragment, and its callback forwards the string stored in message.obj as a search query.
        private Handler mHandler = new Handler(message -> {
            mPresenter.getItemsPresenter().onSearchQuery(message.obj.toString());
            return true;
        });

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Dropping the pending what=0 message cancels the earlier text, so typing "a" then
            // "ab" within 500 ms searches only "ab".
            mHandler.removeMessages(0);
            Message message = mHandler.obtainMessage(0);
            // A String snapshot is stored because the Editable keeps changing before the delayed
            // message is handled.
            message.obj = s.toString();
            mHandler.sendMessageDelayed(message, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before the adapters, which take it in their constructors, and
        // setViews then gives it back references to this view and both adapters.
        mPresenter = new ItemChooserPresenter();
        mItemsAdapter = new ItemsAdapter(requireActivity(), mPresenter);
        mPacksAdapter = new PacksAdapter(requireActivity(), mPresenter);
        mPresenter.setViews(this, mItemsAdapter, mPacksAdapter);

        // Registered on the application instance and unregistered from the same one in onDestroy,
        // so register and unregister use the same manager.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mPacksUpdateListener, new IntentFilter("UnpackService.action_unpacking_ready"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mPacksUpdateListener);
        EventBus.getDefault().unregister(mPresenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_lay_item_chooser2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built in code and added to the container so that it fills it; the layout
        // manager has one column.
        mList = new RecyclerView(getActivity());
        ((FrameLayout) view.findViewById(R.id.item_chooser_cont_items)).addView(mList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mList.setLayoutManager(new CustomLayoutManager(requireActivity(), 1));
    }

    @Override
    public void showPacksList() {
        mList.setAdapter(mPacksAdapter);
        // Only the packs switch forces a rebind; showItemsList just swaps the adapter.
        mPacksAdapter.notifyDataSetChanged();
    }

    @Override
    public void showItemsList() {
        mList.setAdapter(mItemsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        mPresenter.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void init() {
        // Asks the items presenter to reload its data.
        mPresenter.getItemsPresenter().onUpdateRequested();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result, whatever its codes, rebinds the item list, for example after
        // returning from the purchase screen.
        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showConfigDialog() {
        // Packs arrive from an Observable and the dialog is built on the main thread once they are
        // emitted.
        mPresenter.getPacksPresenter().getPacks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((packs) -> doShowConfigDialog(packs));
    }

    /**
     * For example, with packs [a, b, c] and a last query containing b, the dialog opens with only
     * b checked; checking a and b and pressing OK queries Query(a, b).
     */
    private void doShowConfigDialog(Collection<String> data) {
        ArrayList<CharSequence> packs = new ArrayList<>(data);
        // Indices of packs, packMenuList and packSelectionState line up, which lets dialog
        // positions map back to pack names.
        String[] packMenuList = new String[packs.size()];

        for (int i = 0; i < packs.size(); i++)
            packMenuList[i] = Manifest.getInstance().getPack(packs.get(i).toString()).translatePackName();

        boolean[] packSelectionState = new boolean[packs.size()];

        Query lastQuery = mPresenter.getItemsPresenter().getLastQuery();
        // With no previous query every pack starts unchecked.
        if (lastQuery != null)
            for (int i = 0; i < packs.size(); i++)
                packSelectionState[i] = lastQuery.contains(packs.get(i).toString());

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.choose_pack)
                .setMultiChoiceItems(packMenuList, packSelectionState, (dialog, which, isChecked) -> {

                })
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The sparse array can hold false entries for unchecked positions, hence the
                    // valueAt test before adding a pack.
                    SparseBooleanArray bools = ((AlertDialog) dialog).getListView().
                            getCheckedItemPositions();

                    ArrayList<String> selectedPacks = new ArrayList<>();
                    for (int i = 0; i < bools.size(); i++) {
                        if (bools.valueAt(i))
                            selectedPacks.add(packs.get(bools.keyAt(i)).toString());
                    }
                    // Unchecking every pack returns to the pack list instead of running an empty
                    // query.
                    if (selectedPacks.isEmpty())
                        showPacksList();
                    else {
                        Query q = new Query(selectedPacks.toArray(new String[0]));
                        mPresenter.getItemsPresenter().query(q);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {

                });

        AlertDialog a = b.create();
        a.show();
    }

    @Override
    public void purchase() {
        startActivity(IntentConnections.purchase(requireActivity()));
    }

    @Override
    public void onItemAdded(Manifest.Item item) {
        EventBus.getDefault().post(new UpdateEvent());
    }

    public boolean onBackPressed() {
        // Returning false while packs are shown leaves the back press to the caller; otherwise the
        // items presenter decides.
        if (mList.getAdapter() == mPacksAdapter)
            return false;
        return mPresenter.getItemsPresenter().onBackPressed();
    }

    @Override
    public void showSearchDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        EditText query = new EditText(getActivity());
        // Every search dialog shares this one watcher and its Handler, so a pending search from an
        // earlier dialog is replaced by new typing.
        query.addTextChangedListener(mOnSearchTextChangedListener);
        query.setHint(R.string.search_hint);
        b.setView(query);
        b.setTitle(R.string.search);

        // The dialog has no buttons; searching happens while typing.
        b.create().show();
    }

    @Override
    public void showAddItemOnRangeDialog(Manifest.Item item) {
        Scene s = SceneManager.getInstance().getCurrentScene();
        VisualRangeOpsFragment f = VisualRangeOpsFragment.create(s,
                getString(R.string.range_add_on), "items");
        // The proposed range starts at the current frame and ends five frames later, for example 3
        // to 8, with the frame count passed as the third argument.
        f.setInitialRange(s.getCurrentIndex(), s.getCurrentIndex() + 5, s.getFramesNumber());
        // The chosen bounds become frames of the same scene captured above; any failure is printed
        // and sent through DevTools instead of being rethrown.
        f.setCallback((from, to) -> {
            try {
                mPresenter.addItemOnScene(item, s.getFramesRange(from, to));
            } catch (Exception e) {
                e.printStackTrace();
                DevTools.sendStacktrace(getActivity(), e);
            }
        });
        // Shown with the child fragment manager, so the dialog is tied to this fragment.
        f.show(getChildFragmentManager(), "add");
    }

    /**
     * Does nothing, so the presenter's onUpdateView has no visible effect here.
     */
    @Override
    public void update() {

    }

    private class CustomLayoutManager extends GridLayoutManager {
        CustomLayoutManager(Context context, int columns) {
            super(context, columns);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Swallows layout inconsistencies when the adapter data changes mid-layout
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                // Logs the exception and abandons this layout pass instead of crashing.
                Log.e("ICF", "rec", e);
            }
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Returning false tells RecyclerView not to run predictive item animations.
            return false;
        }
    }
}
