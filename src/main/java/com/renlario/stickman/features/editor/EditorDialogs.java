/*
 * Builds the editor's pop-up choosers: three range pickers on a VisualRangeOpsFragment and a scene
 * properties dialog. Each range method calls setup, then sets a callback, then an initial range
 * derived from the Scene, and returns the fragment without showing it. The properties dialog fills
 * two spinners from a fixed size-id table and from the settings' interframe table, preselects the
 * scene's current values, and on OK hands the chosen size and interframe count to
 * OnPropertiesChangedCallback.
 */
package com.renlario.stickman.features.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.FBFAnimation;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneSize;
import com.renlario.stickman.units.SceneSizes;
import com.renlario.stickman.widgets.rangeops.IRangeCallback;
import com.renlario.stickman.widgets.rangeops.VisualRangeOpsFragment;
import com.lansatro.commons.utils.EnvUtils;

import java.util.Locale;

import javax.annotation.Nonnull;

public class EditorDialogs{

    /**
     * Receives the SceneSize looked up by the chosen id and the interframe count read from the
     * settings table, never the raw spinner positions.
     */
    interface OnPropertiesChangedCallback{
        void onChanged(SceneSize size, int interframesNum);
    }

    static VisualRangeOpsFragment partialPlay(Scene s, FragmentActivity ctx, @Nonnull IRangeCallback callback) {
        final VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();

        fragment.setup(s, ctx.getString(R.string.range_part), "play");
        // Wraps the caller's callback so the fragment dismisses itself right after the range is
        // reported.
        fragment.setCallback((start, end) ->{
            callback.onRangeSelected(start, end);
            fragment.dismiss();
        });

        // Starts with the whole scene selected, from 0 to the frame count, which is also passed as
        // the third argument.
        fragment.setInitialRange(0, s.getFramesNumber(), s.getFramesNumber());
        return fragment;
    }

    public static VisualRangeOpsFragment frameAnimationRange(final Scene s, final Context context, final FBFAnimation animation) {
        final VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();
        // A value of -1 on either end means unset and falls back to the scene's bounds; with 120
        // frames, start -1 and end 40 give an initial range of 0 to 40.
        int[] initialRange = { animation.startFrame == -1 ? 0 : animation.startFrame,
                animation.endFrame == -1   ? s.getFramesNumber() - 1 : animation.endFrame };

        fragment.setup(s, context.getString(R.string.range_unit_frames), "fbf");
        // Writes the chosen range back into the animation itself, so the change takes effect
        // before any listener hears of it.
        fragment.setCallback((int start, int end) -> {
            animation.startFrame = start;
            animation.endFrame = end;

            // Announces the change through a local broadcast whose extra holds the animation's
            // toString text, then closes the picker.
            Intent intent = new Intent("unit_animation_range");
            intent.putExtra("animation", animation.toString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            fragment.dismiss();
        });

        fragment.setInitialRange(initialRange[0], initialRange[1], s.getFramesNumber());
        return fragment;
    }

    public static VisualRangeOpsFragment tweenUnit(Scene s, IRangeCallback callback, String title) {
        int[] init = new int[2];
        final VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();

        fragment.setup(s, title, "tween");
        // Unlike the other two pickers, the callback is set as given, with no wrapper that
        // dismisses the fragment.
        fragment.setCallback(callback);

        // With no selection, the range starts at the current frame and spans ten more, so current
        // index 5 gives 5 to 15; otherwise the scene's selected range is reused.
        if(s.selectedRange().isEmpty()){
            init[0] = s.getCurrentIndex();
            init[1] = init[0] + 10;
        }else{
            init = new int[]{
                    s.selectedRange().start,
                    s.selectedRange().end
            };
        }

        fragment.setInitialRange(init[0], init[1], s.getFramesNumber());
        return fragment;
    }

    //**********   SCENE PROPERTIES DIALOG   ******************
    static void showScenePropsDialog(final Scene scene, final FragmentActivity ctx, final OnPropertiesChangedCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The dialog only gets a title on tablets.
        if (EnvUtils.isTablet()) builder.setTitle(ctx.getString(R.string.edit_scene));

        // Inflated with no parent because the AlertDialog adds the view itself through setView.
        View v = LayoutInflater.from(ctx).inflate(R.layout.scene_props_dialog, null);

        // Scene size ids in the order they are offered
        final int[] mSizes = new int[] {SceneSizes.FULL_SCREEN_L_PADDED, SceneSizes.SMALL_L, SceneSizes.MEDIUM_L, SceneSizes.LARGE_L, SceneSizes.FULL_SCREEN_L, SceneSizes.HD_READY};

        final Spinner spin_size = (Spinner) v.findViewById(R.id.scene_props_size);

        // The adapter's own list stays empty; getItem and getCount read mSizes directly, so each
        // item is a size id and getSelectedItem later returns that id.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(ctx, android.R.layout.simple_spinner_item ) {
            @Override
            public Integer getItem(int position) {
                return mSizes[position];
            }
            @Override
            public int getCount() {
                return mSizes.length;
            }

            @Override
            public android.view.View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows show the size's name with its width and height, for example "name
                // (1280 x 720)", formatted in the default locale.
                SceneSize sz = SceneSizes.findById(getItem(position));
                View v = super.getDropDownView(position, convertView, parent);

                String desc = String.format(Locale.getDefault(), "%s (%d x %d)", sz.mName, sz.w, sz.h);
                ((TextView) v.findViewById(android.R.id.text1)).setText(desc);

                return v;
            }
            @Override
            @NonNull
            public android.view.View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }
            private View initView(int position, View convertView) {
                // Reuses the recycled row when the spinner gives one; otherwise it inflates a
                // two-line layout with a fixed label on top and the size name below.
                if(convertView == null)
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);

