/*
 * Draws a single circle at mX, mY as an overlay and animates it for one of three flash types.
 * ObjectAnimators drive the radius and alpha of a State object through its setRadius and setAlpha
 * setters, the radius animators' update listener invalidates the view, and onDraw paints the
 * circle from State. The view becomes visible when a radius animation starts and goes GONE when
 * the most recently started one ends.
 */
package com.renlario.stickman.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public class ScreenFlash extends ImageView{

  public static enum TYPE{BLUE, RED, ORANGE}
  /**
   * Animated target: ObjectAnimator finds setRadius and setAlpha from the property names "radius"
   * and "alpha", so renaming these setters breaks the animation.
   */
  public class State{
    float mRadius = 0;
    float mAlpha = 1;

    public void setRadius(float radius){
      mRadius = radius;
    }

    public void setAlpha(float alpha){
      mAlpha = alpha;
    }
  }

  private Path mPath = new Path();
  private Paint mPaint = new Paint();
  /**
   * Circle centre in this view's coordinates, set by start.
   */
  public int mX, mY;

  private State mState = new State();
  private AnimatorSet mBlueAnimator;
  private AnimatorSet mRedAnimator;
  private AnimatorSet mOrangeAnimator;
  private ObjectAnimator mAnimatorRadiusBlue;
  private ObjectAnimator mAnimatorRadiusRed;
  private ObjectAnimator mAnimatorRadiusOrange;
  private ObjectAnimator mAnimatorAlphaAppear;
  private ObjectAnimator mAnimatorAlphaDisappear;
  private static final int START_SIZE = ScrProps.scale(40);
  private static final int STROKE_SIZE = ScrProps.scale(5);

  public ScreenFlash(Context context) {
    super(context);
    init();
  }

  public ScreenFlash(Context context, AttributeSet attrs){
    super(context, attrs);
    init();
  }

  /**
   * Listeners are attached only to the radius animators; their updates also redraw the alpha
   * changes because each set plays both together. Blue shrinks the ring from START_SIZE to 5 while
   * fading it in over 600 ms, and AccelerateInterpolator(2) makes both changes start slowly and
   * finish fast.
   */
  private void init(){
    //BLUE ANIMATION
    mAnimatorRadiusBlue = ObjectAnimator.ofFloat(mState, "radius", START_SIZE, 5).setDuration(600);
    mAnimatorRadiusBlue.setInterpolator(new AccelerateInterpolator(2));

    mAnimatorAlphaAppear = ObjectAnimator.ofFloat(mState, "alpha", 0, 1).setDuration(600);
    mAnimatorAlphaAppear.setInterpolator(new AccelerateInterpolator(2));

    mBlueAnimator = new AnimatorSet();
    mBlueAnimator.playTogether(mAnimatorRadiusBlue, mAnimatorAlphaAppear);

    // These listener fields are declared below init but are already set, because field
    // initializers run before the constructor body calls init.
    mAnimatorRadiusBlue.addListener(mOnStartEndListener);
    mAnimatorRadiusBlue.addUpdateListener(mOnUpdateListener);

    //RED ANIMATION
    mAnimatorRadiusRed = ObjectAnimator.ofFloat(mState, "radius", 5, START_SIZE).setDuration(600);
    mAnimatorRadiusRed.setInterpolator(new AccelerateInterpolator(2));

    // Red does the reverse: the ring grows from 5 to START_SIZE while fading out.
    mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 0).setDuration(600);
    mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2));

    mRedAnimator = new AnimatorSet();
    mRedAnimator.playTogether(mAnimatorRadiusRed, mAnimatorAlphaDisappear);

    mAnimatorRadiusRed.addListener(mOnStartEndListener);
    mAnimatorRadiusRed.addUpdateListener(mOnUpdateListener);

    //ORANGE ANIMATION
    mAnimatorRadiusOrange = ObjectAnimator.ofFloat(mState, "radius", START_SIZE * 3, 5).setDuration(600);
    // Orange shrinks a filled disc from three times START_SIZE to 5 and keeps alpha at 1.
    mAnimatorRadiusOrange.setInterpolator(new AccelerateInterpolator(2));

    mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 1).setDuration(1000);
    mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2));

    mOrangeAnimator = new AnimatorSet();
    mOrangeAnimator.playTogether(mAnimatorRadiusOrange, mAnimatorAlphaDisappear);

    mAnimatorRadiusOrange.addListener(mOnStartEndListener);
    mAnimatorRadiusOrange.addUpdateListener(mOnUpdateListener);


    setFocusable(false);
    setClickable(false);
  }

  public void start(int x, int y, TYPE type){
    mX = x;
    mY = y;
    // The paint is shared, so starting one type while another flash runs also changes how that
    // flash is drawn.
    switch (type){
      case RED:
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_SIZE);
        mPaint.setColor(Color.parseColor("#ff4f47"));
        mRedAnimator.start();
        break;
      case BLUE:
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_SIZE);
        mPaint.setColor(Color.parseColor("#91cbff"));
        mBlueAnimator.start();
        break;
      case ORANGE:
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(STROKE_SIZE);
        mPaint.setColor(Color.parseColor("#0079ff"));
        mOrangeAnimator.start();
        break;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    mPath.reset();

    // setColor in start resets the paint's alpha, so the animated alpha is applied on every draw:
    // alpha 0.5 becomes 127.
    mPaint.setAlpha((int) (mState.mAlpha * 255));
    mPath.addCircle(mX, mY, mState.mRadius, Path.Direction.CCW);
    // super.onDraw is not called, so only the circle appears and no image drawable is drawn.
    canvas.drawPath(mPath, mPaint);
  }

  private ValueAnimator.AnimatorUpdateListener mOnUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      invalidate();
    }
  };

  /**
   * Most recently started radius animator.
   */
  private Animator mCurrentRadius;

  private Animator.AnimatorListener mOnStartEndListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animation) {
      mCurrentRadius = animation;
      setVisibility(VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // Only the latest flash hides the view, so an older one ending does not hide a newer one
      // that is still running.
      if (animation == mCurrentRadius) {
        setVisibility(GONE);
      }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
  };
}
