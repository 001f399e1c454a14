/*
 * A skeleton joint: a mutable position, a parent link, a list of descendants, flags (base, fixed,
 * attachable, kinematic stop, selected, deleted) and an optional semantic name. The parent chain
 * ends at the point whose base flag is set. getProximity, isDescendantOf and getDistanceFromParent
 * walk that chain, so every non-base point needs a path through its parents to a base point.
 * Equality and hashing use only mId, so ids must be unique within a unit for sets and list lookups
 * to work.
 */
package com.renlario.stickman.editor2.skeleton.model;

import com.renlario.stickman.editor2.utils.MathUtils;

import java.util.LinkedList;
import java.util.List;

public class EditPoint {

    public float x;
    public float y;
    private EditPoint mParent;
    public boolean mFixed = false;

    public int mAttachable = NON_ATTACHABLE;
    public boolean mKinematicStop = false;

    public static final int NON_ATTACHABLE = 0;
    public static final int ATTACHABLE_MASTER = 1;
    public static final int ATTACHABLE_SLAVE = 2;

    /**
     * Survives copy() while mParent does not; the owning unit rebuilds mParent from this id.
     */
    public int mParentId = -1;

    public String mSemanticName;

    /** List of all points that absolutely depend on this point. */
    protected List<EditPoint> mDescendants = new LinkedList<EditPoint>();

    private boolean mIsBase = false;

    private boolean mSelected = false;

    public int mId = -1;
    private EditUnit mOwnUnit;

    public EditPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies only the position and parent link. It also joins the parent's descendant list, so the
     * source point must have a non-null parent.
     */
    EditPoint(EditPoint point) {
        this.x = point.x;
        this.y = point.y;
        setParent(point.getParent());
    }

    /**
     * Copies ids, flags, mSemanticName and position. Parent, descendants, owning unit and
     * selection are not copied. The owning unit relinks the parent from mParentId.
     */
    protected EditPoint copy() {
        EditPoint p = new EditPoint(x, y);
        p.mParentId = mParentId;
        p.setId(mId);
        p.setBase(isBase());
        p.mFixed = mFixed;
        p.mAttachable = mAttachable;
        p.mKinematicStop = mKinematicStop;
        p.mSemanticName = mSemanticName;
        return p;
    }

    public void copyCoordFrom(EditPoint point) {
        this.x = point.x;
        this.y = point.y;
    }

    /**
     * Also appends this point to the parent's descendants without checking for an existing entry.
     * Repeated calls therefore add it again until EditUnit clears and rebuilds the lists. The
     * parent must be non-null.
     */
    public void setParent(EditPoint parent) {
        mParent = parent;
        mParentId = parent.mId;
        parent.mDescendants.add(this);
    }

    public EditPoint getParent() {
        return mParent;
    }

    public void setFixed(boolean fixed) {
        mFixed = fixed;
    }

    public boolean mDeleted = false;

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setBase(boolean isBase) {
        mIsBase = isBase;
    }

    public boolean isBase() {
        return mIsBase;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setOwnUnit(EditUnit unit) {
        mOwnUnit = unit;
    }

    public EditUnit getOwnUnit() {
        return mOwnUnit;
    }

    /** Returns the number of parents between this point and the most
     * ancestral parent. */
    public int getProximity() {
        // Counts steps up the parent chain to a base point: for base <- a <- b, b gives 2 and the
        // base gives 0. A chain that reaches a null parent before a base point throws
        // NullPointerException.
        EditPoint c = this;
        int result = 0;
        while (!c.isBase()) {
            c = c.getParent();
            ++result;
        }
        return result;
    }

    /** Returns true if the given point is an ancestor of this point. */
    public boolean isDescendantOf(EditPoint point) {
        // A point is never its own ancestor. The walk below stops at the first base point, so the
        // base point is the highest ancestor it can find.
        if (point == this)
            return false;
        EditPoint c = this;
        while (!c.isBase()) {
            c = c.getParent();
            if (c == point) {
                return true;
            }
        }
        return false;
    }

    public float getDistanceFromParent() {
        // The base point gives 0; every other point needs a parent set.
        if (isBase()) return 0;
        float xd = getParent().x - x;
        float yd = getParent().y - y;
        return (float)Math.sqrt(xd*xd + yd*yd);
    }

    /**
     * Component-wise addition in place; minus subtracts the same way.
     */
    public void add(EditPoint point) {
        x += point.x;
        y += point.y;
    }

    public void minus(EditPoint point) {
        x -= point.x;
        y -= point.y;
    }

    public void reset() {
        x = 0.0f;
        y = 0.0f;
    }

    public float distance(EditPoint point) {
        return MathUtils.getLength(x, y, point.x, point.y);
    }

    public float distance(float x, float y) {
        return MathUtils.getLength(this.x, this.y, x, y);
    }

    @Override
    public boolean equals(Object o) {
        EditPoint p = (EditPoint) o;
        // Points with the same id are equal whatever their positions.
        return mId == p.mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
