/*
 * Renders a speech bubble. For each edge, the edge's asset bitmap is stretched as a nine-patch to
 * the bubble's width and height, and then the bubble's text layout is drawn over it. Both are
 * placed by a matrix built from the edge start, the asset offset, the unit scale, the edge angle
 * and the scene matrix. draw wraps this in canvas layers for an optional mask, which is erased
 * through UnitDrawer, and for alpha. NinePatchDrawables are cached in a static map keyed by edge
 * key plus asset state, so all instances share the cache.
 */
package com.renlario.stickman.units.drawers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.units.SpeechBubble;
import com.renlario.stickman.units.UEdge;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitAssets;
import com.lansatro.commons.utils.MatrixUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashMap;
import java.util.Map;

public class SpeechBubbleDrawer extends AbstractDrawer {
    /**
     * Keyed by ExtEdgeKey, so the same edge in different asset states gets separate drawables.
     */
    private static Map<ExtEdgeKey, NinePatchDrawable> sLocalDrawableCash = new HashMap<>();
    
    @SuppressLint("WrongConstant")
    public void draw(Unit unit, Canvas canvas, UnitDrawerConfig dconfig) {
        SpeechBubble bubble = (SpeechBubble) unit;
        // The text layout is built lazily; doDrawBubble dereferences mTextLayout for every edge.
        if(bubble.mTextLayout == null) bubble.update(); 
        mOpsPaint.reset();
        mOpsPaint.setColorFilter(dconfig.mColorFilter);
        UPoint[] bb = unit.getBoundingBox();
        // With a mask, a separate layer is opened so the later erase only cuts into this bubble's
        // pixels, and the layer is composited with the colour filter. Without a mask, a plain save
        // is enough.
        if (dconfig.mMask == null) {
            canvas.save();
        } else {
            canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mOpsPaint, LEGACY_CANVAS_FLAG);
        }

