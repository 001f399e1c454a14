/*
 * Hosts a two-step crop flow in one container: the crop fragment first, then the setup fragment,
 * both given the same "edge_bundle" arguments built by launchIntent. The apply button either asks
 * the crop fragment for a CropResult and switches to setup, or, in SETUP, takes the setup
 * fragment's data as the activity result and finishes. A palette fragment supplies colors, and a
 * picker dialog opens on ShowColorPickerEvent while the activity is started.
 */
package com.renlario.stickman.editor2.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.holocolorpicker.PaletteFragment;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.lansatro.fingerpaint.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VectorCropActivity2 extends BaseActivity {

  private enum State {
    CROP, SETUP
  }


  private VectorCropFragment mCropFragment;
  private CropSetupFragment mSetupFragment;
  /**
   * Every launch starts in CROP; the apply button reads this to choose its action.
   */
  private State mState = State.CROP;
  private PickerFragment mPickerFragment;
  private PaletteFragment mPaletteFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vector_crop2);
    final VectorCropActivity2 activity = this;
    findViewById(R.id.vector_apply).setOnClickListener(
            (View v) -> {
              if (activity.mState == State.CROP) {
                // The crop callback hands back the result, cast to CropResult, and moves the flow
                // to setup.
                activity.mCropFragment.onCrop(res -> {
                  activity.setupCrop((CropResult) res);
                  return true;
                });
              } else {
                activity.returnResult();
              }
            }
    );

    Bundle args = getIntent().getBundleExtra("edge_bundle");
    mCropFragment = new VectorCropFragment();
    mCropFragment.setArguments(args);
    mSetupFragment = new CropSetupFragment();
    mSetupFragment.setArguments(args);
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.crop_fragment_container, mCropFragment)
            .commitAllowingStateLoss();


    //Colors
    if (getSupportFragmentManager().findFragmentById(R.id.color_frag) instanceof PaletteFragment) {
      mPaletteFragment = (PaletteFragment) getSupportFragmentManager().findFragmentById(R.id.color_frag);
    } else {
      mPaletteFragment = new PaletteFragment();
      mPaletteFragment.setCurrentColor(Color.RED);
      getSupportFragmentManager().beginTransaction()
              .add(R.id.color_frag, mPaletteFragment)
              .commitAllowingStateLoss();
    }
  }

  private void setupCrop(CropResult result) {
    mState = State.SETUP;
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.crop_fragment_container, mSetupFragment)
            .commitAllowingStateLoss();
    findViewById(R.id.crop_fragment_color_panel).setVisibility(View.VISIBLE);
    // The replace commit runs later, so the setup fragment has its CropResult before its view is
    // created.
    mSetupFragment.setup(result);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Resets the crop fragment's vector command on each start, before bus events are enabled.
    mCropFragment.resetVectorCommand();
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  private void returnResult() {
    try {
      Intent result = mSetupFragment.returnData();
      setResult(Activity.RESULT_OK, result);
    } catch (IOException e) {
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
      e.printStackTrace();
    }
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(PaletteFragment.ShowColorPickerEvent event) {
    // One picker instance is created lazily and reused for later requests.
    if (mPickerFragment == null) {
      mPickerFragment = new PickerFragment();
    }
    mPickerFragment.show(getSupportFragmentManager(), "color_picker");
  }



  /**
   * Builds an explicit intent by class name in the caller's package; the edge keys match those
   * CropSetupFragment reads.
   */
  public static Intent launchIntent(Context context, @NonNull Uri fileUri, float edgeLengthInPixels, String tempDir, int edgeId, float edgeReturnScale) {
    Intent it = new Intent();
    it.setClassName(
            context.getPackageName(),
            VectorCropActivity2.class.getName());
    Bundle b = new Bundle();
    String uri = fileUri.toString();
    b.putString("pic_uri", uri);
    b.putFloat("edge_length", edgeLengthInPixels);
    b.putInt("edge_id", edgeId);
    b.putFloat("return_scale", edgeReturnScale);
    // Omitted when empty, so the setup step leaves its folder null.
    if (!TextUtils.isEmpty(tempDir)) {
      b.putString("temp_dir", tempDir);
    }
    it.putExtra("edge_bundle", b);
    return it;
  }
}
