/*
 * Shows the frame keys of a BonePicture as a sorted list, followed by one "+" row. Tapping a row
 * makes that state active. Tapping "+" first copies the active state's frame into a new state and
 * then makes the returned number active. A long press stores the state number as the list view's
 * tag and opens the activity's context menu for the list. Selecting a state writes mActiveState on
 * the shared picture and sends a local "pic_state_changed" broadcast. Until setPicture supplies a
 * picture, the adapter's update returns early, so the list stays empty and nothing reads the null
 * picture.
 */
package com.renlario.stickman.editor2.fingerpaint;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.lansatro.fingerpaint.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This fragment contains a list of picture states. By clicking on an item one of them can be chosen as active.
 * By long-clicking on an item a context menu appears with additional actions.
 */
public class StatesFragment extends Fragment {

    /**
     * Sentinel number stored in the adapter's list for the trailing "+" row; the click handler and
     * getView both test for it.
     */
    private static final int ADD_SUBST = -2;

    private BonePicture mPicture;

    private ListView mList;
    private StatesListAdapter mAdapter = new StatesListAdapter();

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.states_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Adapter items are Integer state numbers (or ADD_SUBST), so the cast unboxes the
                // key directly.
                int num = (int)mAdapter.getItem(i);

                if (num == ADD_SUBST){
                    // is it an "Add state" item (clicking adds a new state to the model & selects it as active)?
                    num = mPicture.copyFrameOfState(mPicture.mActiveState);
                }

                // Runs after a possible copy, so a newly added state becomes the active one at
                // once.
                selectState(num);

                // Rebuilds the rows so a new key appears and the highlight moves to the selected
                // row.
                mAdapter.update();
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                int num = (int)mAdapter.getItem(i);
                showMoreContextMenu(view, num);
                return true;
            }
        });
    }

    private void showMoreContextMenu(View view, int num){
        // The state number travels on the list view's tag, because the context menu itself is
        // given only the view.
        mList.setTag(Integer.valueOf(num));
        getActivity().registerForContextMenu(mList);
        getActivity().openContextMenu(mList);
    }

    /**
     * Does not refresh the list itself; the click handler calls the adapter's update afterwards.
     */
    public void selectState(int num){
        mPicture.mActiveState = num;

        // The broadcast carries no extras, so receivers must read the new state from the picture's
        // mActiveState.
        Intent intent = new Intent("pic_state_changed");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void setPicture(BonePicture pic){
        mPicture = pic;
        mAdapter.update();
    }

    public void update(){
        mAdapter.update();
    }

    private class StatesListAdapter extends BaseAdapter{
        /**
         * Holds the sorted frame keys, with ADD_SUBST always last after each update.
         */
        List<Integer> mStates = new LinkedList<>();

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int i) {
            return mStates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int num = (int)getItem(i);

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View v = inflater.inflate(R.layout.unit_select_state, null);

            TextView vNum = (TextView) v.findViewById(R.id.unit_select_state_num);

            // Colours are swapped for the active row: it gets a white background and dark grey
            // text, while every other row gets a dark grey background and white text.
            vNum.setTextColor(mPicture.mActiveState == num ? getResources().getColor(R.color.dark_grey) : Color.WHITE);
            v.setBackgroundColor(mPicture.mActiveState != num ? getResources().getColor(R.color.dark_grey) : Color.WHITE);

            if (num == ADD_SUBST) {
                vNum.setText("+");
            } else {
                vNum.setText("" + num);
            }

            return v;
        }

        void update(){
            if (mPicture == null) return;
            mStates.clear();
            // The list is rebuilt from the picture's frame keys on every call, replacing whatever
            // it held before.
            mStates.addAll(mPicture.mFrames.keySet());
            // Sorting happens before the sentinel is appended, so keys {5,1,3} become [1,3,5,-2]
            // and "+" stays at the bottom.
            Collections.sort(mStates);

            mStates.add(ADD_SUBST); // adds item for adding a new state

            notifyDataSetChanged();
        }
    }
}
