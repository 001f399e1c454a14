/*
 * Runs the first-launch intro as a ViewPager of seven fragment pages, each pairing an animated
 * MovingView with a large and a small text. The pager's scroll callbacks go through
 * TutorialAdapter, which moves each visible page's picture and fades its texts by the same
 * position. The "fluid" page also plays a demo scene that onCreate copies from the assets before
 * the pager is built. Skip, back and the final page's button all leave through
 * launchLandingActivity, each logging its own analytics event.
 */
package com.renlario.stickman.features.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.features.landing.LandingActivity;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.widgets.preview.PreviewWidget;
import com.renlario.stickman.widgets.preview.PreviewWidgetContract;
import com.viewpagerindicator.CirclePageIndicator;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TutorialActivity extends BaseActivity {

    private static final String TAG = "TutorialActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        Log.d(TAG, "Launch time: " + System.currentTimeMillis() / 1000);

        try {
            // Copied before any page is created so the "fluid" page can load the scene from
            // SAVED_DIR; a failed copy is only printed.
            IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "demos/~white.ats", StickmanApp.SAVED_DIR + "/~white.ats");
        } catch (IOException e) {
            e.printStackTrace();
        }

        final TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager());
        // These view ids come from the com.lansatro.fingerpaint R class, not from the app's own R
        // used for the layout.
        final ViewPager pager = (ViewPager) findViewById(com.lansatro.fingerpaint.R.id.pager2);
        final Button skip = (Button) findViewById(com.lansatro.fingerpaint.R.id.tut_skip);
        Fonts.setFont(skip, 1);
        skip.setOnClickListener(v -> {
            launchLandingActivity();
            // Logs the page the user skipped from, by its name in the adapter's page list.
            Analytics.event("intro_tutorial", "intro_tutorial_skipped", adapter.mPages[pager.getCurrentItem()]);
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                // Skip is hidden on the last page, whose small text acts as its own finish button.
                skip.setVisibility(i == adapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page and positionOffset its offset from 0 to 1. The left
                // page gets positionOffset and the right page gets 1 - positionOffset, so each page
                // is at 0 when centred. Example: position=2, positionOffset=0.25 gives page 2 a
                // value of 0.25 and page 3 a value of 0.75. The last page has no right neighbour.
                if (position != adapter.getCount() - 1) adapter.onPositionChanged(position + 1, (1 - positionOffset));
                adapter.onPositionChanged(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(adapter);
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(com.lansatro.fingerpaint.R.id.landing_tab_indicator);
        titleIndicator.setViewPager(pager);
        // Keeps up to three pages on each side of the current one alive, so neighbouring pages
        // keep their views and fields while they scroll in.
        pager.setOffscreenPageLimit(3);

        Analytics.event("intro_tutorial", "intro_tutorial_created", "");

    }

    /**
     * Opens the landing screen flagged as a first launch, then finishes so the tutorial is not
     * left on the back stack.
     */
    private void launchLandingActivity() {
        Intent i = new Intent(TutorialActivity.this, LandingActivity.class);
        i.putExtra("extra_first_launch", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The landing screen is started and this activity finished first; super then runs the
        // default back handling.
        launchLandingActivity();
        Analytics.event("intro_tutorial", "intro_tutorial_back_pressed", "");
        super.onBackPressed();
    }

    /**
     * Supplies one ImgFragment per page name and forwards scroll positions to them.
     */
    class TutorialAdapter extends FragmentPagerAdapter {
        /**
         * The order here is the pager order, and each name must be one handled by ImgFragment and
         * MovingView.getInstance.
         */
        String mPages[] = new String[] {"welcome", "fluid", "create_char", "faces", "audio", "share", "start"};
        /**
         * Fragments are cached by page name, so the getItem calls made from onPositionChanged
         * return the instance first created for the pager, not a new one.
         */
        private Map<String, ImgFragment> mCache = new HashMap<>();

        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public ImgFragment getItem(int index) {
            String url = mPages[index];
            if (mCache.containsKey(url)) {
                return mCache.get(url);
            }
            ImgFragment f = new ImgFragment(url);
            mCache.put(url, f);
            return f;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        /**
         * pos 0 means centred and 1 means fully off. The picture takes the position directly, and
         * both texts fade with alpha 1 - 1.5*pos. So at pos 0.5 the alpha is 0.25, and it reaches
         * 0 at pos 2/3.
         */
        void onPositionChanged(final int index, float pos) {
            ImgFragment img = getItem(index);
            // Expects onCreateView to have already set this fragment's picture and text fields.
            img.mMovingView.onPositionChanged(pos);
            img.mSmallText.setAlpha(1 - 1.5f * pos);
            img.mLargeText.setAlpha(1 - 1.5f * pos);
        }
    }


    /**
     * One pager page. The page name given at construction picks its layout, picture, texts and
     * colours in onCreateView, and TutorialAdapter.onPositionChanged then reads the view fields
     * set there.
     */
    @SuppressLint("ValidFragment")
    public static class ImgFragment extends Fragment {
        MovingView mMovingView;
        TextView mLargeText, mSmallText;
        String mPageName;

        public ImgFragment(String pageName) {
            mPageName = pageName;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            // "fluid" uses a separate layout that adds a looping scene preview next to the
            // picture.
            if (mPageName.equals("fluid")) {
                View v = inflater.inflate(R.layout.tutorial_page_demo, null);
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                FrameLayout container1 = (FrameLayout) v.findViewById(R.id.tut_pic_cont);
                container1.addView(mMovingView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        )
                );

                mLargeText = (TextView) v.findViewById(R.id.tut_msg_large);
                mSmallText = (TextView) v.findViewById(R.id.tut_msg_small);

                Fonts.setFont(mLargeText, 2);
                Fonts.setFont(mSmallText, 1);

                mLargeText.setText(getString(R.string.intro_fluid_1));
                mSmallText.setText(getString(R.string.intro_fluid_2));




                // The preview plays the scene copied into SAVED_DIR by the activity's onCreate.
                final PreviewWidget pw = new PreviewWidget(getActivity());
                FrameLayout container = (FrameLayout) v.findViewById(R.id.tut_demo_cont);
                container.addView(pw);

                Scene s;
                try {
                    s = SceneManager.getInstance().mSceneLoader.getSceneFromPath(
                            StickmanApp.SAVED_DIR + "/~white.ats");
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the scene can't be loaded, the whole tutorial activity is finished and an
                    // empty view is returned as this page.
                    Activity act = ((Activity)getContext());
                    act.finish();
                    return new View(getContext());
                }
                // Every frame's background matches the page colour set below, so the preview
                // blends into the page.
                for (Frame f : s.getFrames()) {
                    f.setBg("#206194");
                }
                pw.setScene(s);
                pw.setCycled(true);
                // The preview is shrunk to 0.8 of its default scale on tablets and 0.6 elsewhere.
                pw.mDefaultMultiplier = (float) (pw.mDefaultMultiplier * (EnvUtils.isTablet() ? .8 : .6));
                // Puts the scaled scene against the right screen edge with a scaled 15-unit margin
                // and centres it vertically. Example: screen height 1920, scene height 600 and a
                // final multiplier of 0.6 give a scaled height of 360 and y = 960 - 180 = 780.
                pw.resetViewport(
                        ScrProps.screenWidth - ((int) (s.mSize.w * pw.mDefaultMultiplier)) - ScrProps.scale(15),
                        ScrProps.screenHeight / 2 - ((int) (s.mSize.h * pw.mDefaultMultiplier / 2)));
                pw.mPresenter.playVideo(0);
                // Playback starts at frame 0, and this handler restarts it from 0 each time the
                // preview sends REPLAY_SIG, so the demo keeps looping.
                pw.setHandler(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == PreviewWidgetContract.Presenter.REPLAY_SIG) {
                            pw.mPresenter.playVideo(0);
                        }
                        return true;
                    }
                }));

                // The page background uses the same colour as the scene frames.
                v.setBackgroundColor(Color.parseColor("#206194"));
                return v;
            } else {
                // Every other page uses the horizontal layout; the branch for its name picks the
                // picture, texts and background.
                View v = inflater.inflate(R.layout.tutorial_page_horiz, null);

                mLargeText = (TextView) v.findViewById(R.id.tut_msg_large);
                mSmallText = (TextView) v.findViewById(R.id.tut_msg_small);

                mLargeText.setTypeface(Fonts.getTypeface(2));
                mSmallText.setTypeface(Fonts.getTypeface(1));

                FrameLayout container = (FrameLayout) v.findViewById(R.id.tut_pic_cont);
                // Each branch adds its MovingView to fill the picture container, so the picture is
                // drawn across the whole container.
                if (mPageName.equals("welcome")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    container.addView(mMovingView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    // The welcome headline is followed on a new line by the app name.
                    mLargeText.setText(getString(R.string.intro_welcome_1) + "\n" + getString(R.string.appname));
                    mSmallText.setText(getString(R.string.intro_welcome_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("create_char")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    container.addView(mMovingView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    mLargeText.setText(getString(R.string.intro_create_char_1));
                    mSmallText.setText(getString(R.string.intro_create_char_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("faces")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    container.addView(mMovingView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    mLargeText.setText(getString(R.string.intro_faces_1));
                    mSmallText.setText(getString(R.string.intro_faces_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("audio")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    container.addView(mMovingView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    mLargeText.setText(getString(R.string.intro_voice_1));
                    mSmallText.setText(getString(R.string.intro_voice_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("share")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    container.addView(mMovingView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    mLargeText.setText(getString(R.string.intro_share_1));
                    mSmallText.setText(getString(R.string.intro_share_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("start")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    container.addView(mMovingView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    mLargeText.setText(getString(R.string.intro_start_1));
                    mSmallText.setText(getString(R.string.intro_start_2));
                    // The start page turns its small text into a white, padded button with
                    // page-coloured text that ends the tutorial.
                    mSmallText.setTypeface(Fonts.getTypeface(3));
                    int clr = Color.parseColor("#1f97e1");
                    mSmallText.setBackgroundColor(Color.WHITE);
                    int pad = ScrProps.scale(10);
                    mSmallText.setPadding(pad, pad, pad, pad);
                    mSmallText.setTextColor(clr);
                    mSmallText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaves the same way as skip and back, but is logged as finished.
                            TutorialActivity act = (TutorialActivity)getActivity();
                            act.launchLandingActivity();
                            Analytics.event("intro_tutorial", "intro_tutorial_finished", "");
                        }
                    });

                    v.setBackgroundColor(clr);
                }
                return v;
            }
        }

        /**
         * Writes nothing and doesn't call the superclass, so this fragment adds nothing to the
         * saved bundle.
         */
        @Override
        public void onSaveInstanceState(Bundle outstate) {
        }

        void onPositionChanged(float pos) {
        }
    }

    /**
     * Writes nothing and doesn't call the superclass, so no view or fragment state of this
     * activity goes into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

}
