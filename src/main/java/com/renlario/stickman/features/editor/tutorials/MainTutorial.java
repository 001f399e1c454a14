/*
 * Runs a guided first-use tutorial over the main editor by hiding its panels and bringing them
 * back step by step. start() locks the drawer, hides the frames, controls and fragment containers,
 * turns off viewport handlers and scene movement, and registers on the default EventBus; finish()
 * must be called later to unregister. Each BoneMovedEvent raises a counter that shows a nudge at
 * three moves and reveals the frames container at six. onNextFrame reveals the controls, with only
 * the play button visible, once the user nears the last frames.
 */
package com.renlario.stickman.features.editor.tutorials;

import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.TipsList;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.Scene;
import com.lansatro.commons.utils.UIUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTutorial {

    private MainEditor mMainActivity;
    /**
     * Never reset, and onBoneMoved tests it for equality, so each threshold fires exactly once per
     * tutorial instance.
     */
    private int mTutorialBonesMoved = 0;

    public MainTutorial(MainEditor mainActivity) {
        mMainActivity = mainActivity;
    }

    private void onBoneMoved() {
        mTutorialBonesMoved++;
        if (mTutorialBonesMoved == 3) {
            UIUtils.niceToast(mMainActivity, mMainActivity.getString(R.string.move_me_more), Toast.LENGTH_SHORT);
        } else if (mTutorialBonesMoved == 6) {
            mMainActivity.mFramesContainer.setVisibility(View.VISIBLE);
            mMainActivity.triggerHint(TipsList.MAIN_NEXT_FRAME);
        }
    }

    public void start() {
        mMainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMainActivity.mFramesContainer.setVisibility(View.GONE);
        mMainActivity.mControls.setVisibility(View.GONE);
        mMainActivity.mFragmentCont.setVisibility(View.GONE);

        StickmanView stickmanView = mMainActivity.mStickmanView;
        stickmanView.mUseHandlers = false;
        stickmanView.mAllowSceneMovements = false;
        stickmanView.updateViewportProps();
        stickmanView.invalidate();
        UIUtils.niceToast(mMainActivity, mMainActivity.getString(R.string.move_me), Toast.LENGTH_LONG);
        EventBus.getDefault().register(this);
    }

    public void onNextFrame(Scene scene) {
        // Example: with 10 frames this holds once the current index reaches 7.
        if (scene.getCurrentIndex() >= (scene.getFramesNumber() - 3) && TipsList.shouldShow(TipsList.MAIN_PLAY)) {
            TipsList.onShown(TipsList.MAIN_PLAY);
            // The Handler binds to the calling thread's looper, so this must run on a looper
            // thread such as the UI thread; the hint and the control changes happen one second
            // later.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                mMainActivity.triggerHint(TipsList.MAIN_PLAY);
                mMainActivity.mControls.setVisibility(View.VISIBLE);
                for (int i = 0; i < mMainActivity.mControls.getChildCount(); i++) {
                    View view = mMainActivity.mControls.getChildAt(i);
                    if (view.getId() != R.id.main_btn_play) {
                        // hide everything but the play button
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }

    public void finish() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread whatever thread posts it, so the counter and the views are
     * touched only from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BoneMovedEvent event) {
        onBoneMoved();
    }

    public static class BoneMovedEvent {

    }

}
