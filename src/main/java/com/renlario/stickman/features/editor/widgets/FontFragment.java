/*
 * Shows a scrolling list of the font names returned by Fonts.getAvailableFonts and reports the
 * user's choice through a local broadcast. The RecyclerView is built in code and wired to a
 * vertical layout manager and the adapter in onViewCreated. A row click sends ACTION_FONT_SELECTED
 * with the name in EXTRA_FONT and then dismisses the dialog, so receivers registered for that
 * action get the font.
 */
package com.renlario.stickman.features.editor.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;

import java.util.LinkedList;
import java.util.List;

public class FontFragment extends DialogFragment {
    public static final String ACTION_FONT_SELECTED = "action_font_selected";
    public static final String EXTRA_FONT = "font";

    /**
     * Created with the fragment, so the font list is read once, when the fragment is constructed.
     */
    private final FontsAdapter mAdapter = new FontsAdapter();
    private LinearLayoutManager mLM;
    private RecyclerView mList;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new RecyclerView(getActivity());
        return mList;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mLM = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(mLM);
        mList.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Tablets get a titled dialog; elsewhere the title bar is removed, which Android requires
        // before the dialog's content is set.
        if (EnvUtils.isTablet()) {
            dlg.setTitle(getString(R.string.choose_font));
        } else {
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dlg;
    }

    private class FontsAdapter extends RecyclerView.Adapter<FontsAdapter.ViewHolder> {

        /**
         * A separate list filled once, so later changes to the source collection do not show here.
         */
        private List<String> mFonts = new LinkedList<>();

        private FontsAdapter() {
            mFonts.addAll(Fonts.getAvailableFonts());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so explicit match-parent width is set next to make rows
            // span the list.
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.font_chooser_elem, null);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(p);
            ViewHolder viewHolder = new ViewHolder(textView);
            viewHolder.mLabel = textView;
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Captured per bind; a recycled holder gets a new listener on rebind, so a click
            // always sends the font now shown.
            final String font = mFonts.get(position);
            holder.mLabel.setText(font);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ACTION_FONT_SELECTED);
                    intent.putExtra(EXTRA_FONT, font);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFonts.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * The same view as itemView, kept already cast to TextView.
             */
            TextView mLabel;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
