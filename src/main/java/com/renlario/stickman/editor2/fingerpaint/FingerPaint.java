/*
 * Runs a touch-drawing editor that either draws the states (frames) of a bone picture or draws a
 * background, depending on the launching intent's action. onCreate wires up the views, picks a
 * setup routine by action, then restores brush colour, width and opacity from default shared
 * preferences into the shared FingerDrawView, whose public fields and paint this activity drives
 * directly. Tool buttons switch the view's draw mode, and colours arrive as EventBus events while
 * the activity is started. Importing an image goes from a gallery pick, to the crop screen, to a
 * bitmap command on the view. Apply saves through SaveTools and returns the result intent with
 * RESULT_OK.
 */
package com.renlario.stickman.editor2.fingerpaint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.crop.VectorCropActivity2;
import com.renlario.stickman.editor2.events.ColorEvent;
import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.renlario.stickman.editor2.fingerpaint.commands.ICommand;
import com.renlario.stickman.editor2.fingerpaint.commands.PathCommand;
import com.renlario.stickman.editor2.holocolorpicker.PaletteFragment;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FingerPaint extends BaseActivity {
    public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
    /**
     * EXTRA_BM_PATH and EXTRA_PATH hold the same key string, so either name reads or writes the
     * same extra; doCreateBg writes this key as a literal when it returns the saved archive.
     */
    public static final String EXTRA_BM_PATH = "path";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_RETURN_SCALE = "return_scale";
    public static final String EXTRA_META = "meta";
    public static final String EXTRA_TEMP_DIR = "temp_dir";

    public static final String EXTRA_XPAD = "xpad";
    public static final String EXTRA_YPAD = "ypad";

    public static final String EXTRA_BG = "draw_bg";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_URI = "pic_uri";
    public static final String EXTRA_PICTURE_ARCHIVE = "pic_archive";
    public static final String EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest";
    public static final String EXTRA_BONEPIC_ID = "edge_id";
    public static final String EXTRA_BONEPIC_LENGTH = "edge_length";
    public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";
    public static final String EXTRA_BG_COLOR = "bg_color_extra";
    public static final String EXTRA_ONION_PATH = "onion_path";
    public static final String ACTION_NEW_PICTURE = "new_picture";
    public static final String ACTION_EDIT_PICTURE = "edit_picture";
    public static final String ACTION_EDIT_BG = "edit_bg";
    public static final String ACTION_VECTOR_CUT = "vector_cut";
    public static final String ACTION_COLOR_CHANGED = "color_changed";
    public static final String ACTION_BG_COLOR = "bg_color";
    public static final String ACTION_STATE_CHANGED = "pic_state_changed";
    private static final String CURRENT_COLOR_PREFS = "last_color";
    private static final String CURRENT_OPACITY_PREFS = "last_opacity";
    private static final String CURRENT_WIDTH_PREFS = "last_width";
    public static final String CURRENT_BRUSH_OFFSET = "last_brush_offset";
    public static final String EXTRA_SVG_PATH = "svg_path";
    public static final String ACTION_NEW_BG = "new_bg";
    public static final String EXTRA_EDIT_BG_PATH = "edit_bg_path";
    public static final String EXTRA_EDIT_BG_NAME = "edit_bg_name";
    /**
     * onActivityResult tells the gallery pick (21) and the crop screen (22) apart only by these
     * values, so the two must stay distinct.
     */
    public static int REQUEST_PICK_IMG = 21;
    public static int REQUEST_VECTOR_CUT = REQUEST_PICK_IMG + 1;

    /**
     * updateBrushPanel hides the colour palette and opacity bar only for ERASE; every other mode
     * shows them.
     */
    public enum DRAW_MODE {BRUSH, FILL, ERASE, SQUARE, CIRCLE, LINE, MOVE, BITMAP, CPICKER}

    private FingerDrawView mDrawView;
    private ControlsWidget mControls;
    private SeekBar mSeekBorder;
    private SeekBar mSeekOpacity;
    private RelativeLayout mColorContainer;
    private ImageButton mToggleBrushSettings;
    private ImageButton mToggleStatesSettings;
    private LinearLayout mPaletteContainer;
    private FrameLayout mStatesContainer;
    private FullscreenHint mHint;
    private PaletteFragment mPaletteFragment;
    private PickerFragment mPickerFragment;
    private StatesFragment mStatesFragment;
    /**
     * Set only by the two picture actions; in background modes it stays null, and doCreate then
     * never reads it.
     */
    private BonePicture mBonePicture;
    /**
     * Kept next to mBonePicture.mId so launchVectorCut can pass the picture id to the crop screen.
     */
    private int mBonePictureId;
    /**
     * True after either background setup, including the fallback for unknown actions; doCreate
     * uses it to choose between saving a background archive and saving the bone picture.
     */
    boolean mBackground;

    /**
     * Copied from the launching intent and put back into the result intent unchanged, but only
     * when it is non-empty.
     */
    private String mMeta;
    private SharedPreferences mPrefs;

    /**
     * Handles a vector-cut result the same way as onActivityResult's REQUEST_VECTOR_CUT branch,
     * and a background colour, the action onClickBg hands to the picker. A missing colour extra
     * falls back to white, which Analytics logs as "ffffffff".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_VECTOR_CUT.equals(intent.getAction())) {
                Bundle extra = intent.getBundleExtra(EXTRA_EDGE_BUNDLE);
                processVectorCut(extra);
                mControls.init();
                Analytics.event("ui", "vector_cut", "");
            } else if (ACTION_BG_COLOR.equals(intent.getAction())) {
                int color = intent.getIntExtra("color_created", Color.WHITE);
                mDrawView.updateBgColor(color);
                Analytics.event("ui", "bg_color", Integer.toHexString(color));
            }
        }
    };

    /**
     * Fired by onContextItemSelected after a frame is deleted; it hands the draw view the same
     * picture again so it works from the changed frame list.
     */
    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDrawView.setPicture(mBonePicture);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);
        // If the layout can't be inflated, the activity finishes before any receiver is registered
        // or view is looked up.
        try {
            setContentView(R.layout.fingerpaint);
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Both receivers registered here are unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BG_COLOR);
        filter.addAction(ACTION_VECTOR_CUT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        IntentFilter newFilter = new IntentFilter(ACTION_STATE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, newFilter);

        mDrawView = new FingerDrawView(this);
        FrameLayout raster = (FrameLayout) findViewById(R.id.raster_frame);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        raster.addView(mDrawView, params);

        mControls = (ControlsWidget) findViewById(R.id.finger_controls);
        mControls.mFingerpaint = this;

        mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
        mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);
        mStatesContainer = (FrameLayout) findViewById(R.id.states_cont);
        mToggleBrushSettings = (ImageButton) findViewById(R.id.toggle_brush_sett);
        // Opening one panel closes the other first, so these two buttons keep at most one panel
        // open; updateBrushPanel then applies the current mode's visibility to the palette and
        // opacity bar.
        mToggleBrushSettings.setOnClickListener(v -> {
            boolean needToOpen = mColorContainer.getVisibility() == View.GONE;
            if (needToOpen) {
                toggleStatesPanel(false);
                toggleBrushPanel(true);
                updateBrushPanel();
            } else {
                toggleBrushPanel(false);
            }
        });

        mToggleStatesSettings = (ImageButton) findViewById(R.id.toggle_states_sett);
        mToggleStatesSettings.setOnClickListener(v -> {
            boolean needToOpen = mStatesContainer.getVisibility() == View.GONE;
            if (needToOpen) {
                toggleBrushPanel(false);
                toggleStatesPanel(true);
            } else {
                toggleStatesPanel(false);
            }
        });

        mHint = (FullscreenHint) findViewById(R.id.fs_hint);
        mStatesFragment = new StatesFragment();

        // The setup routines use mDrawView, mControls, mToggleStatesSettings or mStatesFragment,
        // so they must run after those are created above. Any exception they throw, such as a
        // missing bundle extra or an unreadable archive, is logged and ends the activity.
        try {
            if (ACTION_NEW_PICTURE.equals(getIntent().getAction())) {
                processNewPicture();
            } else if (ACTION_EDIT_PICTURE.equals(getIntent().getAction())) {
                processEditPicture(getIntent().getExtras());
            } else if (ACTION_EDIT_BG.equals(getIntent().getAction())) {
                processEditBg();
            } else if (ACTION_NEW_BG.equals(getIntent().getAction())) {
                processNewBg();

            } else {
                processNewBg();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        // The states fragment is attached in every mode, even though background setups hide the
        // button that opens it.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.states_cont, mStatesFragment)
                .commit();

        if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
            // sDefaultUtilDir is static, so this override also outlives the activity; doCreateBg
            // writes new background archives there.
            BitmapUtils.sDefaultUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
        }
        mMeta = getIntent().getStringExtra(EXTRA_META);
        mPaletteFragment = new PaletteFragment();
        mPickerFragment = new PickerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.color_frag, mPaletteFragment).commit();

        // Dragging updates the brush live. Touching shows a labelled demo line on the draw view.
        // Releasing hides it and saves the progress, so width is persisted only when a drag ends.
        mSeekBorder = (SeekBar) findViewById(R.id.seek_brush_width);
        mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWidthChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDrawView.mDemoText = getString(R.string.brush_size);
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
                mPrefs.edit().putInt(CURRENT_WIDTH_PREFS, seekBar.getProgress()).apply();
            }
        });

        mSeekOpacity = (SeekBar) findViewById(R.id.seek_brush_opacity);
        mSeekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onOpacityChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDrawView.mDemoText = getString(R.string.brush_opacity);
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
                mPrefs.edit().putInt(CURRENT_OPACITY_PREFS, seekBar.getProgress()).apply();
            }
        });

        // Runs after the setup routines, which set mControls.mHideBg first.
        mControls.init();

        // mPrefs must be assigned before onColorChanged below, which writes to it. The seek bars'
        // stop-tracking callbacks also use it, but they can only fire after onCreate returns.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
        int color = mPrefs.getInt(CURRENT_COLOR_PREFS, Color.parseColor("#ff9a10"));
        mPaletteFragment.setCurrentColor(color);
        onColorChanged(color);

        // The default width is a third of the bar's maximum; with a max of 60 that gives 20, and a
        // brush width of (20+2)*1.2 = 26.4, stored as 26. setProgress does not notify when the
        // value is unchanged, so onWidthChanged is also called directly.
        int width = mPrefs.getInt(CURRENT_WIDTH_PREFS, mSeekBorder.getMax() / 3);
        mSeekBorder.setProgress(width);
        onWidthChanged(width);

        // Opacity defaults to the bar's maximum, the highest alpha the bar can produce.
        int opacity = mPrefs.getInt(CURRENT_OPACITY_PREFS, mSeekOpacity.getMax());
        mSeekOpacity.setProgress(opacity);
        onOpacityChanged(opacity);

        // Only read here; nothing in this class writes CURRENT_BRUSH_OFFSET, and setBrushOffset
        // does not persist it.
        mDrawView.mBrushOffset = mPrefs.getInt(CURRENT_BRUSH_OFFSET, 0);

        // Both panels start closed, which also sets the toggle buttons to their closed colours.
        toggleBrushPanel(false);
        toggleStatesPanel(false);

        Analytics.screenView("fingerpaint");

        // The tools-hint counter grows on each launch until the hint is marked cancelled.
        if (!PrefUtils.isCancelled("fingerpaint.tools")) {
            PrefUtils.increment("fingerpaint.tools");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus events, palette requests and colour changes alike, are delivered only between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A new background starts with no initial bitmap and a visible background, and hides the
     * states toggle.
     */
    private void processNewBg() {
        mBackground = true;
        mDrawView.mBackground = true;
        mDrawView.setFullInitialBitmap(null);
        mControls.mHideBg = false;
        mToggleStatesSettings.setVisibility(View.GONE);
    }

    private void processEditBg() throws Exception {
        mBackground = true;
        mDrawView.mBackground = true;
        mToggleStatesSettings.setVisibility(View.GONE);
        // An empty edit path behaves like a new background but also installs a fresh, empty
        // command history.
        if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH))) {
            mControls.mHideBg = false;
            mDrawView.setHistory(new CommandsQueue());
            mDrawView.setFullInitialBitmap(null);
        } else {
            File bgToEdit = new File(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
            // The raster image (bg.jpg, else bg.png) is checked first, so an archive holding it and
            // bg.svg loads as a raster image; one holding neither loads nothing.
            String raster = ZipUtils.hasFile(bgToEdit.getAbsolutePath(), "bg.jpg") ? "bg.jpg" : "bg.png";
            // A raster background sets mHideBg to true, while a vector one keeps the background
            // visible.
            if (ZipUtils.hasFile(bgToEdit.getAbsolutePath(), raster)) {
                Bitmap bgImg = ZipUtils.getBitmap(bgToEdit, raster);
                mDrawView.setFullInitialBitmap(bgImg);
                mControls.mHideBg = true;
            } else if (ZipUtils.hasFile(bgToEdit.getAbsolutePath(), "bg.svg")) {
                ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(bgToEdit.getAbsolutePath(), "bg.svg");
                CommandsQueue commands = SVGHelper.readCommandsFromString(baos.toString("UTF-8"));
                // The background colour was saved as the first command, a closed full-screen
                // rectangle from (0,0) (getBgResult): it comes back as the colour, not a shape.
                ICommand first = commands.mList.peekFirst();
                if (first instanceof PathCommand && ((PathCommand) first).mBezierCurve.isClosed()
                        && ((PathCommand) first).mBezierCurve.getFirstPoint().equals(0, 0)) {
                    // OR-ing in 0xFF000000 forces full opacity; a stored fill of 0x00336699
                    // becomes 0xFF336699.
                    mDrawView.updateBgColor(((PathCommand) commands.mList.removeFirst()).mBezierCurve.mFillColor | 0xFF000000);
                }
                mDrawView.setHistory(commands);
                mControls.mHideBg = false;
            }
        }
    }

    private void processEditPicture(Bundle extras) throws Exception {
        // Everything except the onion image comes from the nested archive bundle: archive path,
        // manifest, edge length and picture id.
        Bundle b = extras.getBundle(EXTRA_PICTURE_ARCHIVE);
        String path = b.getString(EXTRA_PICTURE_ARCHIVE);
        String m = b.getString(EXTRA_PICTURE_ARCHIVE_MANIFEST);
        float edgeLength = b.getFloat(EXTRA_BONEPIC_LENGTH, BonePicture.DEFAULT_LEN);
        // Edge length is kept in view units; with a SCALE of 2, a length of 100 becomes 200.
        edgeLength *= FingerDrawView.SCALE;
        int edgeId = b.getInt(EXTRA_BONEPIC_ID, 0);
        mBonePicture = new BonePicture();
        CustomUnitIO.unpackBonePictureData(mBonePicture, m, path);
        mBonePicture.mId = edgeId;
        mDrawView.mEdgeLength = edgeLength;

        mControls.mHideBg = true;
        mBonePictureId = edgeId;
        // The working bitmap is cleared before the unpacked picture is shown. The states fragment
        // starts on the picture's first state.
        mDrawView.clearWorkingBitmap();
        mDrawView.setPicture(mBonePicture);
        mStatesFragment.setPicture(mBonePicture);
        mStatesFragment.selectState(mBonePicture.firstState());

        // The onion bundle is optional. If its file doesn't decode, no underlay is set. Otherwise
        // the image is scaled by SCALE and placed 300*SCALE left of and above the edge-line start.
        Bundle onion = extras.getBundle(EXTRA_ONION_PATH);
        if (onion != null) {
            String op = onion.getString(EXTRA_BM_PATH);
            Bitmap history = BitmapFactory.decodeFile(op);
            if (history != null) {
                Bitmap hs = Bitmap.createScaledBitmap(history,
                        (int) (history.getWidth() * FingerDrawView.SCALE),
                        (int) (history.getHeight() * FingerDrawView.SCALE), true);
                PointF start = mDrawView.calcEdgeLineStart();
                mDrawView.setFullInitialBitmap(
                        hs,
                        start.x - 300 * FingerDrawView.SCALE,
                        start.y - 300 * FingerDrawView.SCALE);
            }
        }
    }

    private void processNewPicture() {
        // A missing archive bundle throws here, and onCreate then finishes. One frame is added so
        // a new picture has a state to draw on.
        Bundle b = getIntent().getBundleExtra(EXTRA_PICTURE_ARCHIVE);
        mBonePicture = new BonePicture();
        mBonePicture.mId = b.getInt(EXTRA_BONEPIC_ID);
        mBonePictureId = mBonePicture.mId;
        mBonePicture.addFrame();
        mDrawView.setPicture(mBonePicture);
        mStatesFragment.setPicture(mBonePicture);
        // getFloat returns 0 when the length extra is absent.
        mDrawView.mEdgeLength = b.getFloat(EXTRA_BONEPIC_LENGTH) * FingerDrawView.SCALE;
        mControls.mHideBg = true;
    }

    private void processVectorCut(Bundle args) {
        // An empty path adds nothing. The pads are negated into the bitmap's offset, so an xpad of
        // 12 places it at -12.
        String path = args.getString(EXTRA_BM_PATH);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap btm = BitmapFactory.decodeFile(path);
        float xpad = -args.getFloat(EXTRA_XPAD, 0);
        float ypad = -args.getFloat(EXTRA_YPAD, 0);
        mDrawView.addBitmapCommand(btm, xpad, ypad);
    }

    /**
     * Public tool handlers: each one only changes the draw view's state.
     */
    public void onClickEraseAll() {
        mDrawView.eraseAllCommand();
    }

    public void onClickBg() {
        PickerFragment.showPicker(getSupportFragmentManager(), ACTION_BG_COLOR, mDrawView.mBrushColor, true);
    }

    public void onClickFill() {
        // FILL, BRUSH, SQUARE, CIRCLE and LINE reset the paint to the brush colour; ERASE, CPICKER
        // and MOVE leave the paint as it is.
        mDrawView.mMode = DRAW_MODE.FILL;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickBrush() {
        mDrawView.mMode = DRAW_MODE.BRUSH;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickColorPicker() {
        mDrawView.mMode = DRAW_MODE.CPICKER;
        updateBrushPanel();
    }

    public void onClickErase() {
        mDrawView.mMode = DRAW_MODE.ERASE;
        updateBrushPanel();
    }

    public void onClickMove() {
        // Unlike the other tools, MOVE doesn't call updateBrushPanel, so the panel keeps the
        // previous mode's visibility.
        mDrawView.mMode = DRAW_MODE.MOVE;
    }

    public void onClickSquare() {
        mDrawView.mMode = DRAW_MODE.SQUARE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickCircle() {
        mDrawView.mMode = DRAW_MODE.CIRCLE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickLine() {
        mDrawView.mMode = DRAW_MODE.LINE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickApply() {
        doCreate();
    }

    public void onClickUndo() {
        mDrawView.undo();
    }

    public void onClickCut() {
        pickFromAlbums();
    }

    private void doCreate() {
        // A null result leaves the activity open with an "Error" toast. After a background
        // IOException, doCreateBg has already shown save_error, so two toasts appear.
        Intent result = null;
        if (mBackground) {
            result = doCreateBg();
        } else {
            result = SaveTools.saveBonePicture(this, mBonePicture, mDrawView.mEdgeLength, mBonePicture.mId);
        }

        if (result != null) {
            setResult(RESULT_OK, result);

            // Meta is added to the same Intent object after setResult.
            if (!TextUtils.isEmpty(mMeta)) {
                result.putExtra(EXTRA_META, mMeta);
            }
            finish();
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent doCreateBg() {

        try {
            String objName;
            File stickBg;
            SaveTools.Bg bgdata;
            // Editing overwrites the same archive under the caller's name. Whether bg.jpg or
            // bg.png is present decides the save form, matching processEditBg's load order.
            if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH))) {
                objName = getIntent().getStringExtra(EXTRA_EDIT_BG_NAME);
                stickBg = new File(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
                boolean hasBg = ZipUtils.hasFile(stickBg.getAbsolutePath(), "bg.jpg")
                        || ZipUtils.hasFile(stickBg.getAbsolutePath(), "bg.png");
                // An archive holding bg.jpg or bg.png is saved again as raster; one without them is
                // saved as vector.
                bgdata = mDrawView.getBgResult(hasBg, !hasBg);
            } else {
                // A new background is named after the current time in milliseconds; a name of
                // 123456 is saved as 123456.zip in sDefaultUtilDir. It gets the same getBgResult
                // arguments as an archive without a raster image.
                objName = "" + System.currentTimeMillis();
                bgdata = mDrawView.getBgResult(false, true);
                stickBg = new File(BitmapUtils.sDefaultUtilDir, objName + ".zip");
            }

            // Only IOException is caught here; any other exception from saving propagates out of
            // doCreate.
            SaveTools.saveStickmanBg(bgdata, stickBg);

            // The result carries the archive path, its name and a file Uri for the same file.
            Intent data = new Intent();
            data.putExtra("path", stickBg.getAbsolutePath());
            data.putExtra("name", objName);
            data.setData(Uri.fromFile(stickBg));
            return data;
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return null;
        }
    }

    public void setBrushOffset(int offset) {
        mDrawView.mBrushOffset = offset;
    }

    /**
     * Opacity progress is used directly as the paint alpha.
     */
    public void onOpacityChanged(int value) {
        mDrawView.mBrushOpacity = value;
        mDrawView.mPaint.setAlpha(mDrawView.mBrushOpacity);
        mDrawView.invalidate();
    }

    public void onWidthChanged(int value) {
        // Progress maps to width as (value+2)*1.2, truncated: 0 gives 2 and 10 gives 14, so the
        // brush never reaches zero width.
        mDrawView.mBrushWidth = (int)((value + 2) * 1.2D);
        mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);
        mDrawView.invalidate();
    }

    /**
     * Colour is persisted on every change, unlike width and opacity, which are saved only when a
     * drag ends. This needs mPrefs to be set already.
     */
    public void onColorChanged(int value) {
        mDrawView.mBrushColor = value;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        mDrawView.invalidate();
        mPrefs.edit().putInt(CURRENT_COLOR_PREFS, value).apply();
    }

    public void updateBrushPanel() {
        if (mDrawView.mMode == DRAW_MODE.ERASE) {
            mPaletteContainer.setVisibility(View.GONE);
            mSeekOpacity.setVisibility(View.GONE);
        } else {
            mPaletteContainer.setVisibility(View.VISIBLE);
            mSeekOpacity.setVisibility(View.VISIBLE);
        }
    }

    public void toggleBrushPanel(boolean enable) {
        // The toggle button turns dark grey while its panel is open and returns to its own colour
        // when closed.
        mToggleBrushSettings.setBackgroundColor(
                getResources().getColor(
                        enable ? R.color.dark_grey : R.color.bright_orange));
        mColorContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void toggleStatesPanel(boolean enable) {
        mToggleStatesSettings.setBackgroundColor(
                getResources().getColor(
                        enable ? R.color.dark_grey : R.color.bright_green));
        mStatesContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private String doSaveBg(String backgroundFolder, Bitmap bitmap) throws FileNotFoundException {
        // Writes a full PNG and a 256x256 thumbnail, then recycles both, so the caller's bitmap is
        // unusable afterwards. For a returned name "bg123", it writes bg123.png and
        // thumb_bg123.png.
        Bitmap thumb = makeThumb(bitmap);
        String bgname = "bg" + System.currentTimeMillis();
        File picFile = new File(backgroundFolder, bgname + ".png");
        File thumbFile = new File(backgroundFolder, "thumb_" + bgname + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picFile));
        bitmap.recycle();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(thumbFile));
        thumb.recycle();
        return bgname;
    }

    private static Bitmap makeThumb(Bitmap bitmap) {
        // Takes a centred 256x256 crop; a 1024x768 bitmap gives the origin (384,256). If either
        // side is under 256, createBitmap throws.
        return Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - 256) / 2,
                (bitmap.getHeight() - 256) / 2, 256, 256);
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer per press: the hint first, then any open panel, then the controls,
        // and only then the activity.
        if (mHint.getVisibility() == View.VISIBLE) {
            mHint.hide();
        } else if (mColorContainer.getVisibility() == View.VISIBLE || mStatesContainer.getVisibility() == View.VISIBLE) {
            toggleBrushPanel(false);
            toggleStatesPanel(false);
        } else if (mControls.isOpen()) {
            mControls.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }

    public static void broadcastColorSelected(int color) {
        // Neither receiver registered here listens for ACTION_COLOR_CHANGED; in this activity,
        // colour changes arrive as ColorEvent on the EventBus.
        Intent intent = new Intent(ACTION_COLOR_CHANGED);
        intent.putExtra(EXTRA_COLOR_CHANGED, color);
        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(intent);
    }

    public void triggerHint() {
        int[] loc = new int[2];
        View v = mControls.findViewById(R.id.tools_string);
        int hint = v.getHeight() / 2;
        v.getLocationOnScreen(loc);
        // Offsets the view's top-left by half its height on both axes; a view at (100,500) with a
        // height of 40 yields (120,520).
        loc[0] += hint;
        loc[1] += hint;
        mHint.show(loc);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Intent context = new Intent();
        // The view's tag must be an Integer state index, or the cast throws. The index travels in
        // the item's intent, and item id 1 means delete.
        context.putExtra("state", ((Integer) v.getTag()).intValue());
        menu.add(0, 1, 0, getString(R.string.delete)).setIntent(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getIntent().getIntExtra("state", 0);
        // After the frame is deleted, the fragment is refreshed and the broadcast makes
        // mStateReceiver re-set the picture. The method returns true for any item.
        if (item.getItemId() == 1) {
            mBonePicture.deleteFrame(index);
            mStatesFragment.update();
            Intent i = new Intent(ACTION_STATE_CHANGED);
            LocalBroadcastManager.getInstance(FingerPaint.this).sendBroadcast(i);
        }
        return true;
    }

    private void pickFromAlbums() {
        // Starts a chain: the picked image goes to launchVectorCut, whose REQUEST_VECTOR_CUT
        // result reaches processVectorCut.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        EnvUtils.startActivityForResultSafely(this, intent, REQUEST_PICK_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, as is a gallery result without a data Uri.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_VECTOR_CUT) {
            Bundle extra = data.getBundleExtra(EXTRA_EDGE_BUNDLE);
            processVectorCut(extra);
            mControls.init();
        } else if (requestCode == REQUEST_PICK_IMG) {
            Uri selectedImage = data.getData();

            if (selectedImage != null) {
                launchVectorCut(selectedImage);
            }
        }
    }

    private void launchVectorCut(Uri selectedImage) {
        // Passes the view's scaled edge length and the stored picture id to the crop screen.
        EnvUtils.startActivityForResultSafely(this,
                VectorCropActivity2.launchIntent(this, selectedImage, mDrawView.mEdgeLength, null, mBonePictureId, 1), REQUEST_VECTOR_CUT);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PaletteFragment.ShowColorPickerEvent event) {
        // onCreate already creates the picker, so it is recreated here only if the field is null.
        if (mPickerFragment == null) {
            mPickerFragment = new PickerFragment();
        }
        mPickerFragment.show(getSupportFragmentManager(), "color_picker");
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ColorEvent colorEvent) {
        // Routes palette and picker colours through onColorChanged, which also persists them.
        onColorChanged(colorEvent.color);
    }
}
