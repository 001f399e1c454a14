/*
 * Switches a scene's frame navigation between two modes: a frame seek bar with previous and next
 * buttons, and a vertical range bar whose two pins select a span of frames. setupRangeBar and
 * setupFramesBar wire listeners to the shared Scene, initNavType picks the starting mode, and
 * update redraws whichever mode is active after the scene changes. Range bar pins count frames
 * from the opposite end, so every pin index passes through pinToFrame or frameToPin.
 * Double-tapping either bar switches to the other mode, and the chosen mode is saved in shared
 * preferences under mTag when a tag is set.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.units.FramesSelectionRange;
import com.renlario.stickman.units.Scene;

import verticalrangebar.Bar;
import verticalrangebar.VerticalRangeBar;

public class DualNavigation extends FrameLayout {
  public VerticalRangeBar mRangeBar;
  public SeekFramesBar mSeekBar;
  public int DEFAULT_PIN_COLOR = 0;
  private ImageButton mPrevFrame;
  public ImageButton mNextFrame;
  private LinearLayout mSeekBarCont;
  private NAV_TYPE mType;
  /**
   * Pin indices from the previous change event, starting at 0; comparing against them tells which
   * pin the user moved.
   */
  private int mLastTouchedLeftPin;
  private int mLastTouchedRightPin;

  public String mTag;

  public DualNavigation(Context context, AttributeSet attrs){
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.dual_navigator, this);
    mRangeBar = (VerticalRangeBar) findViewById(R.id.vert_range_bar);
    mSeekBarCont = (LinearLayout) findViewById(R.id.seekbar_margin);
    mSeekBar = (SeekFramesBar) findViewById(R.id.frame_seekbar);

    mNextFrame = (ImageButton) findViewById(R.id.btn_fwd);
    mPrevFrame = (ImageButton) findViewById(R.id.btn_back);
    DEFAULT_PIN_COLOR = getResources().getColor(R.color.bright_blue);
  }

  /**
   * Reverses the index, then passes it through scene.bound: with 20 frames pin 0 gives bound(19)
   * and pin 19 gives bound(0).
   */
  public static int pinToFrame(Scene scene, int pin){
    return scene.bound(scene.getFramesNumber() - pin - 1);
  }

  /**
   * Same formula as pinToFrame, so the two mappings undo each other for indices inside the scene.
   */
  private static int frameToPin(Scene scene, int frame){
    return scene.bound((scene.getFramesNumber() - frame - 1));
  }

  public void setupRangeBar(@NonNull final Scene scene, @NonNull final OnRangeSelected onRangeSelected, @NonNull final Bar.IBgStyle bgStyle){
    updateRange(scene);
    mRangeBar.setBgStyle(bgStyle);

    // Pin labels show 1-based frame numbers: with 20 frames the label for pin "0" is frame 19 plus
    // one, "20".
    mRangeBar.setFormatter(s -> Integer.toString(pinToFrame(scene, Integer.parseInt(s)) + 1));

    mRangeBar.setOnRangeBarChangeListener(new VerticalRangeBar.OnRangeBarChangeListener(){
      // Moves the scene's current frame to whichever pin changed, checking the right pin first; if
      // neither index changed, the current frame stays. Because pins are reversed, the right
      // (higher) pin is the lower frame, so with 20 frames and pins 2 and 10 the callback gets
      // from 9, to 17.
      @Override
      public void onRangeChangeListener(VerticalRangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue){
        if(mLastTouchedRightPin != rightPinIndex) {
          scene.setCurrentIndex(pinToFrame(scene, rightPinIndex));
        }
        else if(mLastTouchedLeftPin != leftPinIndex){
          scene.setCurrentIndex(pinToFrame(scene, leftPinIndex));
        }

        mLastTouchedLeftPin = leftPinIndex;
        mLastTouchedRightPin = rightPinIndex;

        onRangeSelected.onSelected(pinToFrame(scene, rightPinIndex), pinToFrame(scene, leftPinIndex));
      }

      @Override
      public void onTouchStarted(VerticalRangeBar rangeBar){
      }

      @Override
      public void onTouchEnded(VerticalRangeBar rangeBar){
      }
    });

    final DualNavigation navigation = this;
    // A double tap on the range bar drops back to frame mode, which also clears the selection.
    mRangeBar.mOnDoubleTapRunnable = () -> navigation.switchNavType(scene, NAV_TYPE.FRAMES);
  }

  /**
   * Points the range bar at the scene's selection, creating a default selection when none exists.
   * With three frames or fewer the bar is disabled, and its tick end and pins are left as they
   * were.
   */
  private void updateRange(final Scene scene){
    mRangeBar.setTickStart(0);
    if(!enoughFramesForRange(scene)){
      mRangeBar.setRangeBarEnabled(false);
      return;
    }
    else{
      mRangeBar.setRangeBarEnabled(true);
    }

    mRangeBar.setTickEnd(scene.getFramesNumber() - 1);
    scene.getCurrentIndex();
    FramesSelectionRange selectedFrames = scene.selectedRange();

    int rightPin, leftPin, startFrame, endFrame;
    // With no selection, a window of up to 13 frames is chosen: at the scene end it reaches back
    // from the last frame, otherwise forward from the current one. With 20 frames and current
    // index 10 this gives frames 10 to 19, since 12 ahead clamps at 19.
    if(selectedFrames.isEmpty()){
      if(scene.isEnd()){
        startFrame = scene.getFramesNumber() - 1;
        endFrame = Math.max(0, startFrame - 12);
      }
      else{
        endFrame = scene.getCurrentIndex();
        startFrame = Math.min(endFrame + 12, scene.getFramesNumber() - 1);
      }

      // Stores the default so later calls and switchNavType read the same span.
      scene.selectedRange().set(endFrame, startFrame);
    }
    else{
      endFrame = selectedFrames.start;
      startFrame = selectedFrames.end;
    }

    rightPin = frameToPin(scene, startFrame);
    leftPin = frameToPin(scene, endFrame);
    // Reversing frames to pins swaps their order, so min and max restore left-right order: frames
    // 10 to 19 of 20 become pins 9 and 0, set as (0, 9).
    mRangeBar.setRangePinsByIndices(Math.min(leftPin, rightPin), Math.max(leftPin, rightPin));
    mRangeBar.invalidate();
  }

  /**
   * Range mode needs at least four frames.
   */
  public static boolean enoughFramesForRange(Scene scene){
    return scene.getFramesNumber() > 3;
  }

  private SharedPreferences prefs(){
    return getContext().getSharedPreferences("dualNav", 0);
  }

  public void initNavType(Scene scene, @Nullable String tag){
    mTag = tag;
    // A saved value is an ordinal indexing NAV_TYPE.values(), so reordering the enum changes what
    // stored preferences mean; with no tag nothing is read and frame mode is used.
    int type = TextUtils.isEmpty(tag) ? 0 : prefs().getInt(mTag, 0);
    switchNavType(scene, TextUtils.isEmpty(tag) ? NAV_TYPE.FRAMES : NAV_TYPE.values()[type]);
  }

  public void switchNavType(final Scene scene, NAV_TYPE type){
    // Too few frames force frame mode, and that forced mode is what gets saved.
    if(!enoughFramesForRange(scene)){
      type = NAV_TYPE.FRAMES;
    }

    if(!TextUtils.isEmpty(mTag)){
      prefs().edit().putInt(mTag, type.ordinal()).apply();
    }
    if(type == NAV_TYPE.FRAMES){
      mRangeBar.setEnabled(false);
      mRangeBar.setVisibility(GONE);
      scene.selectedRange().clear();
      mSeekBarCont.setVisibility(VISIBLE);
      mSeekBar.refresh();
      mSeekBar.setEnabled(true);
    }
    else{
      mSeekBar.setEnabled(false);
      mSeekBarCont.setVisibility(GONE);
      // updateRange must run first so the pins hold the current or default span before they are
      // read back into the scene selection.
      updateRange(scene);
      int leftPin = mRangeBar.getLeftIndex();
      int rightPin = mRangeBar.getRightIndex();
      scene.selectedRange().set(pinToFrame(scene, rightPin), pinToFrame(scene, leftPin));
      mRangeBar.setVisibility(VISIBLE);
      mRangeBar.setEnabled(true);
      mRangeBar.invalidate();
    }
    // Stays null until the first switch; update treats null like range mode.
    mType = type;
  }

  public void setupFramesBar(final Scene scene, @NonNull final OnFrameSelected onFrameSelected, @NonNull final Runnable forward, @NonNull final Runnable back){
    mSeekBar.setScene(scene);
    mSeekBar.requestLayout();
    // The seek listener's (index, fromUser) order is swapped to match OnFrameSelected.
    mSeekBar.setOnSeekListener((seekBar, index, fromUser) -> onFrameSelected.onSelected(fromUser, index));

    final DualNavigation navigation = this;
    mSeekBar.mOnDoubleTapCallback = () -> navigation.switchNavType(scene, NAV_TYPE.RANGE);
    // A long press pages the seek bar; a single click runs the caller's step and then refreshes
    // the active mode so it shows the new frame.
    mNextFrame.setOnLongClickListener(v -> {
      mSeekBar.nextPage();
      return true;
    });
    mPrevFrame.setOnLongClickListener(v -> {
      mSeekBar.prevPage();
      return true;
    });
    mNextFrame.setOnClickListener(v -> {
      forward.run();
      navigation.update(scene);
    });
    mPrevFrame.setOnClickListener(v -> {
      back.run();
      navigation.update(scene);
    });
  }

  public NAV_TYPE getNavType(){
    return mType;
  }

  /**
   * Redraws the active mode after the scene changes; in range mode this also seeds a selection if
   * the scene has none.
   */
  public void update(final Scene scene){
    if(mType == NAV_TYPE.FRAMES) {
      updateSeekBar();
    }
    else{
      updateRange(scene);
    }
  }

  private void updateSeekBar(){
    mSeekBar.updateFrames();
    mSeekBar.refresh();
  }

  /**
   * Receives frame indices, with from being the frame of the right pin and to the frame of the
   * left pin.
   */
  public interface OnRangeSelected{
    void onSelected(int from, int to);
  }

  public interface OnFrameSelected{
    void onSelected(boolean fromUser, int frame);
  }

  public enum NAV_TYPE{
    FRAMES, RANGE
  }
}
