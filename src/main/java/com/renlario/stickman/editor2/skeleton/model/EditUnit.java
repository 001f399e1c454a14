/*
 * A skeleton being edited: a flat list of points, one edge per non-base point joining it to its
 * parent, free edges kept apart, an active edge and metadata. Parent links are stored as ids and
 * turned back into object links by setParentsAndDescendants; linkEdges then rebuilds the edges
 * from those links. Copies and undo frames go through set(), which copies the points, relinks them
 * and then carries each edge's weight and picture across by point ids. Adding, attaching and
 * deleting points all end by recomputing the descendant lists that move() and deletion rely on.
 */
package com.renlario.stickman.editor2.skeleton.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EditUnit implements Cloneable {

    /**
     * Points in insertion order; the base point is found by its flag, not by its position.
     */
    public List<EditPoint> mPoints = new LinkedList<EditPoint>();
    /**
     * List order is the draw order, and the weights mirror it.
     */
    public List<EditEdge> mEdges = new LinkedList<EditEdge>();
    public List<EditEdge> mFreeEdges = new LinkedList<EditEdge>();

    public String mName;

    public EditEdge mActiveEdge;

    /**
     * tryAttach doubles this value, so it snaps within 70 units.
     */
    public static final int ATTACH_RADIUS = 35;

    /** Name of the package where this unit was saved. */
    public String mPack = "@";
    public UnitMeta mMeta = new UnitMeta();

    private EditUnit() {}

    /**
     * Drags a point and its whole subtree by the same offset; the base point never moves. This
     * needs mDescendants to hold descendants at every depth, which setParentsAndDescendants
     * builds.
     */
    public void move(EditPoint point, float x, float y) {
        if (point.isBase())
            return;
        float xOff = x - point.x;
        float yOff = y - point.y;
        point.x += xOff;
        point.y += yOff;
        for (EditPoint p : point.mDescendants) {
            p.x += xOff;
            p.y += yOff;
        }
    }

    /**
     * Each moved point keeps its offset from the finger point. With the finger at (10,10), p at
     * (15,10) and target (20,20), p goes to (25,20). The finger is updated last because the loop
     * reads its old position.
     */
    public void move(Set<EditPoint> moved, EditPoint finger, float x, float y) {
        if (moved.contains(getBasePoint()))
            return;
        for (EditPoint p : moved) {
            if (p != finger) {
                float dx = finger.x - p.x;
                float dy = finger.y - p.y;
                p.x = x - dx;
                p.y = y - dy;
            }
        }
        finger.x = x;
        finger.y = y;
    }

    public void moveWhole(float xOff, float yOff) {
        for (EditPoint p : mPoints) {
            p.x += xOff;
            p.y += yOff;
        }
    }

    public void updateAssets() {
        for (EditEdge e : mEdges) {
            e.setPictureId(e.getPictureId());
        }
    }

    /**
     * Flags the point, its incoming edge and, recursively, every descendant. Removal happens in a
     * separate pass, so no list is changed while the recursion walks it.
     */
    private void markDescendantsAsDeleted(EditPoint point) {
        point.mDeleted = true;
        EditEdge e = getUpperEdgeOf(point);
        if (e != null) {
            e.mDeleted = true;
        }
        for (EditPoint d : point.mDescendants)
            markDescendantsAsDeleted(d);
    }

    private void deleteMarkedDescendants() {
        for (Iterator<EditPoint> iter = mPoints.iterator(); iter.hasNext();) {
            EditPoint point = iter.next();
            if (point.mDeleted) {
                // Each flagged point is unlinked from its parent here, which needs a non-null
                // parent.
                point.getParent().mDescendants.remove(point);
                iter.remove();
            }
        }
        for (Iterator<EditEdge> iter = mEdges.iterator(); iter.hasNext();) {
            EditEdge e = iter.next();
            if (e.mDeleted)
                iter.remove();
        }
    }

    public void deletePoint(EditPoint point) {
        markDescendantsAsDeleted(point);
        deleteMarkedDescendants();
        // Rebuilt because removed points can still sit in the descendant lists of surviving
        // ancestors above the direct parent.
        setParentsAndDescendants();
    }

    /**
     * Adds a child 40 units from point. Under an existing edge, the direction is the edge angle
     * plus a random multiple of 30 degrees (0 to 330). With no incoming edge, as for the base
     * point, the child goes 120 units along x.
     */
    public EditPoint addPointWithEdge(EditPoint point) {
        EditPoint toAdd = null;
        EditEdge existingEdge = getUpperEdgeOf(point);

        float xOff;
        float yOff;
        if (existingEdge != null) {
            double angle = Math.toRadians(30 * (int)(Math.random() * 12) + existingEdge.getAngle());
            xOff = (float)(EditEdge.DEFAULT_LENGTH * Math.sin(angle));
            yOff = (float)(EditEdge.DEFAULT_LENGTH * Math.cos(angle));
        } else {
            xOff = EditEdge.DEFAULT_LENGTH * 3;
            yOff = 0;
        }
        toAdd = new EditPoint(point.x + xOff, point.y + yOff);
        // One more than the largest current id, so the new id cannot clash even when deletions
        // have left gaps.
        toAdd.mId = getNewId();
        toAdd.setOwnUnit(this);
        toAdd.setParent(point);
        EditEdge newEdge = new EditEdge();
        newEdge.setPoints(point, toAdd);
        mPoints.add(toAdd);
        mEdges.add(newEdge);
        setParentsAndDescendants();
        return toAdd;
    }

    public EditEdge getUpperEdgeOf(EditPoint point) {
        for (EditEdge edge : mEdges) {
            if (edge.mEnd == point) {
                return edge;
            }
        }
        return null;
    }

    public Set<EditEdge> getImmediateBottomEdgesOf(EditPoint point) {
        Set<EditEdge> result = new HashSet<EditEdge>();
        for (EditEdge edge : mEdges) {
            if (edge.mStart == point)
                result.add(edge);
        }
        return result;
    }

    /**
     * For each descendant at any depth, adds the edge to that descendant's own parent, so the
     * result covers the whole subtree below point. A lookup that finds no edge adds null.
     */
    public Set<EditEdge> getAllBottomEdgesOf(EditPoint point) {
        Set<EditEdge> result = new HashSet<EditEdge>();
        if (point.mDescendants == null)
            return result;
        for (EditPoint p : point.mDescendants)
            result.add(findEdgeByPointsId(p.mParentId, p.mId));
        return result;
    }

    /**
     * An empty point list gives 0.
     */
    private int getNewId() {
        int max = -1;
        for (EditPoint p : mPoints) {
            if (p.mId > max)
                max = p.mId;
        }
        return max + 1;
    }

    public EditPoint getBasePoint() {
        for (EditPoint p : mPoints) {
            if (p.isBase())
                return p;
        }
        return null;
    }

    /**
     * Base point at the origin with id 0; withPoint adds one child 120 units along x.
     */
    public static EditUnit makeInitUnit(boolean withPoint) {
        EditUnit unit = new EditUnit();
        EditPoint initial = new EditPoint(0, 0);
        initial.setBase(true);
        initial.setOwnUnit(unit);
        initial.mId = 0;
        unit.mPoints.add(initial);
        if (!withPoint)
            return unit;
        unit.addPointWithEdge(initial);
        return unit;
    }

    public static EditUnit makeEmpty() {
        return new EditUnit();
    }

    /**
     * Same setup as makeInitUnit without the child, but on this object; mMeta, mPack and
     * mActiveEdge are left as they are.
     */
    public void reset() {
        clear();
        EditUnit newUnit = this;
        EditPoint initial = new EditPoint(0, 0);
        initial.setBase(true);
        initial.setOwnUnit(newUnit);
        initial.mId = 0;
        newUnit.mPoints.add(initial);
    }

    /**
     * Leaves mActiveEdge, mPack and mMeta untouched.
     */
    public void clear() {
        mName = "";
        mPoints.clear();
        mEdges.clear();
        mFreeEdges.clear();
    }

    protected EditUnit copy() {
        EditUnit newUnit = new EditUnit();
        newUnit.set(this);
        return newUnit;
    }

    /**
     * The order matters. Points must be copied before parents can be resolved by id, parents must
     * be resolved before edges can be linked, and edges must exist before weights and pictures are
     * matched by point ids. A free edge whose points belong to a unit throws, and the catch then
     * leaves this unit part-filled.
     */
    public void set(EditUnit unit) {
        clear();
        try {
            for (EditPoint p : unit.mPoints) {
                EditPoint copy = p.copy();
                copy.setOwnUnit(this);
                mPoints.add(copy);
            }
            setParentsAndDescendants();
            linkEdges();
            unit.copyEdgesDataTo(this);
            for (EditEdge e : unit.mFreeEdges) {
                mFreeEdges.add(e.clone());
            }

            mMeta.set(unit.mMeta);
        }  catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds links and edges after points have changed, then puts the new edges in the old edge
     * order, carrying over each weight and picture. Edges with no old match go last, and an edge
     * matched twice is kept once.
     */
    public void updateInternalState() {
        List<EditEdge> oldEdges = mEdges;
        setParentsAndDescendants();
        linkEdges();
        List<EditEdge> ordered = new LinkedList<EditEdge>();
        for (EditEdge old : oldEdges) {
            EditEdge e = findEdgeByPointsId(old.mStart.mId, old.mEnd.mId);
            if (e != null && !ordered.contains(e)) {
                e.mWeight = old.mWeight;
                e.setPictureId(old.getPictureId());
                ordered.add(e);
            }
        }
        for (EditEdge e : mEdges) {
            if (!ordered.contains(e))
                ordered.add(e);
        }
        mEdges = ordered;
    }

    /**
     * Two passes. The first resolves each object parent from mParentId. The second clears each
     * descendant list, including what setParent appended in the first pass, and refills it with
     * every point whose parent chain reaches this one, which costs quadratic time in the point
     * count.
     */
    private void setParentsAndDescendants() {
        for (EditPoint point : mPoints) {
            if (point.isBase())
                continue;
            point.setParent(findPointById(point.mParentId));
        }
        for (EditPoint point : mPoints) {
            point.mDescendants.clear();
            for (EditPoint p : mPoints) {
                if (p.isDescendantOf(point)) {
                    point.mDescendants.add(p);
                }
            }
        }
    }

    /**
     * Replaces the edge list with new edges from each parent to its child, so weights, pictures
     * and edge ids must be copied back afterwards.
     */
    private void linkEdges() {
        mEdges = new LinkedList<EditEdge>();
        for (EditPoint point : mPoints) {
            if (point.isBase())
                continue;
            EditEdge e = new EditEdge();
            e.setPoints(point.getParent(), point);
            mEdges.add(e);
        }
    }

    /**
     * Edges are matched by point ids, which source and copy share; the copy is then sorted by the
     * weights carried across.
     */
    private void copyEdgesDataTo(EditUnit copy) {
        for (EditPoint point : mPoints) {
            if (point.isBase())
                continue;
            EditEdge e = findEdgeByPointsId(point.mId, point.getParent().mId);
            EditEdge foundEdge = copy.findEdgeByPointsId(point.mId, point.getParent().mId);
            if (foundEdge != null) {
                foundEdge.mWeight = e.mWeight;
                foundEdge.setPictureId(e.getPictureId());
            }
        }
        copy.sortEdgesByWeights();
    }

    public EditPoint findPointById(int id) {
        for (EditPoint point : mPoints) {
            if (point.getId() == id)
                return point;
        }
        return null;
    }

    /**
     * Matches an edge in either direction.
     */
    public EditEdge findEdgeByPointsId(int id1, int id2) {
        EditPoint c1 = findPointById(id1);
        EditPoint c2 = findPointById(id2);
        for (EditEdge edge : mEdges) {
            if (edge.mStart == c1 && edge.mEnd == c2
                    || edge.mStart == c2 && edge.mEnd == c1)
                return edge;
        }
        return null;
    }

    /**
     * Snaps a loose edge onto the nearest unit point within 70 units of its start. The edge is
     * shifted by that offset, its start is replaced by the found point, and its end becomes a new
     * child with a fresh id. A start 50 units from one point and 60 from another attaches to the
     * first. With no point in range it returns false and leaves the edge unchanged.
     */
    public boolean tryAttach(EditEdge edge) {
        boolean found = false;
        EditPoint foundPoint = null;
        EditPoint point = edge.mStart;
        float foundDist = Float.MAX_VALUE;
        float minOffset[] = {0, 0};
        for (EditPoint p : mPoints) {
            float dist = point.distance(p);
            if (dist < ATTACH_RADIUS * 2 && dist < foundDist) {
                found = true;
                foundPoint = p;
                foundDist = dist;
                minOffset[0] = p.x - point.x;
                minOffset[1] = p.y - point.y;
            }
        }
        if (!found)
            return false;

        edge.moveBy(minOffset[0], minOffset[1]);
        edge.mStart = foundPoint;
        edge.mEnd.setId(getNewId());
        edge.mEnd.setParent(foundPoint);
        edge.mEnd.setOwnUnit(this);
        mPoints.add(edge.mEnd);
        mEdges.add(edge);
        setParentsAndDescendants();

        return true;
    }

    /**
     * Edge's point B is leaf when it has no dependent points.
     */
    public boolean isLeaf(EditEdge edge) {
        return edge.mEnd.mDescendants.isEmpty();
    }

    public boolean canMoveOrder(EditEdge edge, boolean forward) {
        if (edge == null)
            return false;
        int i = mEdges.indexOf(edge);
        if (forward && i == mEdges.size() - 1)
            return false;
        if (!forward && i == 0)
            return false;
        return true;
    }

    /**
     * Records an undo frame before swapping the edge with its neighbour, then renumbers every
     * weight to match the new order.
     */
    public void doMoveOrder(EditEdge edge, boolean forward) {
        if (!canMoveOrder(edge, forward))
            return;
        UnitDrawingScene.getInstance().writeUndo();
        int i = mEdges.indexOf(edge);
        if (forward) {
            mEdges.remove(i);
            mEdges.add(i + 1, edge);
        } else {
            mEdges.remove(i);
            mEdges.add(i - 1, edge);
        }
        autoAssignWeights();
    }

    void autoAssignWeights() {
        for (int i = 0; i < mEdges.size(); ++i) {
            mEdges.get(i).mWeight = i;
        }
    }

    public void sortEdgesByWeights() {
        // Collections.sort is stable, so edges with equal weights keep their relative order.
        Collections.sort(mEdges, (first, second) -> first.mWeight - second.mWeight);
    }

    /**
     * At most one point carries "head". Setting one clears it on all others; clearing one leaves
     * the others as they are.
     */
    public void setFaceable(EditPoint point, boolean faceable) {
        // The base point cannot be named head.
        if (point.isBase())
            return;
        for (EditPoint p : mPoints)
            if (faceable || p == point)
                p.mSemanticName = null;
        if (faceable) {
            point.mSemanticName = "head";
        }
    }
}
