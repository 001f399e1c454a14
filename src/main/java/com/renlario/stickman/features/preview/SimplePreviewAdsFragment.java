/*
 * Extends the plain preview with an ad overlay: a banner fragment slot, a remove-ads button that
 * opens the purchase screen, and an optional interstitial. When the view is created it sets up
 * ads. If an interstitial is due, it hides the banner and starts loading one, then shows it when
 * playback finishes and releases it when the fragment is destroyed.
 */
package com.renlario.stickman.features.preview;

import ads.AdFragmentInterface;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.InterstitialCallback;
import com.renlario.stickman.SquareBanner;
import com.renlario.stickman.utils.AdsUtils;
import com.renlario.stickman.utils.IntentConnections;

public class SimplePreviewAdsFragment extends SimplePreviewFragment {

    private AdsOverlay mAdsOverlay;

    /**
     * Set once an interstitial load has started; it gates both showing the interstitial and
     * releasing it in onDestroy.
     */
    private boolean mTryInterstitial = false;

    public static SimplePreviewAdsFragment getInstance(SimplePreviewPresenter presenter) {
        SimplePreviewAdsFragment af = new SimplePreviewAdsFragment();
        af.setPresenter(presenter);
        return af;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The superclass calls inflateOverlay, so mAdsOverlay exists before the banner is injected
        // below.
        super.onViewCreated(view, savedInstanceState);

        try {

            // Init ads
            InterstitialCallback.init(requireActivity());

            mAdsOverlay.injectBannerFragment(getChildFragmentManager());

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting up ads closes the whole preview rather than playing
            // without them.
            requireActivity().finish();
            return;
        }

        // doLoadInterstitial if should
        if (AdsUtils.shouldLoadInterstitial()) {
            mAdsOverlay.flipBannerContainer(false);
            InterstitialCallback.init(requireActivity());
            InterstitialCallback.doLoadInterstitial(requireActivity());
            mTryInterstitial = true;
        }
    }

    @Override
    protected ViewGroup inflateOverlay() {
        mAdsOverlay = new AdsOverlay(requireActivity());
        return mAdsOverlay;
    }

    @Override
    public void onPlaybackFinished() {
        super.onPlaybackFinished();
        if (mTryInterstitial) {
            // Both conditions are checked again at the end of every playback, so the interstitial
            // appears only once it has loaded and is still due.
            if (AdsUtils.shouldLoadInterstitial() && InterstitialCallback.isInterstitialLoaded()) {
                InterstitialCallback.showInterstitial(requireActivity());
                AdsUtils.onInterstitialShown(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTryInterstitial) {
            InterstitialCallback.onDestroy(requireActivity());
        }
    }

    private static class AdsOverlay extends FrameLayout {

        AdsOverlay(@NonNull Context context) {
            super(context);

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is attached directly to this FrameLayout, which the base fragment adds to
            // its overlay container.
            View root = li.inflate(R.layout.preview_ads_container, this, true);
            View remove_ad = root.findViewById(R.id.preview_remove_ad);
            remove_ad.setOnClickListener(v -> getContext().startActivity(IntentConnections.purchase(getContext())));
        }

        void flipBannerContainer(boolean visible) {
            View banner = findViewById(R.id.banner_container);
            banner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        boolean isVisible() {
            return getVisibility() == View.VISIBLE;
        }

        AdFragmentInterface injectBannerFragment(FragmentManager fm) {

            SquareBanner sb = new SquareBanner();
            sb.setRetainInstance(true);
            // commitAllowingStateLoss lets the banner be added even after the host state was
            // saved, and the banner instance is retained across configuration changes.
            fm.beginTransaction().add(R.id.ad_fragment_subst, sb).commitAllowingStateLoss();
            return (AdFragmentInterface) (Object) sb;
        }
    }
}
