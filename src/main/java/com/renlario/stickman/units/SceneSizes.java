/*
 * Builds a fixed catalogue of preset scene sizes when the class loads, and offers lookups by
 * orientation, by id and by dimensions. The static block reads string resources and screen
 * properties, so StickmanApp.sInstance must be set before first use. List order matters: positions
 * 0 to 3 are portrait, 4 to 7 landscape, then the padded full-screen and HD entries.
 */
package com.renlario.stickman.units;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

public class SceneSizes {
    public static final int LARGE_P = 1;
    public static final int MEDIUM_P = 2;
    public static final int SMALL_P = 3;
    public static final int FULL_SCREEN_P = 4;
    public static final int LARGE_L = 5;
    public static final int MEDIUM_L = 6;
    public static final int SMALL_L = 7;
    public static final int FULL_SCREEN_L = 8;
    public static final int FULL_SCREEN_L_PADDED = 9;
    public static final int HD_READY = 10;


    public static List<SceneSize> sSizes = new LinkedList<>();
    static {
        Context app = StickmanApp.sInstance;
        SceneSize s = new SceneSize(LARGE_P, 480, 640, app.getString(R.string.size_large_p));
        sSizes.add(s);
        s = new SceneSize(MEDIUM_P, 320, 480, app.getString(R.string.size_med_p));
        sSizes.add(s);
        s = new SceneSize(SMALL_P, 240, 320, app.getString(R.string.size_small_p));
        sSizes.add(s);
        // Full-screen sizes are the screen's short and long sides divided by the ScrProps
        // multiplier, swapped for landscape.
        s = new SceneSize(FULL_SCREEN_P, (int)(ScrProps.minDim() * 1f / ScrProps.getMultiplier()),
                (int)(ScrProps.maxDim() * 1f / ScrProps.getMultiplier()), app.getString(R.string.size_full_scr));
        sSizes.add(s);
        s = new SceneSize(LARGE_L, 640, 480, app.getString(R.string.size_large_l));
        sSizes.add(s);
        s = new SceneSize(MEDIUM_L, 480, 320, app.getString(R.string.size_med_l));
        sSizes.add(s);
        s = new SceneSize(SMALL_L, 320, 240, app.getString(R.string.size_small_l));
        sSizes.add(s);
        s = new SceneSize(FULL_SCREEN_L, (int)(ScrProps.maxDim() * 1f / ScrProps.getMultiplier()),
                (int)(ScrProps.minDim() * 1f / ScrProps.getMultiplier()), app.getString(R.string.size_full_scr));
        sSizes.add(s);
        // s still holds FULL_SCREEN_L here, so the padded size copies its width and height.
        s = new SceneSize(FULL_SCREEN_L_PADDED, s.w, s.h, app.getString(R.string.size_default));
        sSizes.add(s);
        s = new SceneSize(HD_READY, 1280, 720, app.getString(R.string.size_hd));
        sSizes.add(s);
    }

    /**
     * Returns scene sizes appropriate for screen orientation
     * @return List<SceneSize>
     */
    public static List<SceneSize> getSizes() {
        // Landscape returns positions 4 to 7 and portrait 0 to 3, so the padded and HD entries are
        // never offered here.
        int from = ScrProps.isLandscape() ? 4 : 0;
        int to = ScrProps.isLandscape() ? 8 : 4;
        return sSizes.subList(from, to);
    }

    public static SceneSize getDefault() {
        // Only a portrait phone gets the portrait full-screen size; tablets get the landscape one
        // in either orientation.
        boolean portraitScreen = !ScrProps.isLandscape() && !EnvUtils.isTablet();
        int index = portraitScreen ? FULL_SCREEN_P : FULL_SCREEN_L;
        return findById(index);

    }

    public static SceneSize getFullScreen() {
        int index = ScrProps.isLandscape() ? FULL_SCREEN_L : FULL_SCREEN_P;
        return findById(index);
    }

    public static SceneSize findSize(int w, int h) {
        int id = -1;
        for(int i = 0; i < sSizes.size(); ++i) {
            // First match wins, so landscape full-screen dimensions resolve to FULL_SCREEN_L, not
            // the padded entry; unmatched dimensions, e.g. 100×100, give a new size with id 0 that
            // is not in the list.
            if(sSizes.get(i).w == w && sSizes.get(i).h == h) {
                id = i;
                break;
            }
        }

        if(id == -1) {
            return new SceneSize(0, w, h, "Another");
        } else {
            return sSizes.get(id);
        }
    }

    @NonNull
    public static SceneSize findById(int id) {
        for (SceneSize size : sSizes) {
            if(size.id == id) {
                return size;
            }
        }
        // Unknown ids, including the 0 that findSize can return, throw IllegalArgumentException.
        throw new IllegalArgumentException();
    }
}
