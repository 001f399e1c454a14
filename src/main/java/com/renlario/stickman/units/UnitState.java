/*
 * Holds one unit's pose: its points, the edges derived from them, and its scale, alpha, flip,
 * face, asset-state and arrange values. Points are inserted first. doLinkage then connects each
 * non-base point to its parent by id and rebuilds the sorted edge list, which stays empty until
 * then and is not updated by insertPoint. Geometry changes move point coordinates in place, and
 * can optionally carry slave units along.
 */
package com.renlario.stickman.units;

import android.graphics.Matrix;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.MatrixUtils;

import java.util.LinkedList;
import java.util.List;

public class UnitState{
    public AbstractMeta mMeta;
    public List<UPoint> mPoints;
    public List<UEdge> mEdges;
    public float
        mScale,
        mAlpha;
    public boolean
        mFlipped;
    public int
        mFaceId,
        mAssetsState,
        mArrange;

    public UnitState(){
        mPoints = new LinkedList<UPoint>();
        // Immutable and empty until sortEdges replaces it.
        mEdges = ImmutableList.of();
        mScale = 1f;
        mAlpha = 1f;
        mFlipped = false;
        mFaceId = -1;
        mAssetsState = 0;
        mArrange = 0;
    }

    public UnitState copy(boolean needPoints) {
        UnitState clone = new UnitState();
        clone.set(this, needPoints);
        return clone;
    }

    private void reset(){
        mFlipped = false;
        mScale = 1f;
        mAlpha = 1f;
        mFaceId = -1;
        mAssetsState = 0;
        mArrange = 0;
        mMeta = null;
        mPoints.clear();
        mEdges = ImmutableList.of();
    }

    /**
     * Copies the scalar fields, then copies each source point's values into the existing point
     * with the same id, keeping this state's own point objects. Point counts must match or
     * checkState throws, and findPointById throws when an id is missing.
     */
    public void setReusingPoints(UnitState source) {
        mFlipped = source.mFlipped;
        mScale = source.mScale;
        mAlpha = source.mAlpha;
        mFaceId = source.mFaceId;
        mAssetsState = source.mAssetsState;
        mArrange = source.mArrange;
        if (source.mMeta != null)
            mMeta = source.mMeta.copy();

        Preconditions.checkState(source.mPoints.size() == mPoints.size());
        for (UPoint point : source.mPoints) {
            point.copyTo(findPointById(point.id));
        }
    }

    /**
     * Replaces everything. With needPoints false the result has no points, and in both cases the
     * edges stay empty until doLinkage runs.
     */
    public void set(UnitState source, boolean needPoints) {
        reset();

        mFlipped = source.mFlipped;
        mScale = source.mScale;
        mAlpha = source.mAlpha;
        mFaceId = source.mFaceId;
        mAssetsState = source.mAssetsState;
        mArrange = source.mArrange;
        if (source.mMeta != null)
            mMeta = source.mMeta.copy();

        if(needPoints){
            for(UPoint point : source.mPoints){
                insertPoint(point.copy());
            }
        }
    }

    public void setOwnUnit(@Nullable Unit unit) {
        for(UPoint point : mPoints){
            point.setOwnUnit(unit);
        }
    }

    /**
     * Moves each point away from the fixed point by the factor, p = fix - (fix - p) * value; for
     * example, fix 0, x 10 and value 2 give x 20. mScale accumulates the factor.
     */
    public void scaleBy(float fix_x, float fix_y, float value) {
        for (UPoint p : mPoints) {
            float dx = fix_x - p.x;
            float dy = fix_y - p.y;
            p.x = fix_x - dx * value;
            p.y = fix_y - dy * value;
        }
        mScale *= value;
    }

    /**
     * Sets an absolute scale. It first undoes the current one, since scaling by 1 / mScale also
     * brings mScale back to 1, then scales by value. For example, with mScale 2 and value 3,
     * points shrink by half and then grow threefold, a net 1.5, and mScale ends at 3. mScale must
     * not be zero.
     */
    public void scaleAt(float fix_x, float fix_y, float value) {
        scaleBy(fix_x, fix_y, 1f / mScale);
        mScale = value;
        for (UPoint p : mPoints) {
            float dx = fix_x - p.x;
            float dy = fix_y - p.y;
            p.x = fix_x - dx * mScale;
            p.y = fix_y - dy * mScale;
        }
    }

