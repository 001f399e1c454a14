package com.renlario.stickman.features.landing;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Base of the adapters behind the video channels list in WatchFragment.
 */
public abstract class ChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts filling channels from the adapter's source; a source posts
     * FirebaseChannelsAdapter.ChannelsLoaded once it is done. The base has no source and leaves
     * the list as it is.
     */
    public void populateChannels(List<Channel> channels) {
    }

    /**
     * Called on the main thread with the filled list; refreshes the rows.
     */
    public void onChannelsLoaded(List<Channel> channels) {
        notifyDataSetChanged();
    }
}
