/*
 * ChannelsAdapter subclass that reports zero items, so a RecyclerView using it creates and binds
 * no rows. Its constructor keeps neither argument, and the nested ChannelsLoaded type has no
 * members.
 */
package com.renlario.stickman.remotedb;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.renlario.stickman.features.landing.ChannelsAdapter;

public class FirebaseChannelsAdapter extends ChannelsAdapter {

    public FirebaseChannelsAdapter(FragmentActivity activity, RecyclerView rv) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public static class ChannelsLoaded {

    }
}
