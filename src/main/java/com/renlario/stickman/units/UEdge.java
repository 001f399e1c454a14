/*
 * Links two UPoints of a unit and reports the link's length, its angle in degrees, whether it
 * starts at a base point, and its drawing weight from the scene. Equality and hashing use the
 * point ids copied at construction, so direction matters and later id changes are not seen. The
 * comparators sort edges in ascending order, either by the start point's steps to the base or by
 * weight.
 */
package com.renlario.stickman.units;

import com.renlario.stickman.utils.MathUtils;

import java.util.Comparator;

/**
 * Edge between a start and an end point of a unit.
 */
public class UEdge {
    public String mName = "";
    public UPoint mStart, mEnd;
    private int mStartId, mEndId;

    public UEdge(UPoint start, UPoint end) {
        mStart = start;
        mEnd = end;
        mStartId = mStart.getId();
        mEndId = mEnd.getId();
    }

    public double getLength() {
        return Math.hypot(mStart.x - mEnd.x, mStart.y- mEnd.y);
    }

    @Override
    public String toString() {
        return "Edge[" + mName + "], start:" + mStart + ", end:" + mEnd;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean doesPointBelong (UPoint p) {
        return mStart == p || mEnd == p;
    }

    public boolean isRootEdge() {
        return mStart.isBase();
    }

    private int getProximity() { return mStart.getProximity(); }

    public float getAngle() {
        return (float) Math.toDegrees(MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y));
    }

    public int getWeight() {
        int result;
        // The end point must have a host unit with a scene. The lookup key is the unit name
        // without its number, both ids, the assets state and the flip flag.
        Unit unit = mEnd.getHostUnit();
        result = unit.getScene().getEdgeWeight(SceneHelper.removeNumber(unit.getName()),
                mStartId, mEndId, unit.getAssetsState(), unit.isFlipped());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UEdge)) return false;
        UEdge other = (UEdge) obj;
        return other.mStartId == mStartId && other.mEndId == mEndId;
    }

    @Override
    public int hashCode() {
        // Edge 2→5 hashes to 2*1337+5 = 2679, while 5→2 gives 6687.
        return mStartId * 1337 + mEndId;
    }

    /**
     * comparator sorting edges by proximity to the base points
     * the closer edge is to the base point - the lower is its 'layer'
     */
    public static class ProximityComparator implements Comparator<UEdge>
    {
        @Override
        public int compare(UEdge edge1, UEdge edge2)
        {
            return edge1.getProximity() - edge2.getProximity();
        }
    }

    /**
     * comparator sorting edges by weight, lower weight first
     */
    public static class LayerComparator implements Comparator<UEdge>
    {
        @Override
        public int compare(UEdge edge1, UEdge edge2)
        {
            return edge1.getWeight() - edge2.getWeight();
        }
    }

    /**
     * Does the same lookup as getWeight, but from fields the caller fills in rather than from the
     * end point's host unit. All three fields must be set before sorting.
     */
    public static class LayerComparator2 implements Comparator<UEdge> {
        UnitState mUnitState;
        Scene mScene;
        String mUnitName;
        @Override
        public int compare(UEdge edge1, UEdge edge2) {
            return getWeight(edge1) - getWeight(edge2);
        }

        public int getWeight(UEdge edge) {
            return mScene.getEdgeWeight(SceneHelper.removeNumber(mUnitName),
                            edge.mStartId, edge.mEndId,
                            mUnitState.mAssetsState, mUnitState.mFlipped);
        }
    }

}
