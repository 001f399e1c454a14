/*
 * A skeleton bone: a segment from a start to an end EditPoint, with a picture, a draw-order weight
 * and a matrix that places the picture. The geometry methods read and move the two point objects
 * themselves, so moving an edge also moves those points for every other edge or unit that holds
 * them. matrix() and moveEndPoint() share one static Matrix, so a matrix returned by matrix()
 * holds only until the next call to either method on any edge.
 */
package com.renlario.stickman.editor2.skeleton.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.renlario.stickman.editor2.utils.MathUtils;

public class EditEdge implements Cloneable {

    private int mId;
    /**
     * Static counter shared by all edges; each constructor call takes its current value as the new
     * edge's id and advances it.
     */
    private static int EDGE_ID;

    public EditPoint mStart;
    public EditPoint mEnd;

    /**
     * Filled in by setPoints. They stay -1 when both points carry the same id. hashCode and
     * toString read these copies, not the live point ids.
     */
    int mStartId = -1;
    int mEndId = -1;

    public static final int DEFAULT_LENGTH = 40;

    /**
     * Draw-order weight. EditUnit sets it to the edge's list index after reordering and sorts
     * edges by it.
     */
    public int mWeight = 0;

    private int mPictureId = 0;
    public Matrix mBitmapMatrix = new Matrix();
    public BonePicture mPicture = BonePicture.empty();

    /**
     * Set while EditUnit marks a subtree for deletion; flagged edges are removed in a later pass.
     */
    boolean mDeleted = false;

    EditEdge() {
        mId = EDGE_ID++;
    }

    public void setPoints(EditPoint start, EditPoint end) {
        mStart = start;
        mEnd = end;
        // When both points carry the same id, the points themselves are renumbered 0 and 1, and
        // mStartId and mEndId keep their old values.
        if (mStart.mId == mEnd.mId) {
            mStart.mId = 0;
            mEnd.mId = 1;
        } else {
            mStartId = mStart.mId;
            mEndId = mEnd.mId;
        }
    }

    public void setPictureId(int pictureId) {
        // The picture is fetched through the scene singleton, so the scene must exist first. The
        // id is kept so that EditUnit.updateAssets can fetch the picture again.
        mPicture = UnitDrawingScene.getInstance().getPictureById(pictureId, true);
        mPictureId = pictureId;
    }

    public int getPictureId() {
        return mPictureId;
    }

