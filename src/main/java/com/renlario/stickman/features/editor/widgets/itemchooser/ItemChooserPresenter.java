/*
 * Coordinates the item chooser: it owns the items and packs child presenters, holds the view and
 * routes each UI request to it. View calls are guarded by null checks because mView stays null
 * until setViews runs. Items are added to frames of the scene that SceneManager currently holds,
 * after an availability check that sends unavailable items to the purchase flow. A
 * ManifestUpdateEvent refreshes both child presenters.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser;

import android.graphics.PointF;

import com.renlario.stickman.SceneManager;
import com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterContract;
import com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterPresenter;
import com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterContract;
import com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterPresenter;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.ManifestUpdateEvent;
import com.renlario.stickman.units.manifest.Query;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered on the default EventBus from construction until its fragment is destroyed, so
 * manifest updates refresh both child lists.
 */
public class ItemChooserPresenter implements ItemChooserContract.Presenter {

    private ItemChooserContract.View mView;
    private ItemsAdapterPresenter mItemsPresenter;
    private PacksAdapterPresenter mPacksPresenter;

    ItemChooserPresenter() {
        // Registration happens before the child presenters are built, and each child presenter
        // receives this instance.
        EventBus.getDefault().register(this);
        mItemsPresenter = new ItemsAdapterPresenter(this);
        mPacksPresenter = new PacksAdapterPresenter(this);
    }

    @Override
    public ItemsAdapterPresenter getItemsPresenter() {
        return mItemsPresenter;
    }

    @Override
    public PacksAdapterPresenter getPacksPresenter() {
        return mPacksPresenter;
    }

    /**
     * The fragment calls this right after construction; until then every view call is skipped.
     */
    void setViews(ItemChooserContract.View viewIface, ItemsAdapterContract.View adapter, PacksAdapterContract.View packsAdapter) {
        mView = viewIface;
        mItemsPresenter.setView(adapter);
        mPacksPresenter.setView(packsAdapter);
    }

    @Override
    public ItemChooserContract.View getView() {
        return mView;
    }

    @Override
    public void onStart() {
        // The boolean from the items presenter's update picks the list: true shows items, false
        // shows packs.
        if (getItemsPresenter().update()) {
            if (mView != null)
                mView.showItemsList();
        } else {
            if (mView != null)
                mView.showPacksList();
        }
    }

    @Override
    public void onPackClicked(String packName) {
        // The switch to the item list happens in the callback passed with the query, not
        // immediately.
        getItemsPresenter().query(new Query(packName), () -> {
            if (mView != null)
                mView.showItemsList();
        });
    }

    @Override
    public void onAddItemOnRangeClicked(Manifest.Item item) {
        // Range adding is only offered when the scene has at least two frames; with one frame the
        // click does nothing.
        if (getScene().getFramesNumber() > 1)
            getView().showAddItemOnRangeDialog(item);
    }

    @Override
    public void onConfigDialogRequired() {
        if (mView != null)
            mView.showConfigDialog();
    }

    @Override
    public void onPackListRequired() {
        if (mView != null)
            mView.showPacksList();
    }

    @Override
    public void onItemListRequired() {
        if (mView != null)
            mView.showItemsList();
    }

    @Override
    public void onSearchDialogRequired() {
        if (mView != null)
            mView.showSearchDialog();
    }

    @Override
    public void onUpdateView() {
        if (mView != null)
            mView.update();
    }

    @Override
    public Scene getScene() {
        return SceneManager.getInstance().getCurrentScene();
    }

    @Override
    public void addItemOnCurrentFrame(Manifest.Item item) {
        try {
            // Wraps the current frame in a one-element list so both single-frame and range adds
            // share addItemOnScene; failures are only printed.
            addItemOnScene(item, Collections.singletonList(getScene().currentFrame()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addItemOnScene(Manifest.Item item, List<Frame> frames) throws Exception {
        // An unavailable item leaves the scene untouched and starts the purchase flow instead.
        if (!item.isAvailable()) {
            if (mView != null)
                mView.purchase();
        } else {
            // The undo commit is made before the scene is modified.
            getScene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
            // Items are placed at the scene centre, for example (400, 300) for an 800 by 600
            // scene.
            getScene().instantiateItemOnFrames(item, new PointF(getScene().mSize.w / 2.0F, getScene().mSize.h / 2.0F), frames);
            if (mView != null)
                mView.onItemAdded(item);
        }
    }

    @Override
    public void update() {
        mItemsPresenter.update();
        mPacksPresenter.update();
    }

    public void query(Query query) {
        // An empty query shows the pack list; otherwise the item list is shown first and then
        // queried.
        if (query.isEmpty())
            onPackListRequired();
        else {
            onItemListRequired();
            getItemsPresenter().query(query);
        }
    }

    /**
     * MAIN thread mode delivers the event on the Android main thread whichever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ManifestUpdateEvent event) {
        update();
    }

}
