/*
 * Models one figure on a frame as points and edges held in a UnitState, and handles moving,
 * rotating, scaling, flipping, fading and attaching it. The host Frame provides the scene, the
 * selection and the slaves registry (mSlavesStr), which records which units hang from which master
 * points. Most transforms change this unit's state and then carry the change to its slave units.
 * The bounding box is cached and rebuilt from edge bitmaps, own points and slave bitmaps, and
 * updateBoundingBox also refreshes any UI handlers. After the state is replaced,
 * updateInternalState must run so that links, the descendant cache used by simpleMove and the
 * metadata match the new points.
 */
package com.renlario.stickman.units;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Pair;

import com.renlario.stickman.units.handlers.ui.MoveHandler;
import com.renlario.stickman.units.handlers.ui.RotateHandler;
import com.renlario.stickman.units.handlers.ui.ScaleHandler;
import com.renlario.stickman.units.kinematics.Fabrik;
import com.renlario.stickman.units.manifest.ItemInformation;
import com.renlario.stickman.utils.MathUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.MatrixUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Natural order is by arrange value, so sorting a list of units puts them in arrange order.
 */
public class Unit implements Comparable<Unit> {

    /**
     * Distance added to both axes in detach, so a detached unit does not sit on the master point
     * it just left.
     */
    public static final int ATTACH_RADIUS = 25;

    public UnitState mState;

    /**
     * Filled on the first getBasePoint call and returned as is after that.
     */
    public UPoint mBasePoint;

    /**
     * Two corners: index 0 holds the minimum x and y, index 1 the maximum x and y. It stays null
     * until first computed.
     */
    public UPoint[] mBoundingBox;

    @Deprecated
    public boolean mExposeMPoints = false;

    @Deprecated
    public boolean mExposeSPoint = false;

    @Deprecated
    protected boolean mIsActive;

    public boolean mUseKinematics;

    /**
     * Maps a point id to every point that isDescendantOf that point. simpleMove rotates these
     * along with the dragged point.
     */
    public ListMultimap<Integer, UPoint> mDescendants;

    private Frame mHostFrame;

    private MoveHandler mMoveHandler;
    private ScaleHandler mScaleHandler;
    private RotateHandler mRotateHandler;

    private String mName;

    protected UnitsFactory.TYPE mType;

    public Unit(Frame frame) {
        mState = new UnitState();
        mIsActive = false;
        mUseKinematics = false;
        mDescendants = MultimapBuilder.hashKeys().arrayListValues().build();
        mHostFrame = frame;
        mType = UnitsFactory.TYPE.UNIT;
    }

    public boolean isFlipped() {
        return mState.mFlipped;
    }

    public void setFlipped(boolean flipped) {
        mState.mFlipped = flipped;
    }

    public void setArrange(int arrange) {
        mState.mArrange = arrange;
    }

    public int getArrange() {
        return mState.mArrange;
    }

    public int getAssetsState() {
        return mState.mAssetsState;
    }

    public void setAssetsState(int newState) {
        mState.mAssetsState = newState;
    }

    public float getAlpha() {
        return mState.mAlpha;
    }

    /**
     * Alpha is capped at 1 but has no lower bound. Slaves get the capped value with applyToSlaves
     * false, so this loop is the only place that spreads it.
     */
    public void setAlpha(float alpha, boolean applyToSlaves) {
        mState.mAlpha = alpha > 1 ? 1 : alpha; // Alpha max is 1
        if (applyToSlaves)
            for (Unit slave : getAllSlaves()) {
                slave.setAlpha(mState.mAlpha, false);
            }
    }

    public Frame getOwnFrame() {
        return mHostFrame;
    }

    public Unit setOwnFrame(@Nonnull Frame frame) {
        mHostFrame = frame;
        return this;
    }

    public Scene getScene() { return mHostFrame.getScene(); }

    public String getName() { return mName; }

    public void setName(String mName) { this.mName = mName; }

    /**
     * Reads the text after the last '#', so "arm#3" gives 3 and a name without '#' gives 0. A
     * suffix that is not a number throws NumberFormatException.
     */
    public int getNumber() {
        String name = mName;
        if (name.contains("#")) {
            String[] tmp = name.split("#");
            return Integer.parseInt(tmp[tmp.length - 1]);
        }
        else
            return 0;
    }

