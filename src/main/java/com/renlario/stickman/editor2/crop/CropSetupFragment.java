/*
 * Second crop step: shows the cropped picture on a movable preview, lets the user set a border
 * width and color, and packs the rendered result for the caller. setup() must deliver the
 * CropResult before the view is created, because onViewCreated hands its bitmap and path to the
 * preview. The seek bar, the color button and ColorEvent bus messages received while resumed set
 * the preview's border fields and redraw it. returnData renders the preview without the edge line,
 * then crops, scales and wraps it in an Intent.
 */
package com.renlario.stickman.editor2.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.renlario.stickman.editor2.events.ColorEvent;
import com.renlario.stickman.editor2.fingerpaint.SaveTools;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.editor2.widget2.PictureMoverView;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment does the job of adding stroke to edges and assigning length to edge.
 */
public class CropSetupFragment extends Fragment {
  private CropResult mCropResult;

  private int mEdgeId;
  private File mDir;
  public ItemPreview mPreview;
  private boolean mColorFragUsed = false;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_vector_setup, null);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    mPreview = (ItemPreview) view.findViewById(R.id.fragment_vector_setup_preview);
    if (mCropResult!=null) {
      mPreview.setData(mCropResult.crop, mCropResult.curve.updatePath(false));
    }
    Bundle arguments = getArguments();
    // Defaults when absent: edge length 100, scale 1, edge id -1; getArguments() must be non-null
    // here.
    mPreview.mEdgeLength = arguments.getFloat("edge_length", 100f);
    mPreview.mReturnScale = arguments.getFloat("return_scale", 1);
    mEdgeId = arguments.getInt("edge_id", -1);
    String temp_dir = arguments.getString("temp_dir");
    if (!TextUtils.isEmpty(temp_dir)) {
      mDir = new File(temp_dir);
    }
    setupBorderPanel();

    // Opens the palette at once; on this first click the width goes to half the seek bar's maximum
    // and the color to red.
    mOpenColorBtn.performClick();


  }

  public Intent returnData() throws IOException {

    SaveTools.Edge edge = mPreview.getEdgeResult();
    // Pads and length come from the preview; an IOException while packing propagates to the
    // caller.
    Bundle b = CustomUnitIO.packBonePictureData(edge.mBitmap, null, edge.mXPad, edge.mYPad, mEdgeId, edge.mLength, mDir);
    return new Intent().putExtra("edge_bundle", b);
  }

  public void setup(CropResult cropResult) {
    mCropResult = cropResult;

  }

  private RelativeLayout mColorContainer;
  private ImageButton mOpenColorBtn;

  private void setupBorderPanel() {
    // The controls live in the activity's layout, not in this fragment's view, so they are looked
    // up from the activity's content root.
    View editor = getActivity().findViewById(android.R.id.content);


    //Colors
    mOpenColorBtn = (ImageButton) editor.findViewById(R.id.crop_fragment_color_btn);
    mOpenColorBtn.setVisibility(View.VISIBLE);

    final SeekBar seek = (SeekBar) editor.findViewById(R.id.seek_border_width);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onWidthChanged(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    final CropSetupFragment fragment = this;
    mOpenColorBtn.setOnClickListener(v -> {
      fragment.showPalette();

      // mColorFragUsed limits the default width and color to the first click, so later clicks keep
      // the user's choice.
      if (!fragment.mColorFragUsed) {
        final int value = seek.getMax() / 2;
        seek.setProgress(value);
        fragment.onWidthChanged(value);
        fragment.onColorChanged(Color.RED, Paint.Style.STROKE);
      }
      fragment.mColorFragUsed = true;
    });

    View closeButton = editor.findViewById(R.id.close_brush_sett);
    closeButton.setOnClickListener(v -> {
      fragment.mColorContainer.setVisibility(View.GONE);
    });
    mColorContainer = (RelativeLayout) editor.findViewById(R.id.drawing_settings_container);
    // The panel starts hidden; the color button shows it and the close button hides it.
    mColorContainer.setVisibility(View.GONE);
  }


  public void showPalette() {
    mColorContainer.setVisibility(View.VISIBLE);
  }

  public void onWidthChanged(int value) {
    mPreview.mBorderWidth = value;
    mPreview.invalidate();
  }

  public void onColorChanged(int color, Paint.Style style) {
    mPreview.mBorderColor = color;
    mPreview.invalidate();
  }

  @Override
  public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered only while resumed, so ColorEvents arrive on the main thread only while the
    // fragment is in front.
    EventBus.getDefault().register(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(ColorEvent colorEvent) {
    onColorChanged(colorEvent.color, Paint.Style.STROKE);
  }

  /**
   * Preview view that draws the cropped bitmap, an optional border stroke and the edge line,
   * positioned by the inherited mMove state, and renders the final edge picture.
   */
  public static class ItemPreview extends PictureMoverView {
    private Bitmap mCropped;
    private Path mBorderPath;
    /**
     * Divisor for the output size and pads: a value of 2 halves both.
     */
    float mReturnScale = 1;

    private Matrix mOpMatrix = new Matrix();

    private Paint mPaint = new Paint();
    private Paint mEdgePaint = new Paint();
    private Paint mBgPaint = new Paint();
    private int mBorderWidth = 0;
    private int mBorderColor = Color.RED;
    private float mEdgeLength = 300;
    private int mBmWidth;
    private int mBmHeight;
    private Path mDimArea = new Path();
    private Paint mDimPaint = new Paint();

    int mBmX;
    int mBmY;

    public ItemPreview(Context context, AttributeSet attrs) {
      super(context, attrs);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeJoin(Paint.Join.ROUND);
      mPaint.setAntiAlias(true);

      mBmWidth = ScrProps.screenWidth;
      mBmHeight = ScrProps.screenHeight;

      // With the frame equal to the screen, these offsets are 0 and the four dim strips around the
      // frame have zero area.
      mBmX = (ScrProps.screenWidth - mBmWidth) / 2;
      mBmY = (ScrProps.screenHeight - mBmHeight) / 2;
      mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
      mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
      mDimArea.addRect(0, mBmY + mBmHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
      mDimArea.addRect(mBmX + mBmWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);

      {
        mDimPaint.setColor(Color.parseColor("#ff444444"));
        mDimPaint.setStyle(Paint.Style.FILL);
      }

      Bitmap checker = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
      BitmapShader sh = new BitmapShader(checker, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      mBgPaint.setShader(sh);
    }

    private float[] mInitialOffset = new float[2];

    public void setData(Bitmap cropped, Path curve) {
      mCropped = cropped;
      mBorderPath = curve;
      mInitialOffset[0] = 0;
      mInitialOffset[1] = 0;
    }

    private Matrix matrix() {
      // One Matrix is reused, so each call resets it and rebuilds it from mMove; a reference a
      // caller holds changes on the next call.
      mOpMatrix.reset();
      mMove.applyToMatrix(mOpMatrix);
      return mOpMatrix;
    }

    @Override
    public void onDraw(Canvas canvas) {
      canvas.drawColor(Color.WHITE);
      if (isInEditMode()) {
        return;
      }
      canvas.drawPaint(mBgPaint);
      Matrix m = matrix();
      doDraw(canvas, m, true);
      canvas.drawPath(mDimArea, mDimPaint);
    }

    private Bitmap makeResultBitmap() {
      Bitmap results = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(results);
      Matrix m = matrix();
      doDraw(canvas, m, false);
      RectF bb = getResultBB();
      // Cuts to the result box, then shrinks by mReturnScale: a 400 by 200 box at scale 2 becomes
      // 200 by 100.
      Bitmap cropped = Bitmap.createBitmap(results, (int) bb.left, (int) bb.top, (int) bb.width(), (int) bb.height());
      return Bitmap.createScaledBitmap(cropped, (int) (cropped.getWidth() / mReturnScale), (int) (cropped.getHeight() / mReturnScale), true);
    }

    private SaveTools.Edge getEdgeResult() {
      SaveTools.Edge edge = new SaveTools.Edge();
      RectF bb = getResultBB();
      PointF p = calcEdgeLineStart();
      Bitmap results = makeResultBitmap();
      edge.mBitmap = results;
      // The pads place the edge start inside the output: start (340, 960), box corner (300, 900)
      // and scale 2 give 20 and 30.
      edge.mXPad = (p.x - bb.left) / mReturnScale;
      edge.mYPad = (p.y - bb.top) / mReturnScale;
      edge.mLength = mEdgeLength;
      return edge;
    }

    private RectF getResultBB() {
      RectF r = new RectF(0, 0, mCropped.getWidth(), mCropped.getHeight());
      // Grows the picture rect by the border width on every side so the full stroke fits, then
      // maps it through the move matrix.
      r.inset(-mBorderWidth, -mBorderWidth);
      matrix().mapRect(r);
      PointF start = calcEdgeLineStart();
      // doDraw translates the canvas by the edge start before drawing, so the box is shifted the
      // same way.
      r.offset(start.x, start.y);
      // Both unions add the ends of the edge line, so the whole line from start to start plus
      // length lies in the box, at least one pixel tall.
      r.union(start.x, start.y + 1);
      r.union(start.x + mEdgeLength, start.y + 1);// we need to take into account edge size and position
      r.intersect(new RectF(mBmX, mBmY, mBmX + mBmWidth, mBmY + mBmHeight));
      return r;
    }

    private void doDraw(Canvas canvas, Matrix m, boolean includeEdge) {
      mPaint.setColor(mBorderColor);
      mPaint.setStrokeWidth(mBorderWidth);
      mPaint.setStyle(Paint.Style.STROKE);

      PointF edgeStart = calcEdgeLineStart();
      // The picture origin sits at the edge start, and the matrix m then positions the picture
      // relative to it.
      canvas.translate(edgeStart.x, edgeStart.y);
      if (mBorderWidth != 0) {
        // The path is copied so that closing and transforming it leave the stored border path as
        // it was.
        Path shifted = new Path(mBorderPath);
        shifted.close();
        shifted.transform(m);
        // The stroke is drawn before the bitmap, so the picture covers the inner half of the
        // stroke.
        canvas.drawPath(shifted, mPaint);
      }
      canvas.drawBitmap(mCropped, m, null);
      // Drops the translation so the edge line is drawn in plain view coordinates.
      canvas.setMatrix(null);
      if (includeEdge) {
        if (mEdgeLength != 0) {
          mEdgePaint.setColor(Color.BLACK);
          mEdgePaint.setStyle(Paint.Style.STROKE);
          mEdgePaint.setStrokeWidth(10.0f);
          PointF start = calcEdgeLineStart();
          canvas.drawLine(start.x, start.y, start.x + mEdgeLength, start.y, mEdgePaint);
        }
      }
    }

    private PointF calcEdgeLineStart() {
      // Centers the line horizontally at mid height: a width of 1080 and a length of 300 give an x
      // of 390.
      float xStart = getWidth() / 2 - mEdgeLength / 2;
      float yStart = getHeight() / 2;
      return new PointF(xStart, yStart);
    }

    @Override
    public void commit() {

    }
  }
}