        // An alpha layer is opened only when alpha is not disabled by the config and the bubble is
        // actually translucent.
        boolean applyAlpha = !dconfig.mNoAlpha && bubble.getAlpha() < 1;
        if (applyAlpha) {
            // For example, alpha 0.5 gives 128; because alpha is below 1 here, the result stays at
            // most 255.
            int alpha = (int) (unit.getAlpha() * 256);
            mAlphaPaint.setAlpha(alpha);
            canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mAlphaPaint, LEGACY_CANVAS_FLAG);
        }
        doDrawBubble(bubble, canvas, dconfig);
        if (dconfig.mMask != null) {
            // Reuses UnitDrawer's erase path to cut the mask unit's edge bitmaps out of the bubble
            // layer.
            UnitDrawer drawer = new UnitDrawer();
            canvas.save();
            // Replaces the canvas matrix with the scene matrix, so the bounding box clip is taken
            // in scene coordinates.
            canvas.setMatrix(dconfig.mSceneMatrix);
            // Limits the erase to the bubble's box, so the mask cannot reach outside it.
            canvas.clipRect(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
            drawer.doDrawUnit(dconfig.mMask, canvas, dconfig.mSceneMatrix, true);
            canvas.restore();
        }
        // The restores undo the saves in reverse order: first the alpha layer, then the mask layer
        // or plain save.
        if (applyAlpha) {
            canvas.restore();
        }
        canvas.restore();
    }
    
    /**
     * Draws the nine-patch and the text for every edge. The canvas matrix is overwritten per edge
     * and restored at the end.
     */
    private void doDrawBubble(SpeechBubble unit, Canvas canvas, UnitDrawerConfig dconfig) {
        canvas.save();
        for (UEdge edge : unit.getEdges()) {
            // A fresh key is made per edge because it is copied into the cache key.
            UnitAssets.EdgeKey edgeKey = new UnitAssets.EdgeKey();
            edgeKey.start = edge.mStart.getId();
            edgeKey.end = edge.mEnd.getId();
            edgeKey.unitName = SceneHelper.removeNumber(unit.getName());
            edgeKey.flipped = unit.isFlipped();
            
            UnitAssets.EdgeAsset edgeAsset = unit.getScene().getDrawable(edgeKey, unit.getAssetsState());
            // Without an asset the offsets are 0 and no bubble image is drawn, but the text is
            // still drawn.
            float pngWidth = (edgeAsset == null ? 0 : edgeAsset.x_offset * unit.getScale());
            float pngHeight = (edgeAsset == null ? 0 : edgeAsset.y_offset * unit.getScale());
            
            MatrixUtils.matrix().reset();
            float angle = edge.getAngle();
            
            // m keeps the scale-and-translate transform from before rotation, so the text offset
            // can be added before the edge rotation is applied.
            android.graphics.Matrix m = new android.graphics.Matrix();
            MatrixUtils.matrix().setScale(unit.getScale(), unit.getScale());
            MatrixUtils.matrix().postTranslate(edge.mStart.x + pngWidth, edge.mStart.y + pngHeight);
            m.set(MatrixUtils.matrix());
            // Rotates about the edge start, so the start point stays fixed while the bubble turns
            // with the edge.
            MatrixUtils.matrix().postRotate(angle, edge.mStart.x, edge.mStart.y);
            MatrixUtils.matrix().postConcat(dconfig.mSceneMatrix);
            canvas.setMatrix(MatrixUtils.matrix());
            if(edgeAsset !=null){
            	ExtEdgeKey key = new ExtEdgeKey(edgeKey);
                key.state = unit.getAssetsState();
                NinePatchDrawable d = sLocalDrawableCash.get(key);
                if (d == null) {
                    d = create9Patch(edgeAsset.bitmap);
                    sLocalDrawableCash.put(key, d);
                }

                // Bounds are given in the unit's unscaled size; the canvas matrix then applies the
                // unit scale.
                d.setBounds(new Rect(0, 0, unit.mWidth, unit.mHeight));
                d.setColorFilter(dconfig.mColorFilter);
                d.draw(canvas);
            }             
            
            // The offset is added after scaling, so it is not multiplied by the unit scale, but it
            // is still rotated with the edge.
            m.postTranslate(SpeechBubble.TEXT_OFFSET, ScrProps.scale(7));
            m.postRotate(angle, edge.mStart.x, edge.mStart.y);
            m.postConcat(dconfig.mSceneMatrix);
            canvas.setMatrix(m);
            unit.mTextLayout.getPaint().setColorFilter(dconfig.mColorFilter);
            unit.mTextLayout.draw(canvas);
            // Cleared because the layout's paint persists between draws and must not keep this
            // call's filter.
            unit.mTextLayout.getPaint().setColorFilter(null);
        }
        canvas.restore();
    }
    
    /**
     * Expects a bitmap that carries a nine-patch chunk; the drawable uses the application's
     * resources.
     */
    private static NinePatchDrawable create9Patch(Bitmap b) {
        byte[] chunk = b.getNinePatchChunk();
        NinePatch np = new NinePatch(b, chunk, null);
        return new NinePatchDrawable(StickmanApp.sInstance.getResources(), np);
    }
    
    /**
     * <b>NB!</b> Equals and hashCode in this class relies completely on {@link UnitAssets.EdgeKey} methods<br/>
     * So if {@link UnitAssets.EdgeKey#equals(Object)} or {@link UnitAssets.EdgeKey#hashCode()} would be amended,
     * that would be nicely reflected here as well
     */
    private class ExtEdgeKey extends UnitAssets.EdgeKey {
        /**
         * Asset state, added to the inherited edge fields so cache entries differ per state.
         */
        int state;

        ExtEdgeKey(UnitAssets.EdgeKey edgeKey) {
            super(edgeKey);
        }

        @Override
        public int hashCode() {

            // For example, state 2 adds 18,356,386 to the base hash; int overflow wraps around.
            final int A_STRANGE_PRIME = 9_178_193;
            return super.hashCode() + state * A_STRANGE_PRIME;
        }

        @Override
        public boolean equals(Object obj) {
            // The exact class check means a plain EdgeKey never equals an ExtEdgeKey, even when
            // the inherited fields match.
            if (obj == null || obj.getClass() != ExtEdgeKey.class) {
                return false;
            }
            ExtEdgeKey e2 = (ExtEdgeKey) obj;
            return super.equals(obj) && e2.state == this.state;
        }
    }
    
    @Override
    public void drawOverlay(Canvas canvas, Paint paint) {
    }

    @Override
    public void update() {
    }

}