    /**
     * Strips any existing number first. Number 0 leaves the bare name, which matches getNumber
     * returning 0 for names without '#'.
     */
    public String setNumber(int number) {
        String nameClean = SceneHelper.removeNumber(getName());
        String name = nameClean + ((number == 0) ? "" : "#" + number);
        setName(name);
        return name;
    }

    public Face getFace() { return getScene().faces().findFaceById(getFaceId()); }

    public int getFaceId() { return mState.mFaceId; }

    public void setFaceId(int mFaceId) { mState.mFaceId = mFaceId; }

    public boolean isSelected() { return mIsActive; }

    public int isFaceable() { return ItemInformation.isUnitFaceable(getName()); }

    public float getScale() { return mState.mScale; }

    /**
     * Scales around this unit's base point. Scaling moves the master points, so each slave is
     * scaled on its own and then moved back onto its master point.
     */
    public void scaleBy(float keyFactor, boolean applyToSlaves) {
        mState.scaleBy(getBasePoint().x, getBasePoint().y, keyFactor);
        if (applyToSlaves)
            for (Unit slave : getAllSlaves()) {
                slave.scaleBy(keyFactor, false);
                slave.moveToMaster();
            }
    }

    /**
     * Clears the whole frame's selection first, so only this unit is active afterwards.
     */
    public Unit select() {
        mHostFrame.unselectAll();
        mIsActive = true;
        return this;
    }

    public void unselect() {
        mIsActive = false;
    }

    public void exposeMasterPoints(boolean mExposed) {
        mExposeMPoints = mExposed;
    }

    public void exposeSlavePoint(boolean mExposed) {
        mExposeSPoint = mExposed;
    }

    private void flipBitmaps() {
        setFlipped(!isFlipped());
        calculateBoundingBox();
    }

    /**
     * Slaves are mirrored about this unit's base x, not their own, so the structure stays joined.
     * Edges are re-sorted after the mirror before the box and handlers are updated.
     */
    public void flip() {
        flipBones(getBasePoint());
        flipBitmaps();
        for (Unit slave : getAllSlaves()) {
            slave.flipBones(getBasePoint());
            slave.flipBitmaps();
        }
        mState.sortEdges();
        updateBoundingBox();
    }

    /**
     * Mirrors x about the pivot: x' = 2*axis - x, so with axis 100 a bone at 130 moves to 70. Base
     * points are skipped unless their unit is enslaved, because an enslaved unit's base sits on a
     * master point that is mirrored too.
     */
    private void flipBones(UPoint pivot) {
        float centralAxis = pivot.x;
        for (UPoint bone : getPoints()) {
            if (!bone.isBase() || bone.getHostUnit().isEnslaved()) {
                bone.x = centralAxis - bone.x + centralAxis;
            }
        }
    }

    public AbstractMeta getMeta() {
        return mState.mMeta;
    }

    public Unit instance(Frame frame) {
        return new Unit(frame);
    }

    /**
     * instance() can be overridden, so subclasses copy into their own type. The copied state is
     * reindexed and given the new owner, then linked and cached before use. The copy keeps the
     * same host frame.
     */
    public Unit copy() {
        Unit copy = instance(mHostFrame);
        copy.setName(mName);
        copy.mState = copyState(copy, true);
        copy.updateInternalState();
        copy.mUseKinematics = mUseKinematics;
        return copy;
    }

    /**
     * With a null newOwner the copied state keeps whatever owner UnitState.copy leaves on it.
     */
    public UnitState copyState(@Nullable Unit newOwner, boolean reindex) {
        UnitState copy = mState.copy(reindex);
        if (newOwner != null) copy.setOwnUnit(newOwner);
        return copy;
    }

    public List<UPoint> getPoints() {
        return mState.mPoints;
    }

    public List<UEdge> getEdges() {
        return mState.mEdges;
    }

    public void addPoint(UPoint point) {
        point.setOwnUnit(this);
        mState.insertPoint(point);
    }

