/*
 * Test activity whose view draws the same icon under three matrices: a fixed target transform, the
 * cropper's current move, and a move whose fields are the averages of those two. Each onDraw
 * recomputes all three from the current move before drawing. It replaces the cropper's own
 * drawing, so no mask or frame appears.
 */
package com.renlario.stickman.editor2.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Window;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

/**
 * Интерполяция между двумя матрицами через усреднение параметров перемещения.
 */
public class MatrixInterpolTest extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen properties are set up before the view is built, because BgCropper2 reads the
        // screen size in its constructor.
        ScrProps.initialize(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new TestView(this));
    }


    class TestView extends BgCropper2 {

        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        Matrix matr1 = new Matrix();
        Matrix matr2 = new Matrix();
        Matrix matr3 = new Matrix();

        AbstractCropper.BgMove bgmove1 = new AbstractCropper.BgMove();
        AbstractCropper.BgMove bgmove2 = new AbstractCropper.BgMove();
        AbstractCropper.BgMove bgmove3 = new AbstractCropper.BgMove();

        public TestView(Context context) {
            super(context);
        }

        void update() {
            bgmove1.translate[0] = 1800;
            bgmove1.translate[1] = 900;
            bgmove1.scale = 0.1f;
            bgmove1.center[0] = mCenterX;
            bgmove1.center[1] = mCenterY;
            apply(matr1, bgmove1);

            // current move
            bgmove3 = mMove;
            // bgmove3 now refers to the same object as mMove, so the averages below use the live
            // move.
            apply(matr3, mMove);

            // middle
            bgmove2.rotate = (bgmove1.rotate + bgmove3.rotate) / 2;
            // Each field is the plain midpoint: a current scale of 1 with the target's 0.1 gives
            // 0.55, and a current translate of (0, 0) with the target's (1800, 900) gives (900,
            // 450).
            bgmove2.scale = (bgmove1.scale + bgmove3.scale) / 2;
            bgmove2.translate[0] = (bgmove1.translate[0] + bgmove3.translate[0]) / 2;
            bgmove2.translate[1] = (bgmove1.translate[1] + bgmove3.translate[1]) / 2;
            bgmove2.center[0] = (bgmove1.center[0] + bgmove3.center[0]) / 2;
            bgmove2.center[1] = (bgmove1.center[1] + bgmove3.center[1]) / 2;
            apply(matr2, bgmove2);
        }


        @Override
        protected void onDraw(Canvas canvas){


            update();
            // Drawn in the order current, middle, target, so the target icon ends up on top.
            canvas.drawBitmap(img, matr3, null);
            canvas.drawBitmap(img, matr2, null);
            canvas.drawBitmap(img, matr1, null);

        }

        /**
         * Builds the matrix as scale, then rotation about the origin, then translation; reset
         * first clears any earlier state.
         */
        void apply(Matrix matrix, BgMove move) {
            matrix.reset();
            matrix.setScale(move.scale, move.scale);
            matrix.postRotate(move.rotate);
            matrix.postTranslate(move.translate[0], move.translate[1]);
        }
    }



}
