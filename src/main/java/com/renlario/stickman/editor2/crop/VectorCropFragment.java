/*
 * Loads the picture named by the "pic_uri" argument into a private CropView, which fits it centred
 * in the view through one matrix and maps touches back through its inverse, so the outline is kept
 * in picture coordinates. onCrop asks the view to mask the picture with the closed outline and
 * passes the cut bitmap, together with a closed BezierCurve through the same points, to the
 * listener. resetVectorCommand only empties the outline.
 */
package com.renlario.stickman.editor2.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of the vector crop: the picture of "pic_uri", fitted into the view, on which one
 * finger draws a closed outline around the part to keep.
 */
public class VectorCropFragment extends Fragment {

  public interface OnCropListener {
    boolean onCropped(Object result);
  }

  private CropView mCropView;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mCropView = new CropView(getActivity());
    Bitmap picture = BitmapUtils.getReasonableBitmap(Uri.parse(getArguments().getString("pic_uri")),
            ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
    // A null picture still yields a view; CropView then skips layout fitting, touches and drawing,
    // and crop() returns null.
    if (picture == null) {
      Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
    }
    mCropView.mPicture = picture;
    return mCropView;
  }

  /**
   * Gives the listener a CropResult: the outlined part of the picture and the outline in its
   * coordinates. Without an outline of three points or more the listener is not called.
   */
  public void onCrop(OnCropListener listener) {
    // Before onCreateView there is no view, so this also ends in the toast.
    CropResult result = mCropView == null ? null : mCropView.crop();
    if (result == null) {
      Toast.makeText(getActivity(), "Draw a line around the part to keep", Toast.LENGTH_SHORT).show();
      return;
    }
    // The listener's boolean result is not used.
    listener.onCropped(result);
  }

  /**
   * Clears the outline.
   */
  public void resetVectorCommand() {
    if (mCropView != null) {
      mCropView.mOutline.clear();
      mCropView.invalidate();
    }
  }

  private static class CropView extends View {
    private Bitmap mPicture;
    /**
     * Outline points in picture coordinates.
     */
    private List<PointF> mOutline = new ArrayList<>();
    /**
     * mFit maps picture coordinates to view pixels; mInverse, rebuilt with it, maps touches back.
     */
    private Matrix mFit = new Matrix();
    private Matrix mInverse = new Matrix();
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPicturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Screen position of the last point added, used to space new points.
     */
    private float mLastX, mLastY;

    CropView(Context context) {
      super(context);
      mLinePaint.setStyle(Paint.Style.STROKE);
      mLinePaint.setStrokeWidth(ScrProps.scale(3));
      mLinePaint.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      if (mPicture == null) {
        return;
      }
      // Uniform fit: a 1000x500 picture in a 500x500 view gives min(0.5, 1.0) = 0.5, drawn 500x250
      // and shifted by (0, 125) to sit centred.
      float scale = Math.min(w / (float) mPicture.getWidth(), h / (float) mPicture.getHeight());
      mFit.setScale(scale, scale);
      mFit.postTranslate((w - mPicture.getWidth() * scale) / 2, (h - mPicture.getHeight() * scale) / 2);
      mFit.invert(mInverse);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // A second finger is consumed without adding points.
      if (mPicture == null || event.getPointerCount() > 1) {
        return true;
      }
      float[] p = {event.getX(), event.getY()};
      mInverse.mapPoints(p);
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        // Each new touch starts a fresh outline, replacing the previous one.
        mOutline.clear();
        mOutline.add(new PointF(p[0], p[1]));
        mLastX = event.getX();
        mLastY = event.getY();
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
              && Math.hypot(event.getX() - mLastX, event.getY() - mLastY) >= ScrProps.scale(6)) {
        // Points at least 6 dp apart on screen.
        mOutline.add(new PointF(p[0], p[1]));
        mLastX = event.getX();
        mLastY = event.getY();
      }
      invalidate();
      return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (mPicture == null) {
        return;
      }
      canvas.drawBitmap(mPicture, mFit, mPicturePaint);
      // One point gives no line; the outline is mapped to view pixels each time it is drawn.
      if (mOutline.size() > 1) {
        Path shown = new Path();
        outline().transform(mFit, shown);
        canvas.drawPath(shown, mLinePaint);
      }
    }

    private Path outline() {
      Path path = new Path();
      path.moveTo(mOutline.get(0).x, mOutline.get(0).y);
      for (int i = 1; i < mOutline.size(); i++) {
        path.lineTo(mOutline.get(i).x, mOutline.get(i).y);
      }
      // Closing joins the last point to the first, so the drawn and cut shapes are always loops.
      path.close();
      return path;
    }

    /**
     * The outlined part, cut to the outline's bounds within the picture, and the outline shifted
     * to those bounds; null without an outline of three points or more.
     */
    CropResult crop() {
      // Fewer than three points enclose no area.
      if (mPicture == null || mOutline.size() < 3) {
        return null;
      }
      Path outline = outline();
      RectF bounds = new RectF();
      outline.computeBounds(bounds, true);
      // intersect clips the bounds to the picture and fails when the outline lies wholly outside
      // it; bounds under one pixel wide or high truncate to zero and are refused too.
      if (!bounds.intersect(0, 0, mPicture.getWidth(), mPicture.getHeight())
              || (int) bounds.width() < 1 || (int) bounds.height() < 1) {
        return null;
      }

      // Sizes truncate: bounds 120.7 wide give a 120-pixel bitmap.
      Bitmap cropped = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(cropped);
      // Shifts drawing so the bounds' top-left lands at the bitmap's origin.
      canvas.translate(-bounds.left, -bounds.top);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      // The filled outline is the mask; SRC_IN then keeps picture pixels only where the mask is,
      // with anti-aliased edges.
      canvas.drawPath(outline, paint);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(mPicture, 0, 0, paint);

      BezierCurve curve = new BezierCurve();
      for (PointF p : mOutline) {
        // Points shift by the same offset as the bitmap, so the curve lines up with the cut
        // picture.
        curve.addPoints(new BezierPoint(p.x - bounds.left, p.y - bounds.top));
      }
      curve.setClosed(true);
      curve.updatePath(true);
      return new CropResult(cropped, curve);
    }
  }
}
