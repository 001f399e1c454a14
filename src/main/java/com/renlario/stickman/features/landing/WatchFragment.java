/*
 * Builds the watch page, with buttons that open external community and catalog links and a list of
 * channels. When FeatureFlags.USE_FIREBASE_CHANNELS is set, a FirebaseChannelsAdapter fills that
 * list; otherwise an EmptyAdapter leaves it blank. The fragment is retained, so mCachedChannels
 * survives re-creation, and an EventBus ChannelsLoaded event pushes the cache into the adapter.
 * Lifecycle resume and pause events start and stop the attention animation on the second community
 * button.
 */
package com.renlario.stickman.features.landing;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.FeatureFlags;
import com.renlario.stickman.TipsList;
import com.renlario.stickman.remotedb.FirebaseChannelsAdapter;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WatchFragment extends Fragment implements LifecycleObserver {
    /**
     * Link targets opened by the community and catalog buttons.
     */
    public final static String VK_GROUP_DAN = "https://vk.com/public108294966";
    public final static String VK_DINO_GROUP = "https://vk.com/club152454144";
    public final static String CATALOG = "https://lansatro.github.io/";
    public final static String VK_GROUP_ORIG = "https://vk.com/animatingtouch_official";

    private ChannelsAdapter mChannelsAdapter;
    private Button mVk2;
    /**
     * Keeps its contents across view re-creation because the instance is retained, which lets
     * onViewCreated skip a repeat population.
     */
    private List<Channel> mCachedChannels = new LinkedList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FirebaseChannelsAdapter.ChannelsLoaded cl) {
        mChannelsAdapter.onChannelsLoaded(mCachedChannels);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, EventBus registration is made once here and removed
        // once in onDestroy rather than on every view re-creation.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.watch_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button ytButton = view.findViewById(R.id.do_watch_youtube);
        // This button is hidden below, so its link is not reachable from the page.
        ytButton.setOnClickListener(clicked -> openLink("http://www.youtube.com"));
        ytButton.setText(Html.fromHtml(getString(R.string.watch_on_yt)));
        ytButton.setVisibility(View.GONE);

        Button vkButton = view.findViewById(R.id.do_watch_vk);
        vkButton.setOnClickListener(clicked -> openLink(VK_GROUP_ORIG));
        vkButton.setText(Html.fromHtml(getString(R.string.vk_community)));

        mVk2 = view.findViewById(R.id.do_watch_dan);
        mVk2.setOnClickListener(clicked -> openLink(VK_GROUP_DAN));
        mVk2.setText(Html.fromHtml(getString(R.string.vk_community_dan)));
        // This background must be an AnimationDrawable, because startAnimation and stopAnimation
        // cast it as one.
        mVk2.setBackgroundResource(R.drawable.attention_vk);

        Button moreFromLansatro = view.findViewById(R.id.do_watch_more);
        moreFromLansatro.setOnClickListener(clicked -> openLink(CATALOG));

        RecyclerView channelsList = new RecyclerView(getActivity());
        channelsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        FrameLayout cont = view.findViewById(R.id.channels_cont_items);
        cont.addView(channelsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (FeatureFlags.USE_FIREBASE_CHANNELS) {
            mChannelsAdapter = new FirebaseChannelsAdapter(getActivity(), channelsList);
            // An empty cache means nothing has loaded yet, so the adapter is asked to fill it;
            // otherwise the retained list is shown again without a new request.
            if (mCachedChannels.isEmpty()) {
                mChannelsAdapter.populateChannels(mCachedChannels);
            } else {
                mChannelsAdapter.onChannelsLoaded(mCachedChannels);
            }
        } else {
            mChannelsAdapter = new EmptyAdapter();
        }
        channelsList.setAdapter(mChannelsAdapter);

        // The whole watch section is hidden when BuildType.isAmazon() reports true.
        view.findViewById(R.id.watch_cont).setVisibility(BuildType.isAmazon() ? View.GONE : View.VISIBLE);

        // Registering here lets the ON_RESUME and ON_PAUSE methods below drive the button
        // animation.
        getLifecycle().addObserver(this);
    }

    private void openLink(String url) {
        // Goes through EnvUtils.startActivitySafely with an ACTION_VIEW intent for the URL.
        EnvUtils.startActivitySafely(getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startAnimation() {
        // The animation plays only for users who did not just install, and only while the
        // WATCH_VK_2 tip is due; the tip is marked shown at the same time.
        if (!PrefUtils.isInstalledForFirstTime() && TipsList.shouldShow(TipsList.WATCH_VK_2)) {
            TipsList.onShown(TipsList.WATCH_VK_2);
            ((AnimationDrawable) mVk2.getBackground()).start();
        }
    }

    /**
     * Stops the background animation on pause whether or not it was started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopAnimation() {
        ((AnimationDrawable) mVk2.getBackground()).stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stands in for the channel list when Firebase channels are off; with zero items, RecyclerView
     * never asks it for a holder.
     */
    public static class EmptyAdapter extends ChannelsAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
