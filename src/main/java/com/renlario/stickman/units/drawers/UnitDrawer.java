/*
 * Draws ordinary units from per-edge bitmaps. draw sets up a layer stack (a mask layer, then an
 * alpha layer), draws the edges through doDrawUnit, and erases the mask unit's edges clipped to
 * the bounding box. It can then mark master points in green or the base point in orange with
 * translucent circles. doDrawUnit places each bitmap by scaling it (with negative y when a flipped
 * unit uses an asset that is not natively flipped), moving it to the edge start plus the asset
 * offset, rotating it about the start by the edge angle, and then applying the scene matrix.
 */
package com.renlario.stickman.units.drawers;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.units.UEdge;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitAssets;
import com.lansatro.commons.utils.MatrixUtils;

import java.util.List;

public class UnitDrawer extends AbstractDrawer {
    private String TAG = "unitdrawer";
    private static final int OPAQUE = 255;
    /**
     * Integer arithmetic: 255 * 2 / 3 = 170.
     */
    private static final int EXPOSE_OPACITY = OPAQUE * 2 / 3;

    /**
     * Package-private; instances come from Drawers or are created by SpeechBubbleDrawer for mask
     * erasing.
     */
    UnitDrawer() {
    }

    @SuppressLint("WrongConstant")
    public void draw(Unit unit, Canvas canvas, UnitDrawerConfig dconfig) {
        mOpsPaint.reset();
        mOpsPaint.setColorFilter(dconfig.mColorFilter);
        UPoint[] bb = unit.getBoundingBox();
        if (dconfig.mMask == null) {
            canvas.save();
        } else {
            // The layer isolates this unit, so erasing the mask removes only this unit's pixels.
            canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mOpsPaint, LEGACY_CANVAS_FLAG);
        }

        boolean applyAlpha = !dconfig.mNoAlpha && unit.getAlpha() < 1;
        if (applyAlpha) {
            int alpha = (int) (unit.getAlpha() * 256);
            mAlphaPaint.setAlpha(alpha);
            canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mAlphaPaint, LEGACY_CANVAS_FLAG);
        }
        doDrawUnit(unit, canvas, dconfig.mSceneMatrix, false);
        // Cuts the mask unit's shape out of the layer, limited to this unit's bounding box in
        // scene coordinates.
        if (dconfig.mMask != null) {
            canvas.save();
            canvas.setMatrix(dconfig.mSceneMatrix);
            canvas.clipRect(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
                doDrawUnit(dconfig.mMask, canvas, dconfig.mSceneMatrix, true);
            canvas.restore();
        }
        if (applyAlpha) {
            canvas.restore();
        }
        canvas.restore();
        
        // Reset because doDrawUnit changes this paint, for example leaving its colour red after an
        // erase.
        mOpsPaint.reset();
        // Markers are drawn after every restore, so the alpha layer does not fade them and the
        // mask does not cut them.
        if (dconfig.mDrawMasterSlaveAreas) {
            // When master points are exposed, the base point marker is not drawn.
            if (unit.mExposeMPoints) {
                mOpsPaint.setStyle(Paint.Style.FILL);
                List<UPoint> mPoints = unit.getMasterPoints();
                if (!mPoints.isEmpty()) {
                    mOpsPaint.setColor(Color.parseColor("#56e8a4"));
                    mOpsPaint.setAlpha(EXPOSE_OPACITY);
                    for (UPoint p : mPoints) {
                        canvas.drawCircle(p.x, p.y, 25, mOpsPaint);
                    }
                }
            } else if (unit.mExposeSPoint) {
                mOpsPaint.setColor(Color.parseColor("#ff5000"));
                mOpsPaint.setAlpha(EXPOSE_OPACITY);
                canvas.drawCircle(unit.getBasePoint().x, unit.getBasePoint().y, 25, mOpsPaint);
            }
            // Puts alpha back to full after the translucent markers.
            mOpsPaint.setAlpha(OPAQUE);
        }
    }

    /**
     * Draws each edge bitmap. With erase, the bitmap's shape is cut out of the current layer using
     * DST_OUT with an opaque colour.
     */
    void doDrawUnit(Unit unit, Canvas canvas, Matrix sceneMatrix, boolean erase) {
        // Saved because setMatrix overwrites the canvas matrix for every edge.
        canvas.save();
        // One key is reused for all edges; every branch sets the fields used for the lookup.
        UnitAssets.EdgeKey edgeKey = new UnitAssets.EdgeKey();
        for (UEdge edge : unit.getEdges()) {
            // Edges ending at the "head" point use the face asset when the unit has a face id; all
            // other edges use the unit name and point ids.
            if ( !"head".equals(edge.mEnd.mSemanticName) || unit.getFaceId() == -1) {  //if we don't need draw face
                edgeKey.unitName = SceneHelper.removeNumber(unit.getName());
                edgeKey.start = edge.mStart.getId();
                edgeKey.end = edge.mEnd.getId();
                edgeKey.flipped = unit.isFlipped();
                edgeKey.faceId = -1;
            } else {
            	
                // The key is reset and given only the face id, so the lookup is made by face
                // rather than by this edge's points.
                edgeKey.reset();
                edgeKey.faceId = unit.getFaceId();
            }
            
            UnitAssets.EdgeAsset edgeAsset = unit.getScene().getDrawable(edgeKey, unit.getAssetsState());
            // Edges with no asset are skipped.
            if (edgeAsset == null) {
                continue;
            }

            float pngWidth  = edgeAsset.x_offset * unit.getScale();
            float pngHeight = edgeAsset.y_offset * unit.getScale();

            Matrix m = MatrixUtils.matrix();
            m.reset();
            float angle = edge.getAngle();
            
            // A flipped unit mirrors its bitmap vertically unless the asset is already flipped,
            // and the y offset is subtracted to match. For example, scale 1.5 and y_offset 10 give
            // pngHeight 15, so the bitmap is placed at start.y - 15.
            if(unit.isFlipped() && !edgeAsset.nativeFlipped){
                m.setScale(unit.getScale(), -unit.getScale());
                m.postTranslate(edge.mStart.x + pngWidth, edge.mStart.y - pngHeight);
            }else{
                m.setScale(unit.getScale(), unit.getScale());
                m.postTranslate(edge.mStart.x + pngWidth, edge.mStart.y + pngHeight);
            }
            
            m.postRotate(angle, edge.mStart.x, edge.mStart.y);
            m.postConcat(sceneMatrix);
            canvas.setMatrix(m);
            if(erase){
                // DST_OUT removes the layer's pixels wherever the bitmap is opaque.
                mOpsPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                mOpsPaint.setStyle(Paint.Style.FILL);
                mOpsPaint.setColor(Color.BLACK);
                canvas.drawBitmap(edgeAsset.bitmap, 0, 0, mOpsPaint);
                mOpsPaint.setXfermode(null);
                mOpsPaint.setColor(Color.RED);

            }else{
                // The normal path uses mOpsPaint, which carries the colour filter set by draw.
                canvas.drawBitmap(edgeAsset.bitmap, 0, 0, mOpsPaint);
            }
        }
        canvas.restore();
    }
    
    @Override
    public void update() {
    }
    
}
