/*
 * Shows a one-time dialog to users who updated into one of the listed version codes, playing a
 * looping preview of an effects scene. Showing is gated in maybeShow by three checks: the current
 * version differs from the first installed one, it appears in the list, and the tag is not yet in
 * the stored set. Once those pass, the tag is recorded. The dialog loads the scene from the saved
 * directory, recolours its frames, scales it to a fixed width and plays it in a PreviewWidget. A
 * handler restarts playback from frame 0 whenever the presenter reports the end. A button opens
 * the HTML tutorial in Russian or English, depending on the device language.
 */
package com.renlario.stickman.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.help.HtmlTutorial;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.widgets.preview.PreviewWidget;
import com.renlario.stickman.widgets.preview.PreviewWidgetContract;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class WhatsNewFragment extends DialogFragment {
    private static String TAG = "WhatsNewFragment";
    /**
     * Compared against the app's current version code; the dialog is offered only when it matches
     * one of these.
     */
    private static int IN_VERSIONS[] = {60, 61};
    /**
     * Marker stored in the preferences string set once the dialog has been shown.
     */
    private static String WHATSNEW_TAG = "effects";
    private PreviewWidget mPw;
    private Button mWatchTutorial;

    public WhatsNewFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whatsnew, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The Context constructor attaches its own presenter, so mPw.mPresenter can be used right
        // away below.
        mPw = new PreviewWidget(getActivity());
        ((FrameLayout) view.findViewById(R.id.whatsnew_cont)).addView(mPw);

        Scene effectsScene;

        // If the scene cannot be loaded, the dialog closes without showing anything.
        try{
            effectsScene = SceneManager.getInstance().mSceneLoader.getSceneFromPath(StickmanApp.SAVED_DIR + "/~effects.ats");
        }catch(Exception e) {
            e.printStackTrace();
            dismiss();
            return;
        }

        // Every frame gets the same background before the scene is handed to the widget.
        for(Frame f : effectsScene.getFrames()) {
            f.setBg("#206194");
        }

        mPw.setScene(effectsScene);
        mPw.setCycled(true);
        boolean isTablet = EnvUtils.isTablet();
        int sceneWidth = ScrProps.scale(isTablet?400:320);
        // Zoom is the target width divided by the scene width; a scaled width of 320 against a
        // scene 640 wide gives 0.5.
        mPw.mDefaultMultiplier = sceneWidth/ (float) effectsScene.mSize.w;
        mPw.resetViewport(0, 0);

        mPw.mPresenter.playVideo(0);

        // Created on the UI thread, so messages the presenter sends from its timer thread are
        // handled on that thread. Because cycling is on, the end of the scene sends REPLAY_SIG,
        // and this restarts playback from frame 0. Returning true marks every message as handled,
        // including the ignored update signals.
        mPw.setHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what){
                    case PreviewWidgetContract.Presenter.REPLAY_SIG:
                        mPw.mPresenter.playVideo(0);
                        break;
                }

                return true;
            }
        }));

        view.findViewById(R.id.do_watch_tut_2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String lang = Locale.getDefault().getLanguage().toLowerCase();

                Intent i = new Intent(getContext(), HtmlTutorial.class);

                // Only the Russian language code picks the Russian tutorial; every other language
                // gets the English one.
                i.putExtra("tut_extra", "ru".equals(lang)? "multiframed_tutorial_ru": "multiframed_tutorial_en");
                getContext().startActivity(i);
            }
        });

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = super.onCreateDialog(savedInstanceState);

        // Tablets get a title. Other devices request no title, which has to happen here, before
        // the dialog's content is set.
        if(EnvUtils.isTablet()) {
            d.setTitle(R.string.update);
        }else{
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return d;
    }

    public static void maybeShow(FragmentActivity activity) {
        // Skips users whose first installed version is the current one, so only upgraded users see
        // the dialog.
        if(EnvUtils.getVersionCode() == PrefUtils.getFirstInstalledVersion()) {
            Log.d(TAG, "not showing on the freshly installed version");
            return;
        }

        boolean isThisVersion = false;

        for(int vc : IN_VERSIONS) {
            if(EnvUtils.getVersionCode() == vc) {
                isThisVersion = true;
                break;
            }
        }

        if(!isThisVersion) {
            Log.d(TAG, "not showing on this version");
            return;
        }

        // copy: the set returned by SharedPreferences must not be modified in place
        Set<String> tips = new HashSet<String>(PrefUtils.getPrefs().getStringSet("whatsnew.tips", new HashSet<String>()));

        if(tips.contains(WHATSNEW_TAG)) {
            Log.d(TAG, "has been shown already");
            return;
        }

        // The tag is recorded as soon as show is requested, so the dialog is not offered again
        // even if it is closed at once or the scene fails to load.
        WhatsNewFragment dlg = new WhatsNewFragment();
        dlg.show(activity.getSupportFragmentManager(), "whatsnew");

        tips.add(WHATSNEW_TAG);
        PrefUtils.getPrefs().edit().putStringSet("whatsnew.tips", tips).apply();
    }
}