    /**
     * Iterables.find throws NoSuchElementException when no point is a base point.
     */
    public UPoint getBasePoint() {
        if (mBasePoint != null) {
            return mBasePoint;
        }
        else {
            mBasePoint = Iterables.find(getPoints(), UPoint::isBase);
            return mBasePoint;
        }
    }

    /**
     * Links are rebuilt before cacheDescendants, which asks each point for isDescendantOf, and
     * metadata is read last.
     */
    public void updateInternalState() {
        mState.doLinkage();
        cacheDescendants();
        readMetadataFromState();
    }

    /**
     * Empty hooks that subclasses can fill. readMetadataFromState is called from
     * updateInternalState.
     */
    public void setMetadata(String metadata) {}

    public void readMetadataFromState() {}

    /**
     * Checks every ordered pair of points, so the cost grows with the square of the point count.
     */
    void cacheDescendants() {
        mDescendants.clear();
        for (UPoint point : mState.mPoints) {
            for (UPoint point_ : mState.mPoints) {
                if (point_.isDescendantOf(point)) mDescendants.put(point.getId(), point_);
            }
        }
    }

    public boolean isPointInside(UPoint p) {
        return isPointInside(p.x, p.y);
    }

    /**
     * The comparisons are strict, so a point lying exactly on the box edge counts as outside.
     */
    public boolean isPointInside(float x, float y) {
        UPoint[] bb = getBoundingBox();
        return (x > bb[0].x && x < bb[1].x && y > bb[0].y && y < bb[1].y);
    }

    public UPoint findPointById(int pointId) {
        return mState.findPointById(pointId);
    }

    /**
     * A master point is free only when it is marked ATTACHABLE_MASTER and its mAttachedId is still
     * -1.
     */
    public List<UPoint> getMasterPoints() {
        return findPoints(input -> input.mAttachable == UPoint.ATTACH.ATTACHABLE_MASTER
                && input.mAttachedId == -1);
    }

    /**
     * Shifts the whole state by the gap between the base point and the target, so the base lands
     * exactly on (x, y).
     */
    public void moveTo(float x, float y) {
        mState.shiftBy(x - getBasePoint().x, y - getBasePoint().y, true);
    }

    /**
     * Only straying units try to attach. canAttachTo rejects a missing or occupied point, and also
     * a point on a unit already in this structure, so a unit cannot attach to its own chain.
     */
    public boolean attemptAttach() {
        if (!isStraying()) return false;
        UPoint closestMasterPoint = getOwnFrame().findCloseMasterPoint(getBasePoint());
        if (canAttachTo(closestMasterPoint)) {
            doAttachTo(closestMasterPoint);
            return true;
        }
        return false;
    }

    public boolean doesBelongToStructure(UPoint point) {
        return Iterables.any(getAllConnected(), unit -> unit == point.getHostUnit());
    }

    /**
     * Registers the link, puts the base point on the master point, then tells the frame the units
     * changed.
     */
    public void doAttachTo(UPoint point) {
        getOwnFrame().mSlavesStr.attach(point, this);
        moveTo(point.x, point.y);
        getOwnFrame().onUnitsChanged();
    }

    public boolean canAttachTo(UPoint point) {
        return point != null && point.isVacant() && !doesBelongToStructure(point);
    }

    /**
     * A base point at (100,100) ends up at (125,125) after the registry link is dropped.
     */
    public void detach() {
        doDetach();
        moveTo(getBasePoint().x + ATTACH_RADIUS, getBasePoint().y + ATTACH_RADIUS);
        getOwnFrame().onUnitsChanged();
    }

    public void doDetach() {
        getOwnFrame().mSlavesStr.detach(this);
    }

    /**
     * Dragging the base point moves the whole unit unless it is enslaved; an enslaved unit only
     * follows its master. Other points use inverse kinematics when it is enabled and the point is
     * not a kinematic stop, and simple rotation otherwise.
     */
    public void move(UPoint point, float x, float y) {
        if (point.isBase()) {
            if (!isEnslaved())
                moveUnit(x, y);
        }
        else {
            if (mUseKinematics && !point.mKinematicStop)
                kinematicMove(point, x, y);
            else simpleMove(point, x, y);
        }
    }

