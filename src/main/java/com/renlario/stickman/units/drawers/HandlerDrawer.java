/*
 * Draws a handler's bitmap centred on the handler's first point. The scene matrix's scale
 * multiplier is published in AbstractHandler.sSceneMatrixMult, and the bitmap is shrunk by the
 * inverse of that multiplier. The same multiplier is used to compute the centring offset.
 */
package com.renlario.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.handlers.ui.AbstractHandler;
import com.lansatro.commons.utils.MatrixUtils;

public class HandlerDrawer {
    /**
     * Static, so every HandlerDrawer instance shares it; it is reset at the start of each draw.
     */
    private static Paint sOpsPaint = new Paint();

    HandlerDrawer() {
    }

    public void draw(AbstractHandler handler, Canvas canvas, Matrix sceneMatrix) {
        sOpsPaint.reset();

        // The first point is the bitmap's centre, so the handler must have at least one point.
        UPoint p = handler.getPoints().get(0);

        // Reset first so no transform left from an earlier use of this matrix carries over.
        MatrixUtils.matrix().reset();
        
        
    
        // Stored in a static field, so other handler code sees the multiplier from the most recent
        // draw.
        AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(sceneMatrix);
        
        // With a multiplier of 2 the bitmap is drawn at scale 0.5.
        MatrixUtils.matrix().setScale(1f / AbstractHandler.sSceneMatrixMult, 1f / AbstractHandler.sSceneMatrixMult);
        
        Bitmap bitmap = handler.getBitmap();
        // Shifts the bitmap so its scaled centre lands on p. For example, a 100px-wide bitmap with
        // multiplier 2 is drawn 50 wide, so its left edge is at p.x - 25.
        MatrixUtils.matrix().postTranslate( p.x - handler.getBitmap().getWidth()/AbstractHandler.sSceneMatrixMult/2.0f, p.y- handler.getBitmap().getHeight()/AbstractHandler.sSceneMatrixMult/2.0f );
        canvas.drawBitmap(bitmap, MatrixUtils.matrix(), null);
    }


    /**Draws the handler's bounding box and a circle around its first point.*/
    private void drawBoundingBox(Unit unit, Canvas canvas, Paint opsPaint){
    	AbstractHandler hc = (AbstractHandler) unit;
    	opsPaint.setStyle(Paint.Style.STROKE);
    	RectF rf = new RectF();
    	UPoint[] bb = hc.getBoundingBox();

        rf.set(bb[0].x,bb[0].y,bb[1].x,bb[1].y);
        canvas.drawRect(rf, opsPaint);
        canvas.drawCircle(hc.getPoints().get(0).x, hc.getPoints().get(0).y, 10, opsPaint);
    }
}
