/*
 * Holds one joint of a unit's skeleton: its coordinates, its id in the host unit, a parent link
 * leading up to a base point, an orientation, optional rotation limits and attachment data.
 * Hierarchy queries walk the parent chain until a point reports isBase, so every chain must end at
 * a base point. rotation gives the turn relative to the parent's orientation. The constraint
 * checks compare that turn with the limits, within ROTATION_PRECISION. The deprecated methods ask
 * the host unit's frame about master and slave links.
 */
package com.renlario.stickman.units;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlario.stickman.utils.MathUtils;

public class UPoint {
    public float x, y;

    public String mSemanticName, mAttachedUnitName;
    public boolean mFixed = false, mKinematicStop;
    private boolean mConstrained;
    private float mMinRotation, mMaxRotation;
    private UPoint  mParent;
    public int mParentId = -1;
    private Unit mHostUnit;
    private boolean mIsBase = false;
    public float orientation;
    ATTACH mAttachable = ATTACH.NON_ATTACHABLE;
    public int mAttachedId = -1;
    /**
     * Matches the -1 default of mAttachedId.
     */
    public static final int UNATTACHED_STATE = -1;

    // identifier of the point within its host unit
    protected int id = -1;
    static final float ROTATION_PRECISION = 0.0001f;

    /**
     * Used only by copy, which then fills the fields through copyTo.
     */
    private UPoint() {}

    public UPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public UPoint(UPoint source) {
        this.x = source.x;
        this.y = source.y;
        // Copies only the position and the parent link; id, base flag, limits and attachment data
        // keep their defaults.
        setParent(source.getParent());
    }

    public UPoint copy() {
        UPoint result = new UPoint();
        copyTo(result);
        return result;
    }
    /**
     * Copies the id and mParentId but not the mParent object, the host unit or the orientation, so
     * a copy must be linked into a hierarchy again.
     */
    public void copyTo(UPoint target) {
        target.x = this.x;
        target.y = this.y;
        target.mParentId = mParentId;
        target.setId(id);
        target.setBase(isBase());
        target.setConstrained(mConstrained);
        target.setMinRotation(mMinRotation);
        target.setMaxRotation(mMaxRotation);
        target.mKinematicStop = mKinematicStop;
        target.mFixed = mFixed;
        target.mSemanticName = mSemanticName;
        target.mAttachable = mAttachable;
        target.mAttachedId = mAttachedId;
        target.mAttachedUnitName = mAttachedUnitName;
    }

    @Override
    public String toString() {
        return "UPoint{" +
                (getHostUnit() == null ? "free" : getHostUnit().getName()) + "&" +
                getId() +
                ", x=" + x +
                ", y=" + y +
                ", mFixed=" + mFixed +
                ", mIsBase=" + mIsBase  +
                ", orientation=" + orientation  +
                '}';
    }

    public void setParent(UPoint point) {
        this.mParent = point;
    }

    public UPoint getParent() {
        return mParent;
    }

    public void setFixed (boolean value) {
        mFixed = value;
    }

    public void setId (int value) {
        id = value;
    }

    public int getId() {return id;}

    public void setBase(boolean value) { mIsBase = value;}

    public boolean isBase() { return mIsBase; }

    public void setOwnUnit(Unit unit) { mHostUnit = unit; }

    public Unit getHostUnit() { return mHostUnit; }

    /**
     * number of steps up to the base point
     * @return steps to the very base point
     */
    int getProximity() {
        // With base B, child C and grandchild G, G returns 2 and B returns 0. A chain with no base
        // point reaches a null parent and fails.
        int cur = 0;
        UPoint p = this;
        while (!p.isBase()) {
            p = p.getParent();
            cur++;
        }
        return cur;
    }

    /**
     * is the point a descendant of given point
     * @param p ancestor point
     * @return boolean
     */
    boolean isDescendantOf(UPoint p) {
        UPoint cur = this;
        // The check starts at the parent, so a point is not its own descendant, and a base point
        // descends from nothing.
        while (!cur.isBase()) {
            cur = cur.getParent();
            if (cur == p) return true;
        }
        return false;
    }

    public void translate(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public boolean isFixed() {
        return mFixed;
    }

    public void reset() {
        x = 0.0f;
        y = 0.0f;
    }

    /**
     * is the point currently "master" point of any unit
     * @return boolean
     */
    @Deprecated
    public boolean hasSlave() {
        return getHostUnit().getOwnFrame().mSlavesStr.hasSlave(this);
    }

    @Deprecated
    public boolean isVacant() {
        return getHostUnit().getOwnFrame().mSlavesStr.isVacant(this);
    }

    @Deprecated
    public Unit getSlave() {
        return getHostUnit().getOwnFrame().mSlavesStr.getSlave(this);
    }

    @Deprecated
    public UPoint getAttached() {
        return getHostUnit().getOwnFrame().mSlavesStr.masterPointOf(getHostUnit());
    }

    public float distance(UPoint other) {
        return MathUtils.getLength(x, y, other.x, other.y);
    }

    public float distance(PointF point) {
        return MathUtils.getLength(x, y, point.x, point.y);
    }

    public PointF coordinates() {
        return new PointF(x, y);
    }

    public void map(Matrix m) {
        // Matrix.mapPoints works on an array, so the coordinates are copied out, mapped and
        // written back in place.
        float[] point = new float[2];
        point[0] = x;
        point[1] = y;
        m.mapPoints(point);
        x = point[0];
        y = point[1];
    }

    public float rotation() {
        if (isBase()) {
            return 0;
        }
        // The orientation is first passed through MathUtils.normalizeAngle against the parent's
        // orientation. Subtracting the parent's orientation then gives the turn relative to it.
        float parentRotation = getParent().orientation;
        float angle = MathUtils.normalizeAngle(orientation, parentRotation);
        return angle - parentRotation;
    }

    public float getMinRotation() {
        return mMinRotation;
    }

    public void setMinRotation(float minRotation) {
        this.mMinRotation = minRotation;
    }

    public float getMaxRotation() {
        return mMaxRotation;
    }

    public void setMaxRotation(float maxRotation) {
        this.mMaxRotation = maxRotation;
    }

    public boolean isConstrained() {
        return mConstrained;
    }

    public void setConstrained(boolean constrained) {
        mConstrained = constrained;
    }

    public boolean minConstraintMet() {
        // Points without limits pass every check. With a minimum of 10, a rotation of 9.99995 both
        // meets and hits it, because the 0.00005 gap is within ROTATION_PRECISION.
        return !isConstrained() || rotation() - getMinRotation() >= -ROTATION_PRECISION;
    }

    public boolean maxConstraintMet() {
        return !isConstrained() || rotation() - getMaxRotation() <= ROTATION_PRECISION;
    }

    public boolean minConstraintHit() {
        return !isConstrained() || Math.abs(rotation()-getMinRotation()) < ROTATION_PRECISION;
    }

    public boolean maxConstraintHit() {
        return !isConstrained() || Math.abs(rotation()-getMaxRotation()) < ROTATION_PRECISION;
    }

    /**
     * Each kind carries a fixed number from 0 to 2, returned by getValue.
     */
    public enum ATTACH {
        NON_ATTACHABLE(0), ATTACHABLE_MASTER(1), ATTACHABLE_SLAVE(2);
        private final int id;
        ATTACH(int id) { this.id = id; }
        public int getValue() { return id; }
    }
}