    /**
     * The solver can move master points, so every slave is put back onto its master point
     * afterwards.
     */
    private void kinematicMove(UPoint slave, float x, float y) {
        Preconditions.checkState(!slave.isBase());

        Fabrik.solve(slave, x, y);

        for (Unit slaveUnit : getAllSlaves()) {
            slaveUnit.moveToMaster();
        }
    }

    /**
     * Only rotates the point around its parent, so the distance to the parent stays the same and
     * the target sets only the direction. A target twice as far away still leaves the point at its
     * old distance.
     */
    private void simpleMove(UPoint slave, float x, float y) {
        Preconditions.checkState(!slave.isBase());

        // Targets less than 1 unit from the parent on both axes leave the point unchanged.
        if (Math.abs(slave.getParent().x - x) < 1 &&
                Math.abs(slave.getParent().y - y) < 1) return;

        // Rotation angle is the target's direction from the parent minus the point's current
        // direction from the parent, both in degrees.
        float angle = (float) (Math.toDegrees(MathUtils.getAngle(slave.getParent().x, slave.getParent().y, x, y))
                - Math.toDegrees(MathUtils.getAngle(slave.getParent().x, slave.getParent().y, slave.x, slave.y)));
        Matrix rotationMatrix = MatrixUtils.matrix();
        rotationMatrix.reset();
        rotationMatrix.setRotate(angle, slave.getParent().x, slave.getParent().y);

        // Rotate the point around its parent.
        slave.map(rotationMatrix);

        // A slave hanging from the rotated point or from any of its descendants gets the same
        // matrix over its whole state, so it turns with the limb.
        SlavesRegistry registry = getOwnFrame().mSlavesStr;
        // If this point is master point.
        if (registry.getSlave(slave) != null) {
            registry.getSlave(slave).mState.applyMatrix(rotationMatrix, true);
        }
        // Map descendants.
        for (UPoint d : mDescendants.get(slave.getId())) {
            d.map(rotationMatrix);
            // If descendant is a master point.
            if (registry.getSlave(d) != null) {
                registry.getSlave(d).mState.applyMatrix(rotationMatrix, true);
            }
        }
    }

    /**
     * Both deltas are taken before the loop because the base point itself moves inside the loop.
     * Reading it again while moving would shrink the later shifts to zero.
     */
    private void moveUnit(float x, float y) {
        float deltaX = x - getBasePoint().x;
        float deltaY = y - getBasePoint().y;
        for (UPoint p : getPoints()) {
            p.x += deltaX;
            p.y += deltaY;
            if (p.hasSlave()) {
                UPoint basePoint = p.getSlave().getBasePoint();
                p.getSlave().moveTo(basePoint.x + deltaX, basePoint.y + deltaY);
            }
        }
    }

    private static void applyMatrix(UPoint point, Matrix matrix) {
        float[] pts = new float[] { point.x, point.y };
        matrix.mapPoints(pts);
        point.x = pts[0];
        point.y = pts[1];
    }

    public UPoint[] getBoundingBox() {
        if (mBoundingBox == null) {
            calculateBoundingBox();
        }
        return mBoundingBox;
    }

    /**
     * Gives four corner points for each edge bitmap after scaling, offset and rotation by the edge
     * angle around the edge start. A head edge with a face set looks up by face id alone; other
     * edges look up by unit name without number and the edge's point ids. Edges with no drawable
     * add no points.
     */
    private List<UPoint> getAssetsBoundingPoints() {
        List<UPoint> points = new LinkedList<>();

        Matrix transformation = new Matrix();
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();

        for (UEdge edge : mState.mEdges) {
            if ("head".equals(edge.mEnd.mSemanticName) && mState.mFaceId != -1) {
                key.reset();
                key.faceId = mState.mFaceId;
            }
            else {
                key.unitName = SceneHelper.removeNumber(getName());
                key.start = edge.mStart.getId();
                key.end = edge.mEnd.getId();
                key.faceId = -1;
            }

            UnitAssets.EdgeAsset drawable = getScene().getDrawable(key, mState.mAssetsState);

            if (drawable == null) continue;

            float xOffset = drawable.x_offset * mState.mScale;
            float yOffset = drawable.y_offset * mState.mScale;
            float angle = edge.getAngle();

            // When flipped and the bitmap is not already drawn flipped, the Y scale is negated and
            // the y offset subtracted, so the mirrored bitmap stays on the same side of the bone.
            if (isFlipped() && !drawable.nativeFlipped) {
                transformation.setScale(mState.mScale, -mState.mScale); // flip Y-axis
                transformation.postTranslate(edge.mStart.x + xOffset, edge.mStart.y - yOffset);
            }
            else {
                transformation.setScale(mState.mScale, mState.mScale);
                transformation.postTranslate(edge.mStart.x + xOffset, edge.mStart.y + yOffset);
            }
            transformation.postRotate(angle, edge.mStart.x, edge.mStart.y);

            float height = drawable.bitmap.getHeight();
            float width = drawable.bitmap.getWidth();

            float[] bounds = new float[]{
                0, 0,
                width, 0,
                width, height,
                0, height,
            };

            transformation.mapPoints(bounds);

            for (int i = 0; i < bounds.length; i+=2)
                points.add(new UPoint(bounds[i], bounds[i + 1]));
        }

        return points;
    }

