/*
 * Runs the skeleton editor screen. It combines an EditView canvas, a BonesGalleryFragment drawer
 * of bone pictures, and a toolbar whose clicks all pass through onClick, which ends by redrawing
 * the canvas and refreshing button states. The edited unit lives in the UnitDrawingScene
 * singleton, which the editor, the gallery, undo and the save/load helpers all read and change, so
 * there is little model state in the activity itself. Bone pictures edited in another activity
 * come back through onActivityResult and are unpacked into that scene. Saving either writes back
 * to the source item and finishes (bitmaps-only mode) or goes through a slot picker and a name
 * dialog. Preview and reset first write temporary .ati files into the custom items directory.
 */
package com.renlario.stickman.editor2.skeleton;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renlario.stickman.editor2.AppStatic;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.renlario.stickman.editor2.help.EditorHelpDialog;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.editor2.skeleton.model.EditEdge;
import com.renlario.stickman.editor2.skeleton.model.EditPoint;
import com.renlario.stickman.editor2.skeleton.model.EditUnit;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.editor2.skeleton.model.UnitMeta;
import com.renlario.stickman.editor2.utils.SaveDialog;
import com.snackbar.SnackBar;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that every toolbar button shares the single dispatcher in
 * onClick.
 */
public class SkeletonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * When present, onCreate replaces the static BitmapUtils.sDefaultUtilDir with this path, which
     * affects every later BitmapUtils user in the process.
     */
    public static final String EXTRA_TEMP_DIR = "temp_dir";

    @Deprecated
    public static final String ACTION_LOAD = "load";
    public static final String ACTION_NEW = "new";
    public static final String ACTION_NEW_BONEPIC = "bonepic";

    public static final String EXTRA_LOAD_TEMPLATE = "load_template";
    /**
     * Carries the file path that UnitDrawingScene.processLoad reads; regret uses it to restore the
     * undo file.
     */
    public static final String EXTRA_LOAD_PATH     = "load_path";

    /**
     * Holds the time of the first normal launch; a missing or zero value means the help dialog has
     * not yet been shown automatically.
     */
    public static final String PREF_FIRST_LAUNCH = "SkeletonActivity.firstLaunch";

    private EditView mEditor;

    /**
     * Result extra holding the scene's source name after a bitmaps-only save.
     */
    public static final String EXTRA_EDITED_ITEM  = "edited_bm";
    /**
     * Bitmaps-only mode hides delete and properties, disables reset, limits the context menu to
     * Edit, and makes save overwrite the source item and finish.
     */
    public static final String EXTRA_EDIT_BITMAPS_ONLY = "bitmaps_only";

    private ImageButton mOpenSidebar, mUndo;
    private ImageButton mUp, mDown, mDelete;
    private Button mPreview, mSave, mReset, mHelp;
    private ImageButton mProps;

    /**
     * Captured once at construction; it is the same singleton that other methods fetch through
     * getInstance.
     */
    private UnitDrawingScene mDrawingScene = UnitDrawingScene.getInstance();

    /**
     * Writable directory for saved items and for the temporary undo and preview files; mInitRODir
     * is only passed to the slot picker.
     */
    File mInitDir;
    private File mInitRODir;

    private BonesGalleryFragment mBonesFragment;
    private DrawerLayout mDrawerLayout;

    private boolean mIsFirstLaunch = false;

    private SharedPreferences mPreferences;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful REQUEST_BONE results are handled, so a cancelled bone edit leaves the
        // scene unchanged.
        if (resultCode == RESULT_OK && requestCode == BonesGalleryFragment.REQUEST_BONE) {
            onBoneEdited(data);
        }
    }

    private void onBoneEdited(Intent data) {
        // The bone editor nests its result in a Bundle stored under the same key that holds the
        // archive path inside it; a missing bone id defaults to -1.
        Bundle bundle = data.getBundleExtra(FingerPaint.EXTRA_PICTURE_ARCHIVE);
        String archivePath = bundle.getString(FingerPaint.EXTRA_PICTURE_ARCHIVE);
        String imagePlacement = bundle.getString(FingerPaint.EXTRA_PICTURE_ARCHIVE_MANIFEST);
        int boneId = bundle.getInt(FingerPaint.EXTRA_BONEPIC_ID, -1);
        try {
            BonePicture pic = mDrawingScene.getPictureById(boneId, false);
            // If the scene has no picture with this id (lookup called with false), an empty one is
            // created under that id so the unpack has a target.
            if (pic == null) {
                pic = UnitDrawingScene.getInstance().createEmptyPicture(boneId, true);
            }
            CustomUnitIO.unpackBonePictureData(pic, imagePlacement, archivePath);
            // The gallery, the unit's assets and then the canvas are refreshed in turn, so the
            // redraw uses the newly unpacked images. Any failure only logs and shows a generic
            // error toast.
            mBonesFragment.update();
            UnitDrawingScene.getInstance().unit().updateAssets();
            mEditor.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with onAppExit in onStop; it runs before the layout is inflated.
        mDrawingScene.onEditorOpened();
        setContentView(R.layout.skeleton);


        mEditor = (EditView) findViewById(R.id.editor_view);
        mOpenSidebar = (ImageButton) findViewById(R.id.open_sidebar);
        mUndo = (ImageButton) findViewById(R.id.editor_undo);

        mUp = (ImageButton) findViewById(R.id.editor_move_up);
        mDown = (ImageButton) findViewById(R.id.editor_move_down);
        mReset = (Button) findViewById(R.id.editor_reset);
        mDelete = (ImageButton) findViewById(R.id.editor_delete_node);
        mSave = (Button) findViewById(R.id.editor_save);
        mPreview = (Button) findViewById(R.id.editor_preview);
        mHelp = (Button) findViewById(R.id.editor_help);
        mProps = (ImageButton) findViewById(R.id.editor_node_props);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.editor_drawer_layout);

        mOpenSidebar.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mProps.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mHelp.setOnClickListener(this);

        // Keeps the gallery highlight in step with the canvas selection. Clearing the selection or
        // selecting a base point clears the highlight (-1); any other point highlights the picture
        // of the edge above it.
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {
            @Override
            public void onUnselected() {
                mBonesFragment.highlight(-1);
                updateButtons();
            }

            @Override
            public void onSelected(EditPoint selectedPoint) {
                if (selectedPoint.isBase()) {
                    mBonesFragment.highlight(-1);
                } else {
                    mBonesFragment.highlight(mEditor.unit().getUpperEdgeOf(selectedPoint).getPictureId());
                }
                updateButtons();
            }
        });

        // The selection callback above dereferences this field, so it must be assigned before any
        // selection can occur.
        mBonesFragment = (BonesGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.bones_list);
        mBonesFragment.init(mEditor);

        mEditor.moveUnitToCenter();
        mEditor.invalidate();

        // swallow touches so they don't reach the editor below the buttons
        findViewById(R.id.editor_main_btns).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        updateButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction(com.renlario.stickman.editor2.skeleton.SkeletonActivity.ACTION_NEW_BONEPIC);
        filter.addAction(com.renlario.stickman.editor2.skeleton.SkeletonActivity.ACTION_LOAD);

        // Overrides the shared temp directory before any bitmap work in this screen.
        if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
            BitmapUtils.sDefaultUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
        }

        mInitDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        mInitRODir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);
        // The bitmaps-only branch skips the first-launch check, so help never opens automatically
        // in that mode and the preference is left untouched.
        if (getIntent().getBooleanExtra(EXTRA_EDIT_BITMAPS_ONLY, false)) {
            mEditor.mEditBitmapsOnly = true;
            mBonesFragment.setBitmapsOnlyMode();
            mDelete.setVisibility(View.INVISIBLE);
            mProps.setVisibility(View.INVISIBLE);
            mReset.setEnabled(false);
            mReset.setAlpha(0.35f);
        } else if (mPreferences.getLong(PREF_FIRST_LAUNCH, 0) == 0) {
            mIsFirstLaunch = true;
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putLong(PREF_FIRST_LAUNCH,  System.currentTimeMillis());
            editor.apply();
            showHelp(true);
        }
        Analytics.screenView("skeleton");

    }

    /**
     * With true, shows EditorHelpDialog unless a fragment tagged "help" already exists, which
     * prevents a second copy, for example after the activity is recreated. With false (the Help
     * button), it delegates to the shared tutorials interface.
     */
    private void showHelp(boolean firstLaunch) {
        if (firstLaunch) {
            EditorHelpDialog helpDialog = new EditorHelpDialog();
            if (getSupportFragmentManager().findFragmentByTag("help") == null) {
                helpDialog.show(getSupportFragmentManager(), "help");
            }
        } else {
            Stuff.sWidgetsInterface.showTutorials(this);
        }
    }

    /**
     * Without a selection, the order, delete and properties buttons are disabled. With one, up and
     * down follow whether the edge above the point can move in that direction, and delete is
     * disabled for the base point. Undo always follows the undo manager.
     */
    private void updateButtons() {
        EditUnit model = UnitDrawingScene.getInstance().unit();
        EditPoint point = mEditor.getSelectedPoint();


        if (point == null) {
            mUp.setEnabled(false);
            mDown.setEnabled(false);
            mDelete.setEnabled(false);
            mProps.setEnabled(false);
        } else {
            EditEdge eye = model.getUpperEdgeOf(point);
            mUp.setEnabled(model.canMoveOrder(eye, true));
            mDown.setEnabled(model.canMoveOrder(eye, false));
            mDelete.setEnabled(!point.isBase());
            mProps.setEnabled(true);
        }
        mUndo.setEnabled(UnitDrawingScene.getInstance().undoManager().isUndoAvailable());
    }

    @Override
    public void onClick(View v) {
        // Every branch falls through to the invalidate and updateButtons calls at the end, so each
        // action is redrawn and the button states are recomputed.
        EditUnit model = mEditor.unit();

        if (v.getId() == R.id.open_sidebar) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (v.getId() == R.id.editor_undo) {
            mDrawingScene.undo();
            // The selection is cleared after undo because the selected point may no longer exist
            // in the restored unit.
            mEditor.resetSelection();
        } else if (v.getId() == R.id.editor_move_up) {
            model.doMoveOrder(mEditor.getActiveEdge(), true);
        } else if (v.getId() == R.id.editor_move_down) {
            model.doMoveOrder(mEditor.getActiveEdge(), false);
        } else if (v.getId() == R.id.editor_save) {
            // Save and preview both need at least two points; with fewer, only a toast is shown.
            if (!readyToSave()) {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            } else {
                if (mEditor.mEditBitmapsOnly) {
                    try {
                        UnitDrawingScene scene = UnitDrawingScene.getInstance();
                        // Overwrites the item's own source path and name with pack "@" and a
                        // 90-pixel thumbnail. On failure RESULT_CANCELED is returned, and the
                        // activity finishes in both cases.
                        CustomUnitIO.save(scene, scene.mSrcPath, scene.mSrcName, "@", mEditor.makeThumb(90), true);
                        Intent data = new Intent();
                        data.putExtra(EXTRA_EDITED_ITEM, scene.mSrcName);
                        setResult(RESULT_OK, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                } else {
                    // The edge count is sent as the event label.
                    Analytics.event("constructor", "save_item", "" + model.mEdges.size());
                    showSaveDialog();
                    mDrawerLayout.closeDrawers();
                }
            }
        } else if (v.getId() == R.id.editor_delete_node) {
            mEditor.deleteSelected();
        } else if (v.getId() == R.id.editor_preview) {
            if (!readyToSave()) {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            } else {
                mDrawerLayout.closeDrawers();
                preview();
            }
        } else if (v.getId() == R.id.editor_node_props) {
            editSelectedPoint();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_reset) {
            // When the unit has at least two points, the current state is first saved for undo;
            // any failure there is swallowed so the reset still goes ahead. The scene, editor and
            // gallery are then cleared and the unit is re-centred.
            if (readyToSave()) {
                try {
                    regret();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            UnitDrawingScene.getInstance().reset();
            mEditor.reset();
            mBonesFragment.update();
            mEditor.moveUnitToCenter();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_help) {
            showHelp(false);
        }
        mEditor.invalidate();
        updateButtons();
    }

    /**
     * Saves the current unit to an undo file and offers to restore it via a snackbar.
     */
    private void regret() {
        // Writes "~undo.ati" into mInitDir without a thumbnail. If that save fails it returns
        // before showing the snackbar, so no undo is offered. The 5000 ms snackbar action loads
        // that file through processLoad and then recreates the activity from the restored scene;
        // recreate runs even when the load fails.
        final String path;
        try {
            File save = new File(mInitDir, "~undo.ati");
            path = save.getAbsolutePath();
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, "~undo", "@", null, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final SkeletonActivity that = this;
        new SnackBar.Builder(this)
                .withMessage(getString(R.string.was_reset))
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withActionMessage(getString(R.string.undo).toUpperCase())
                .withDuration((short) 5000)
                .withOnClickListener(token -> {
                    Intent intent = new Intent();
                    intent.putExtra(SkeletonActivity.EXTRA_LOAD_PATH, path);
                    try {
                        UnitDrawingScene.getInstance().processLoad(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(that, "Error", Toast.LENGTH_SHORT).show();
                    }
                    that.recreate();
                })
                .withVisibilityChangeListener(new SnackBar.OnVisibilityChangeListener() {
                    @Override
                    public void onShow(int stableId) {
                    }

                    @Override
                    public void onHide(int stableId) {

                    }
                })
                .withStyle(SnackBar.Style.CONFIRM)
                .show();
    }

    /**
     * Any IOException from the zip check propagates, which makes the save callback stop before the
     * old slot file is deleted.
     */
    private void verifySaved(String path) throws IOException {
        try {
            ZipUtils.hasFile(path, "model.xml");
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Opens the slot picker. Tapping an occupied item first asks for override confirmation,
     * tapping an empty slot opens SaveDialog directly, and the long-click variants pass true as
     * SaveDialog's last argument. Every path ends in the selected callback, which writes the file.
     */
    private void showSaveDialog() {
        final SlotsFragment2 fragment = SlotsFragment2.instance(false);
        final SkeletonActivity that = this;
        final SaveDialog.OnNameSelected selected = new SaveDialog.OnNameSelected() {
            @Override
            public void onNameSelected(String name, String fileName, String author, String pack, int slot, boolean kinematicDefault) {
                try {

                    // The unit's meta is updated before saving so that the written file carries
                    // the chosen values; if the save then fails, the meta keeps them.
                    UnitMeta meta = UnitDrawingScene.getInstance().unit().mMeta;
                    meta.author = author;
                    meta.name = name;
                    meta.pack = pack;
                    meta.kinematicDefault = kinematicDefault;
                    // For example, fileName "hero" becomes "hero.ati" inside mInitDir.
                    String complexFileName = fileName + ".ati";
                    String path = new File(mInitDir, complexFileName).getAbsolutePath();

                    // The file already in the chosen slot is deleted after the new one is
                    // written and checked; an empty or null name means the slot was free.
                    final String oldFileName = fragment.getFileNameFromSlot(slot);

                    Bitmap thumb = mEditor.makeThumb(90);
                    // The order is save, then verify, then delete the old file, so the slot's
                    // previous file is removed only after the new one exists. When the names
                    // match, the save has already overwritten it, so nothing is deleted.
                    CustomUnitIO.save(UnitDrawingScene.getInstance(), path, fileName, pack, thumb, true);
                    verifySaved(path);
                    if (!TextUtils.isEmpty(oldFileName) && !oldFileName.equals(complexFileName)) {
                        fragment.delete(oldFileName);
                    }
                    Toast.makeText(that, getString(R.string.item_saved) + " " + name, Toast.LENGTH_LONG).show();
                    // The slot list is updated to the new file. Both tweak flags are cleared so
                    // that back no longer asks for confirmation.
                    fragment.onSlotChanged(slot, complexFileName);

                    mBonesFragment.mTweaked = false;
                    mEditor.mTweaked = false;
                    mEditor.invalidate();
                    mBonesFragment.update();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(that, R.string.save_error, Toast.LENGTH_LONG).show();
                    DevTools.sendStacktrace(that, e);
                }
            }

        };
        // Read once when the picker opens and handed to every SaveDialog as its initial values.
        final UnitMeta meta = UnitDrawingScene.getInstance().unit().mMeta;
        SlotsFragment2.OnSlotClickListener listener = new SlotsFragment2.OnSlotClickListener() {
            @Override
            public void onItemClick(int slot, String file) {
                // Only the ".ati" extension is stripped for the prompt, so "hero.ati" is shown as
                // "hero".
                SaveDialog.confirmOverride(that, file.replace(".ati", ""), new Runnable() {
                    @Override
                    public void run() {
                        SaveDialog.show(that, mInitDir, selected, meta, slot, false);
                    }
                });
            }

            @Override
            public void onItemLongClick(int slot, String file, String group) {
                SaveDialog.confirmOverride(that, file.replace(".ati", ""), new Runnable() {
                    @Override
                    public void run() {
                        SaveDialog.show(that, mInitDir, selected, meta, slot, true);
                    }
                });
            }

            @Override
            public void onSlotClick(int i) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, selected, meta, i, false);
            }

            @Override
            public void onSlotLongClick(int i) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, selected, meta, i, true);
            }
        };
        fragment.setup(mInitDir, mInitRODir, listener, false);
        fragment.show(getSupportFragmentManager(), "slots");

    }

    private void preview() {
        try {
            // The preview always goes to "~preview.ati", which ItemPreview shows. Failures are only
            // logged.
            File cache = new File(mInitDir, "~preview.ati");
            String path = cache.getAbsolutePath();
            // Unlike the other saves, the final argument here is false.
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, "~preview", "@",
                    mEditor.makeThumb(90), false);

            Intent intent = new Intent();
            intent.setClass(this, com.renlario.stickman.ItemPreview.class);
            // ItemPreview receives the file location under the plain "path" key.
            intent.putExtra("path", path);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing without a selection. The dialog's completion callback redraws the canvas so
     * that edited point properties appear.
     */
    private void editSelectedPoint() {
        final EditPoint point = mEditor.getSelectedPoint();
        if (point != null) {
            EditPointDialog.show(this, point, new Runnable() {
                @Override
                public void run() {
                    mEditor.invalidate();
                }
            });
        }
    }

    private boolean readyToSave() {
        EditUnit model = UnitDrawingScene.getInstance().unit();
        // A unit with zero or one point is not ready; two points is the minimum.
        return model.mPoints.size() >= 2;
    }

    @Override
    protected void onStop() {
        // Runs every time the activity stops, including when the preview or the bone editor covers
        // it, paired with onEditorOpened in onCreate.
        super.onStop();
        mDrawingScene.onAppExit();
    }

    /**
     * Nothing is written to the bundle and super is not called, so no view state is saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // we don't do that at the moment
    }

    @Override
    public void onBackPressed() {
        // Closes without asking only when neither the canvas nor the gallery has unsaved tweaks.
        // Otherwise it asks through the shared dialog under the "askCloseSkeleton" key and closes
        // at once only when that call returns false.
        if (!mBonesFragment.mTweaked && !mEditor.mTweaked) {
            super.onBackPressed();
        } else {
            if (!CommonDialog.askClosingConfirmation2(this, "askCloseSkeleton")) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        Intent intent = new Intent();
        // The view's tag must be an Integer bone id, otherwise the cast or unboxing throws. The id
        // travels in an Intent attached to each menu item.
        intent.putExtra("id", ((Integer) v.getTag()).intValue());

        if (!mEditor.mEditBitmapsOnly) {
            menu.add(0, BonesGalleryFragment.ACTION_ATTACH, 0, getString(R.string.attach_edge)).setIntent(intent);
        }
        menu.add(0, BonesGalleryFragment.ACTION_EDIT, 0, getString(R.string.edit)).setIntent(intent);
        if (!mEditor.mEditBitmapsOnly) {
            menu.add(0, BonesGalleryFragment.ACTION_COPY, 0, getString(R.string.copy)).setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id returns through the item's Intent, with -1 if it is absent. The gallery fragment
        // carries out the chosen action.
        int id = item.getIntent().getIntExtra("id", -1);

        switch (item.getItemId()) {
            case BonesGalleryFragment.ACTION_ATTACH: {
                mBonesFragment.attach(id);
                break;
            }
            case BonesGalleryFragment.ACTION_EDIT: {
                mBonesFragment.edit(id);
                break;
            }
            case BonesGalleryFragment.ACTION_COPY: {
                mBonesFragment.copy(id);
                break;
            }

        }
        // Always reports the selection as consumed, even for item ids that no case matches.
        return true;
    }
}
