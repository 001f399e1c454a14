/*
 * Shows a GIF from a file path passed in the launching intent and lets the user share it. When the
 * share-only flag is set, it sends the share intent at once and closes without showing anything. A
 * missing or empty path, or a file the GIF decoder rejects, closes the activity immediately.
 * Sharing wraps the file in a content URI from the support FileProvider and sends it as image/gif.
 */
package com.renlario.stickman.features.share.gif;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.MediaController;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.editor2.BaseActivity;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

public class GifPlayerActivity2 extends BaseActivity
{
    public static final String EXTRA_PATH = "gif_path";
    public static final String EXTRA_SHARE_ONLY = "share_only";

    private boolean mShareOnly;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mShareOnly = getIntent().getBooleanExtra(EXTRA_SHARE_ONLY, false);
        String path = getIntent().getStringExtra(EXTRA_PATH);

        // TextUtils.isEmpty covers both null and the empty string, so a launch without the path
        // extra closes before any layout is set.
        if (TextUtils.isEmpty(path))
        {
            finish();
            return;
        }

        // Share-only mode never inflates the layout, and finish runs right after the share intent
        // is handed off.
        if (mShareOnly)
        {
            share(new File(path));
            finish();
            return;
        }

        setContentView(R.layout.gif_player2);

        final GifImageButton viewer = (GifImageButton)findViewById(R.id.gif_viewer2);

        try
        {
            // GifDrawable decodes from the path here; a missing or unreadable file throws, and the
            // activity closes instead of showing an empty viewer.
            viewer.setImageDrawable(new GifDrawable(path));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finish();
            return;
        }

        final MediaController controller = new MediaController(this);
        // The cast holds because the drawable was just set to a GifDrawable, which acts as the
        // media player the controller pauses and resumes.
        controller.setMediaPlayer((GifDrawable) viewer.getDrawable());
        controller.setAnchorView(viewer);

        viewer.setOnClickListener(v -> controller.show());

        findViewById(R.id.gif_share).setOnClickListener(v -> share(new File(path)));

    }

    private void share (File file)
    {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        final String authority = "com.evrivel.animation.hero.maker"+".fileprovider";
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider authority.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, authority, file));
        intent.setType("image/gif");
        EnvUtils.startActivitySafely(this, intent);
    }


}
