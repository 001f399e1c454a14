/*
 * Static helpers for built-in rewards. One picks the first listed reward that has no manifest item
 * yet, one loads a reward's thumbnail from assets, and one shows a dialog about unlocked rewards.
 * RewardedEvent is an empty marker type.
 */
package com.renlario.stickman.internalads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.manifest.Manifest;

import java.io.InputStream;

public class Rewards {

    /**
     * Order matters, because embeddedReward returns the first entry here that has no matching
     * manifest item.
     */
    private static String[] mRewards = {
            "korolkorginii",
            "knight",
            "scientist"
    };

    @Nullable
    public static String embeddedReward() {
        for (String reward : mRewards) {
            // Items are looked up by the full name "@:" plus the reward, e.g. "@:knight"; null
            // means no such item is in the manifest.
            if (Manifest.getInstance().findItemByFullName("@:" + reward) == null) {
                return reward;
            }
        }

        // Reached once every listed reward has a manifest item.
        return null;
    }

    public static BitmapDrawable rewardThumb(String name) {
        Context context = StickmanApp.sInstance;
        // Opens assets/rewards/<name>.png; try-with-resources closes the stream on every path.
        try (InputStream ims = context.getAssets().open("rewards/" + name + ".png")){
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
            // Bounds match the bitmap's pixel size, so the drawable can be placed without further
            // sizing.
            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return d;
        } catch(Exception e) {
            // Any failure returns null, such as a missing asset or a null bitmap from decodeStream
            // making getWidth throw.
            return null;
        }
    }

    public static void showHelp(Activity activity) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.help_reward);
        new MaterialDialog.Builder(activity)
                .customView(imageView, true)
                .title(R.string.reward_unlocked)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();
    }

    public static class RewardedEvent {
        public RewardedEvent() {
        }
    }
}
