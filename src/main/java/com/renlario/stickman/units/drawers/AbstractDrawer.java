/*
 * Base class for unit drawers. Subclasses implement draw and update, and this class supplies the
 * shared editing visuals: a skeleton of edges with node dots, and corner brackets around a
 * bounding box. The two Paint fields belong to each instance and are reused by subclasses on every
 * draw call. drawSkeleton and drawBoundingBox take the paint from the caller, and both leave its
 * stroke width at 1 when they finish.
 */
package com.renlario.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.UEdge;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;

public abstract class AbstractDrawer {
    /**
     * Skeleton colour used instead of the settings colour when drawSkeleton is called with outside
     * set.
     */
    private static final int DIM_COLOR = 0xFFCCCCCC;
    /**
     * Passed by subclasses as the saveFlags argument of Canvas.saveLayer.
     */
    static final int LEGACY_CANVAS_FLAG = 4;
    private static final int SELECTED_COLOR = 0xFFFF0000;

    /**
     * Carries the unit's alpha for the layer that subclasses open when a unit is partly
     * transparent.
     */
    Paint mAlphaPaint = new Paint();
    Paint mOpsPaint = new Paint();

    public abstract void draw(Unit unit, Canvas canvas, UnitDrawerConfig dconfig);
    public abstract void update();

    /**
     * Draws each edge as a 2px line and then a dot at both of its ends. A point shared by several
     * edges is therefore drawn once per edge. Points that cannot be dragged get radius 0.
     */
    public void drawSkeleton(Unit unit, Canvas canvas, Paint opsPaint, boolean outside) {
    	int color = StickmanApp.getSettings().mSkeletonColor;
        if(outside) color = DIM_COLOR;
    	
    	opsPaint.setColor(color);
        opsPaint.setStrokeWidth(2);
        for (UEdge edge : unit.getEdges()) {
            canvas.drawLine(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y, opsPaint);
            int radius = getNodeSize(edge.mStart);
            opsPaint.setColor(color);
            canvas.drawCircle(edge.mStart.x, edge.mStart.y, radius, opsPaint);

            radius = getNodeSize(edge.mEnd);
            opsPaint.setColor(color);
            canvas.drawCircle(edge.mEnd.x, edge.mEnd.y, radius, opsPaint);
            opsPaint.setColor(color);
        }
        // Restores stroke width 1 and clears any colour filter, so the caller's paint does not
        // keep skeleton settings.
        opsPaint.setStrokeWidth(1);
        opsPaint.setColorFilter(null);
    }

    /**
     * Base points get a 4px dot and other draggable points a 2px dot; non-draggable points get 0,
     * so no dot is visible.
     */
    private int getNodeSize(UPoint p) {
        if (!Frame.canBeDragged(p)) {
            return 0;
        } else if (p.isBase()) {
            return 4;
        } else {
            return 2;
        }
    }

    /**
     * Draws two arms of length l at each of the four corners, not a full rectangle. Arms run from
     * bb[0] in the positive direction and from bb[1] in the negative direction, so they point
     * inward when bb[0] is the smaller corner.
     */
    public void drawBoundingBox(Unit unit, Canvas canvas, Paint opsPaint) {
        UPoint[] bb = unit.getBoundingBox();
        opsPaint.setColor(StickmanApp.getSettings().mSkeletonColor);
        opsPaint.setStrokeWidth(2);
        float l = ScrProps.scale(7);
        canvas.drawLine(bb[0].x, bb[0].y, bb[0].x + l, bb[0].y, opsPaint);
        canvas.drawLine(bb[1].x, bb[0].y, bb[1].x, bb[0].y + l, opsPaint);
        canvas.drawLine(bb[1].x, bb[1].y, bb[1].x - l, bb[1].y, opsPaint);
        canvas.drawLine(bb[0].x, bb[1].y, bb[0].x, bb[1].y - l, opsPaint);
        canvas.drawLine(bb[0].x, bb[0].y, bb[0].x, bb[0].y + l, opsPaint);
        canvas.drawLine(bb[1].x, bb[0].y, bb[1].x - l, bb[0].y, opsPaint);
        canvas.drawLine(bb[1].x, bb[1].y, bb[1].x, bb[1].y - l, opsPaint);
        canvas.drawLine(bb[0].x, bb[1].y, bb[0].x + l, bb[1].y, opsPaint);
        opsPaint.setStrokeWidth(1);
    }

    /**
     * Empty by default; subclasses may override it to draw extra content.
     */
    public void drawOverlay(Canvas canvas, Paint paint) {
    }
    
    private static ColorFilter addComplimentaryColorFilter(Unit unit) {
        if (unit.getScene().lockedUnit().isLockedOn(unit.getRootMaster().getName())) {
            return GraphicUtils.sPaleFilter;
        }
        return null;
    }
    
}
