/*
 * Shows a WhatsNewFragment on its own screen: onCreate builds a full-screen FrameLayout, gives it
 * the gift_id id, makes it the content view and adds the fragment into it.
 */
package com.renlario.stickman;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.widgets.WhatsNewFragment;

public class TestActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhatsNewFragment giftDialog = new WhatsNewFragment();
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The id must be on the layout before the transaction runs, since the fragment manager
        // finds its container by this id.
        layout.setId(R.id.gift_id);
        setContentView(layout);

        getSupportFragmentManager().beginTransaction().add(R.id.gift_id, giftDialog).commit();
    }
}