    public int getLength() {
        // Truncates toward zero: points (0,0) and (3,4.9) give a hypot of about 5.9 and a length
        // of 5.
        return (int) Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);

    }

    public void setLength(float length) {
        float xD = this.mEnd.x - this.mStart.x;
        float yD = this.mEnd.y - this.mStart.y;

        // Scales the start-to-end vector and keeps the start fixed. Start (0,0), end (3,4) and
        // length 10 give a factor of 2 and an end at (6,8). With a zero-length edge the end
        // coordinates become NaN.
        float weightD = length / (float) Math.hypot(xD, yD);

        mEnd.x = mStart.x + xD * weightD;
        mEnd.y = mStart.y + yD * weightD;
    }

    public boolean doesPointBelong(EditPoint point) {
        return mStart == point || mEnd == point;
    }

    /**
     * This matrix translates picture at point (0, 0) so that it's top-left
     * corner is situated at point (x1, y1), where (x1, y1) were setup
     * with {@link #setPoints(EditPoint, EditPoint)}.
     */
    private static Matrix sOpsMat = new Matrix();

    /**
     * Moves the padding point of the picture's first frame to the origin, rotates by the edge
     * angle, then places it at the start point. The shared static matrix is returned, so callers
     * must use or copy it before the next matrix() or moveEndPoint() call.
     */
    public Matrix matrix() {
        sOpsMat.reset();
        sOpsMat.setTranslate(-mPicture.first().mXPad, -mPicture.first().mYPad);
        sOpsMat.postRotate(getAngle());
        sOpsMat.postTranslate(mStart.x, mStart.y);
        return sOpsMat;
    }

    public RectF getBoundingBox() {
        RectF box = new RectF();
        // set() alone leaves left greater than right when the end lies left of the start. The two
        // unions widen the box to the real extent: start (10,10) and end (0,0) end up as
        // (0,0,10,10).
        box.set(mStart.x, mStart.y, mEnd.x, mEnd.y);
        box.union(mStart.x, mStart.y);
        box.union(mEnd.x, mEnd.y);
        return box;
    }

    /**
     * Depth of the start point below the base point, so edges nearer the base give smaller values.
     */
    public int getProximity() {
        return mStart.getProximity();
    }

    public float getAngle() {
        // Converted to degrees because Matrix rotations take degrees.
        return (float)Math.toDegrees(
                MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y));
    }

    @Override
    public boolean equals(Object o) {
        EditEdge e = (EditEdge) o;
        // Points are compared in order, start with start and end with end, so the same points in
        // reverse order are not equal.
        return mStart.mId == e.mStart.mId && mEnd.mId == e.mEnd.mId;
    }

    @Override
    public int hashCode() {
        return mStartId + mEndId * 3 * 179;
    }

    public String toString() {
        return "Edge: [" + mStartId + ", " + mEndId + "]";
    }

    public void moveBy(float xOff, float yOff) {
        mStart.x += xOff;
        mStart.y += yOff;
        mEnd.x += xOff;
        mEnd.y += yOff;
    }

    /**
     * Translates the whole edge so that its start lands on (x, y); direction and length stay the
     * same.
     */
    public void move(float x, float y) {
        float xOff = x - mStart.x;
        float yOff = y - mStart.y;
        mStart.x += xOff;
        mStart.y += yOff;
        mEnd.x += xOff;
        mEnd.y += yOff;
    }

    /**
     * Turns the end about the start toward (x, y) by the difference between the target's angle and
     * the end's current angle, so the edge keeps its length. An end 10 units out, aimed at a
     * target 5 units out, stays 10 units from the start.
     */
    public void moveEndPoint(float x, float y) {
        EditPoint mFixedPoint = mStart;
        EditPoint mMovedPoint = mEnd;
        // Skips targets within 1 px of the start on both axes.
        if (Math.abs(mFixedPoint.x - x) < 1.0F && Math.abs(mFixedPoint.y - y) < 1.0F) {
            return;
        }

        double angle = Math.toDegrees(MathUtils.getAngle(mFixedPoint.x, mFixedPoint.y, x, y));
        double oldAngle = Math.toDegrees(MathUtils.getAngle(mFixedPoint.x, mFixedPoint.y, mMovedPoint.x, mMovedPoint.y));

        double oldLength = Math.hypot(mMovedPoint.x - mFixedPoint.x, mMovedPoint.y - mFixedPoint.y);
        double newLength = Math.hypot(x - mFixedPoint.x, y - mFixedPoint.y);

        // Overwrites the shared static matrix, so any matrix earlier returned by matrix() changes
        // here.
        sOpsMat.reset();
        sOpsMat.setRotate((float)(angle - oldAngle), mFixedPoint.x, mFixedPoint.y);
        float[] pts = {mMovedPoint.x, mMovedPoint.y};
        sOpsMat.mapPoints(pts);
        mMovedPoint.x = pts[0];
        mMovedPoint.y = pts[1];
    }

    public int getId() {
        return mId;
    }

    public boolean isFree() {
        // An edge is free when its start is neither the base point nor linked to a parent.
        return !mStart.isBase() && mStart.getParent() == null;
    }

    /**
     * Refuses edges with either point owned by a unit. Otherwise it builds an edge with a new id
     * over copies of both points and carries over the picture id and weight, but not the bitmap
     * matrix or the deleted flag.
     */
    @Override
    protected EditEdge clone() throws CloneNotSupportedException {
        super.clone();
        if (mStart.getOwnUnit() != null || mEnd.getOwnUnit() != null)
            throw new CloneNotSupportedException();

        EditEdge clone = new EditEdge();

        EditPoint start = mStart.copy();
        EditPoint end = mEnd.copy();
        clone.setPictureId(getPictureId());

        clone.mWeight = mWeight;
        clone.setPoints(start, end);
        return clone;
    }
}