    /**
     * Needs at least one point in total, since the extremes would otherwise stay null. The
     * extremes are copies, so the padding below does not move real points.
     */
    public void calculateBoundingBox() {
        List<UPoint> points = getAssetsBoundingPoints();
        points.addAll(mState.mPoints);
        for (Unit slave : getAllSlaves()) {
            points.addAll(slave.getAssetsBoundingPoints());
        }

        UPoint leftMin = null;
        UPoint rightMax = null;
        UPoint topMax = null;
        UPoint bottomMin = null;

        for (UPoint p : points) {
            if (leftMin == null || p.x < leftMin.x) leftMin = new UPoint(p);
            if (rightMax == null || p.x > rightMax.x) rightMax = new UPoint(p);
            if (bottomMin == null || p.y < bottomMin.y) bottomMin = new UPoint(p);
            if (topMax == null || p.y > topMax.y) topMax = new UPoint(p);
        }

        // make the bounding box a bit larger if the parts of the representation
        // are located in a too smaller space

        if (rightMax.x - leftMin.x < 60) {
            rightMax.x += 30;
            leftMin.x -= 30;
        }
        if (topMax.y - bottomMin.y < 60) {
            topMax.y += 30;
            bottomMin.y -= 30;
        }

        mBoundingBox = new UPoint[] {
            new UPoint(leftMin.x, bottomMin.y),
            new UPoint(rightMax.x, topMax.y),
        };
    }

    /**
     * True only when all three handlers exist.
     */
    public boolean hasHandlers() {
        return !(mMoveHandler == null || mScaleHandler == null || mRotateHandler == null);
    }

    public RotateHandler getRotateHandler() {
        return mRotateHandler;
    }

    public MoveHandler getMoveHandler() {
        return mMoveHandler;
    }

    public ScaleHandler getScaleHandler() {
        return mScaleHandler;
    }

    public void ensureHandlers() {
        if (mMoveHandler == null) {
            mMoveHandler = new MoveHandler(this);
        }
        if (mScaleHandler == null) {
            mScaleHandler = new ScaleHandler(this);
        }
        if (mRotateHandler == null) {
            mRotateHandler = new RotateHandler(this);
        }
    }

    public void removeHandlers() {
        mRotateHandler = null;
        mScaleHandler = null;
        mMoveHandler = null;
    }

    /**
     * Handlers position themselves from the box, so they are refreshed after it is recomputed.
     */
    public void updateBoundingBox() {
        calculateBoundingBox();
        if (mMoveHandler != null)
            mMoveHandler.updateBoundingBox();
        if (mScaleHandler != null)
            mScaleHandler.updateBoundingBox();
        if (mRotateHandler != null)
            mRotateHandler.updateBoundingBox();
    }

    public void onStartMove() {
    }

    /**
     * Slave boxes are refreshed too, since moving the master moved them.
     */
    public void onFinishMove() {
        updateBoundingBox();
        for (Unit slave : getAllSlaves()) {
            slave.updateBoundingBox();
        }
    }

    public UnitsFactory.TYPE getType() {
        return mType;
    }

    @Override
    public int compareTo(@Nonnull Unit another) {
        // Subtraction can overflow for arrange values far apart; ArrangeComparator below uses
        // Integer.compare instead.
        return getArrange() - another.getArrange();
    }

