/*
 * Full-screen activity that previews a single item on a one-frame scene. onCreate builds a
 * StickmanView, gives it a fresh scene and then reads the intent extras. An extra names either a
 * manifest item or a custom item file path. A file is first moved into the custom items directory.
 * The resolved item is placed at the centre of the default scene size. Any failure while handling
 * the extras is printed, and the empty scene stays on screen.
 */
package com.renlario.stickman;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneSize;
import com.renlario.stickman.units.SceneSizes;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

public class ItemPreview extends BaseActivity {

    public static final String ITEM_EXTRA = "item";
    public static final String ITEM_EXTRA_PATH = "path";
    protected SceneManager mSceneManager = SceneManager.getInstance();
    protected StickmanView mStickmanView;
    protected Scene mScene;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);

        mStickmanView = new StickmanView(this);

        mStickmanView.mIsItemPreview = true;

        mScene = mSceneManager.mSceneLoader.createOneFrameScene();

        mStickmanView.setScene(mScene);

        setContentView(mStickmanView);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                processData(extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void processData(Bundle d) throws Exception {
        Manifest.Item item = null;

        // ITEM_EXTRA wins when both extras are present. An unknown name or path leaves item null,
        // and nothing is placed.
        if (d.containsKey(ITEM_EXTRA)) {
            String itemFullName = d.getString(ITEM_EXTRA);
            item = Manifest.getInstance().findItemByFullName(itemFullName);
        } else if (d.containsKey(ITEM_EXTRA_PATH)) {
            String itemPath = d.getString(ITEM_EXTRA_PATH);
            item = Manifest.makeCustomItemByName(processItem(itemPath));
        }

        if (item != null) {
            placeUnit(item);
        }
    }

    protected Unit placeUnit(@NonNull Manifest.Item item) throws Exception {
        float[] c = screenCenter();
        // Places the item on the scene's current frame, which is the single frame created in
        // onCreate.
        return mScene.instantiateItem(item, new PointF(c[0], c[1]), mScene.currentFrame());
    }

    protected String processItem(String path) throws IOException {
        // Moves the file into the custom items directory as "<name>.ati", deleting the source,
        // unless it already lies at that exact path. It returns the bare name, which
        // makeCustomItemByName uses to find the file again.
        String name = EntryActivity.getName(path);
        File newPath = new File(StickmanApp.getCustomItemsDir(), name + ".ati");

        File customItemFile = new File(path);
        if (!newPath.getAbsolutePath().equals(customItemFile.getAbsolutePath())) {
            // Copying before deleting means a failed copy throws before the source is removed.
            FileUtils.copyFile(customItemFile, newPath, true);
            customItemFile.delete();
        }

        return name;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mStickmanView.invalidate();
    }

    private float[] screenCenter() {
        // Uses the default scene size, not the view size, so the centre is in scene coordinates;
        // e.g. 800x480 gives (400, 240).
        SceneSize size = SceneSizes.getDefault();
        return new float[]{size.w / 2, size.h / 2};

    }
}