    public void rotate(float degrees, float center_x, float center_y) {
        // The shared matrix from MatrixUtils is reset before each use, and rotation always carries
        // slave units along.
        Matrix matrix = MatrixUtils.matrix();
        matrix.reset();
        matrix.setRotate(degrees, center_x, center_y);
        applyMatrix(matrix, true);
    }

    public void shiftBy(float dx, float dy, boolean includeSlave) {
        Matrix matrix = MatrixUtils.matrix();
        matrix.reset();
        matrix.setTranslate(dx, dy);
        applyMatrix(matrix, includeSlave);
    }

    public void applyMatrix(Matrix matrix, boolean includeSlave) {
        for (UPoint point : mPoints) {
            point.map(matrix);
            // and slave descendants too
            if (includeSlave && point.hasSlave()) {
                point.getSlave().mState.applyMatrix(matrix, includeSlave);
            }
        }
    }

    public void insertPoint(UPoint point) {
        mPoints.add(point);
    }

    /**
     * Each edge is built from a point's parent, so every mParentId must name a point already in
     * mPoints before the edges are rebuilt.
     */
    public void doLinkage() {
        for(UPoint point : mPoints) {
            if (point.isBase())
                continue;

            point.setParent(findPointById(point.mParentId));
        }
        sortEdges();
    }

    public void doLinkage(Scene scene, String unitName) {
        for(UPoint point : mPoints) {
            if (point.isBase())
                continue;

            point.setParent(findPointById(point.mParentId));
        }
        sortEdges(scene, unitName);
    }

    /**
     * Throws NoSuchElementException when no point has the id, as Guava's Iterables.find does.
     */
    public UPoint findPointById(final int id) {
        return Iterables.find(mPoints, new Predicate<UPoint>(){
            @Override
            public boolean apply(UPoint p) {
                return p.getId() == id;
            }
        });
    }

    public UPoint findPointBySemanticName(final String id) {
        return Iterables.find(this.mPoints, new Predicate<UPoint>() {
            @Override
            public boolean apply(UPoint p) {
                return id.equals(p.mSemanticName);
            }
        });
    }

    public UPoint getBase() {
        return Iterables.find(mPoints, UPoint::isBase);
    }

    /**
     * Returns absent instead of throwing when there is no base point.
     */
    public Optional<UPoint> tryGetBase() {
        return Iterables.tryFind(mPoints, UPoint::isBase);
    }

    /**
     * Matches an edge in either direction and throws when none matches.
     */
    public UEdge findEdgeByPointsId(final int start, final int end){
        return Iterables.find(mEdges, new Predicate<UEdge>() {
            @Override
            public boolean apply(UEdge o) {
                return (o.mStart.getId() == start && o.mEnd.getId() == end) ||
                        (o.mStart.getId() == end && o.mEnd.getId() == start);
            }
        });
    }

    /**
     * Builds one edge per non-base point, running from its parent to the point, ordered by
     * UEdge.LayerComparator.
     */
    public void sortEdges(){
        mEdges = FluentIterable.from(
                FluentIterable.from(mPoints)
                        .filter(point -> !point.isBase())
                        .transform(point -> new UEdge(point.getParent(), point))
        ).toSortedList(new UEdge.LayerComparator());

    }

    /**
     * Builds the same edges, ordered by LayerComparator2, which is given the scene, the unit name
     * and this state to decide layering.
     */
    public void sortEdges(Scene scene, String unitName){
        FluentIterable iter = FluentIterable.from(mPoints).filter(point -> !point.isBase())
                .transform(point -> new UEdge(point.getParent(), point));
        UEdge.LayerComparator2 require_layer = new UEdge.LayerComparator2();
        require_layer.mScene = scene;
        require_layer.mUnitName = unitName;
        require_layer.mUnitState = this;
        mEdges = FluentIterable.from(iter).toSortedList(require_layer);
    }
}