    public List<Unit> getAllSlaves() {
        return getOwnFrame().mSlavesStr.getAllSlaves(this);
    }

    public List<Unit> getAllConnected() {
        return getOwnFrame().mSlavesStr.getAllConnected(this);
    }

    /**
     * Puts this unit's base point onto the master point it hangs from. A unit with no master is
     * left where it is.
     */
    public void moveToMaster() {
        if (!isEnslaved()) {
            // this unit is not attached to a master
            return;
        }

        UPoint basePoint = getMasterPoint();
        moveTo(basePoint.x, basePoint.y);
    }

    public boolean isEnslaved() {
        return SlavesRegistry.isEnslaved(this);
    }

    public UPoint getMasterPoint() {
        return getOwnFrame().mSlavesStr.masterPointOf(this);
    }

    /**
     * Returns null when the unit is not attached to a master point.
     */
    public Unit getMaster() {
        return getMasterPoint() == null ? null : getMasterPoint().getHostUnit();
    }

    public Unit getRootMaster() {
        return getOwnFrame().mSlavesStr.getRootUnit(this);
    }

    public boolean isStraying() {
        return SlavesRegistry.isStraying(this);
    }

    public boolean isMaster() {
        return SlavesRegistry.isMaster(this);
    }

    public UPoint getCenter() {
        UPoint[] bbox = getBoundingBox();
        float x = (bbox[1].x + bbox[0].x) / 2;
        float y = (bbox[1].y + bbox[0].y) / 2;
        return new UPoint(x, y);
    }

    public Unit getControlled() {
        return this;
    }

    public boolean isHandler() {
        return false;
    }

    /**
     * Steps the asset state to a neighbour in the scene's state list for this name, starting from
     * the first state when the current one is not in the list. Rotating the list and reading the
     * same index gives the step: for [0,1,2], state 1 with true gives 0, and with false gives 2.
     * With cycle, reaching the minimum while going true, or the maximum while going false, flips
     * the direction. So (1,true) becomes (0,false) and the next calls go 1, then 2. An empty list
     * throws.
     */
    Pair<Integer, Boolean> nextState(Pair<Integer, Boolean> action, boolean cycle) {
        LinkedList<Integer> states = new LinkedList<>();
        states.addAll(getScene().mUnitsAssets.getStates(getName()));

        Integer currentState = states.contains(action.first) ? action.first : states.getFirst();
        int carriage = states.indexOf((int)currentState);

        Collections.rotate(states, (action.second) ? 1 : -1);
        int nextState = states.get(carriage);

        mState.mAssetsState = nextState;
        action = new Pair<>(nextState, action.second);

        if (cycle) {
            if (action.second && nextState == Collections.min(states))
                action = new Pair<>(action.first, false);
            else if (!action.second && nextState == Collections.max(states))
                action = new Pair<>(action.first, true);
        }

        return action;
    }

    /**
     * RectF.intersect returns false when the two rectangles do not overlap. It only changes the
     * local copy.
     */
    public boolean isOutOfSight(RectF boundingRect) {
        UPoint[] bb = getBoundingBox();
        RectF boundingBox = new RectF(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
        return !boundingBox.intersect(boundingRect);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Keeps the matching points in their order in the point list.
     */
    public List<UPoint> findPoints(Predicate<UPoint> predicate) {
        List<UPoint> result = new LinkedList<>();
        for (UPoint point : getPoints()) {
            if (predicate.apply(point)) result.add(point);
        }
        return result;
    }

    /**
     * Requires a frame holding a unit with exactly this name.
     */
    public boolean isOnFrame() {
        return getOwnFrame() != null && getOwnFrame().findUnitByExactName(getName()).isPresent();
    }

    /**
     * Orders by arrange value and treats a null unit as arrange 0.
     */
    public static class ArrangeComparator implements Comparator<Unit> {
        @Override
        public int compare(Unit first, Unit second) {
            int firstArrange = first == null ? 0 : first.getArrange();
            int secondArrange = second == null ? 0 : second.getArrange();
            return Integer.compare(firstArrange, secondArrange);
        }
    }
}
