package com.renlario.stickman.features.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.artifacts.Scenes;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.help.TutorialActivity;
import com.renlario.stickman.features.landing.events.ShareSceneEvent;
import com.renlario.stickman.features.landing.events.SwitchPanelEvent;
import com.renlario.stickman.utils.MarkerFile;
import com.renlario.stickman.widgets.LicensingFragment;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher. The buttons post SwitchPanelEvent: MAKE opens the editor on a new scene, LOAD and
 * WATCH put SavedFragment or WatchFragment into panel_container. The panels appear only once the
 * licence check passes; until then LicensingFragment stays over the screen.
 */
public class LandingActivity extends BaseActivity {
    /**
     * Set by TutorialActivity when it hands over after the intro.
     */
    public static final String EXTRA_FIRST_LAUNCH = "extra_first_launch";
    private static final String INTRO_MARKER = "intro_shown";
    private static final String TAG = "LandingActivity";
    private static final String TAG_PANEL = "panel";
    private static final String TAG_SHARE = "share";
    private static final String TAG_LICENSING = "licensing";

    /**
     * The LOAD panel, or null while another panel is shown.
     */
    private SavedFragment mSavedFragment;

    private BroadcastReceiver mSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSavedFragment != null && mSavedFragment.isAdded()) mSavedFragment.reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intro runs once. It comes back here with EXTRA_FIRST_LAUNCH, which writes the marker
        // and so ends the loop.
        if (getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false)) {
            try {
                MarkerFile.writeMarker(INTRO_MARKER);
            } catch (IOException e) {
                Log.e(TAG, "onCreate: ", e);
            }
        } else if (!MarkerFile.hasMarker(INTRO_MARKER)) {
            startActivity(new Intent(this, TutorialActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_landing);
        findViewById(R.id.make).setOnClickListener(v -> EventBus.getDefault().post(new SwitchPanelEvent(SwitchPanelEvent.MAKE)));
        findViewById(R.id.load).setOnClickListener(v -> EventBus.getDefault().post(new SwitchPanelEvent(SwitchPanelEvent.LOAD)));
        findViewById(R.id.watch).setOnClickListener(v -> EventBus.getDefault().post(new SwitchPanelEvent(SwitchPanelEvent.WATCH)));
        // Offers the share dialog only when a scene of the user's own can be shared.
        findViewById(R.id.share).setOnClickListener(v -> {
            if (Scenes.hasShareable.get()) EventBus.getDefault().post(new ShareSceneEvent());
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mSavedReceiver, new IntentFilter(SavedFragment.ACTION_SAVED));

        // After a rebuild the fragment manager has restored the panel and any licensing dialog.
        FragmentManager fm = getSupportFragmentManager();
        Fragment panel = fm.findFragmentByTag(TAG_PANEL);
        if (panel instanceof SavedFragment) mSavedFragment = (SavedFragment) panel;
        LicensingFragment licensing = (LicensingFragment) fm.findFragmentByTag(TAG_LICENSING);
        if (licensing == null && savedInstanceState == null) {
            licensing = new LicensingFragment();
            if (licensing.quickCheck()) {
                showPanel(SwitchPanelEvent.LOAD);
                return;
            }
            // Cancel and Quit in its dialogs finish this activity.
            licensing.show(fm, TAG_LICENSING);
        }
        if (licensing != null) {
            licensing.mUnlockCallback = new LicensingFragment.OnLicenseChecked() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> showPanel(SwitchPanelEvent.LOAD));
                }

                @Override
                public void onFail(String message) {
                    // The fragment shows the unlicensed dialog itself.
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Scenes.checkForShareable();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSavedReceiver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SwitchPanelEvent event) {
        showPanel(event.what);
    }

    /**
     * Dialog mode: SavedFragment lists the shareable scenes and converts the one tapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShareSceneEvent event) {
        new SavedFragment().show(getSupportFragmentManager(), TAG_SHARE);
    }

    private void showPanel(String what) {
        if (SwitchPanelEvent.MAKE.equals(what)) {
            SceneManager.getInstance().mSceneLoader.loadEmptyScene();
            Intent intent = new Intent(this, MainEditor.class);
            // The editor tutorial follows the intro once; the extra is cleared so it runs only on
            // the first MAKE.
            intent.putExtra(MainEditor.EXTRA_FIRST_LAUNCH, getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false));
            getIntent().putExtra(EXTRA_FIRST_LAUNCH, false);
            startActivity(intent);
        } else if (SwitchPanelEvent.LOAD.equals(what)) {
            mSavedFragment = new SavedFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.panel_container, mSavedFragment, TAG_PANEL).commit();
        } else if (SwitchPanelEvent.WATCH.equals(what)) {
            mSavedFragment = null;
            getSupportFragmentManager().beginTransaction().replace(R.id.panel_container, new WatchFragment(), TAG_PANEL).commit();
        }
    }

    /**
     * A long press in SavedFragment opens the menu on this activity, with the adapter position in
     * the view's tag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (mSavedFragment != null && v.getTag() instanceof Integer) {
            mSavedFragment.onCreateContextMenu(menu, (Integer) v.getTag());
        }
    }
}