                SceneSize sz = SceneSizes.findById(getItem(position));
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(ctx.getResources().getString(R.string.scene_size));
                ((TextView)convertView.findViewById(android.R.id.text2)).setText(sz.mName);

                return convertView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_size.setAdapter(adapter);

        // Set selected scene size
        spin_size.setSelection(0, false);
        // Position 0 is the fallback when the scene's size id is not in mSizes; if an id appeared
        // twice, the last match would win.
        for (int i = 0; i < mSizes.length; i++) {
            if (mSizes[i] == scene.mSize.id)
                spin_size.setSelection(i);
        }

        final Spinner spin_speed = (Spinner) v.findViewById(R.id.scene_props_speed);

        // Items in this adapter are indices into the settings tables; the rows show mSpeedNames at
        // that index, and INTERFRAMES_NUMBER supplies the value.
        ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(ctx, android.R.layout.simple_spinner_item) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                int per = StickmanApp.getSettings().INTERFRAMES_NUMBER[position];
                String speed = StickmanApp.getSettings().mSpeedNames[position];

                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1)).setText(speed);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }

            private View initView(int position, View convertView) {
                if(convertView == null)
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);

                String speed = StickmanApp.getSettings().mSpeedNames[position];
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(ctx.getResources().getString(R.string.scene_sp));
                ((TextView)convertView.findViewById(android.R.id.text2)).setText(speed);

                return convertView;
            }
        };
        // Adds indices 0 through length minus one, one per entry of the interframe table.
        for(int i=0; i<StickmanApp.getSettings().INTERFRAMES_NUMBER.length; i++){
            adapter2.add(i);
        }
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_speed.setAdapter(adapter2);

        // Set selected number of interframes
        for (int i = 0; i< StickmanApp.getSettings().INTERFRAMES_NUMBER.length; i++) {
            // Selects the position whose interframe count equals the scene's; with no match, the
            // spinner keeps its default selection.
            if (StickmanApp.getSettings().INTERFRAMES_NUMBER[i] == scene.mInterframesNum)
                spin_speed.setSelection(i);
        }

        builder.setView(v);

        // Both spinner selections are read when OK is pressed, not when the dialog is built; the
        // speed item is an index that is mapped back through INTERFRAMES_NUMBER.
        builder.setPositiveButton(ctx.getString(android.R.string.ok),
                (di, which) -> callback.onChanged(SceneSizes.findById((int) spin_size.getSelectedItem()),
                        StickmanApp.getSettings().INTERFRAMES_NUMBER[(int) spin_speed.getSelectedItem()]));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
