/*
 * One animation frame. It holds a unit list, a background name with its move, a camera move and a
 * SlavesRegistry recording attachments between units. Inserted units are renamed on a clash,
 * linked back to this frame and given a bounding box. Copying, flagged insertion and deletion
 * rebuild the registry through onStructureChanged. Other methods handle hit-testing, selection,
 * z-order swaps by arrange value and stepping to neighbouring frames through the scene.
 */
package com.renlario.stickman.units;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.features.background.PictureMove;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

public class Frame implements Cloneable{
    /**
     * List order is the order used by lookups; z-order is kept separately in each unit's arrange
     * value.
     */
    private ArrayList<Unit> mUnits = new ArrayList<>();
    public Scene mScene;
    private int mId;
    public PictureMove mBgMove = new PictureMove();
    public PictureMove mCameraMove = new PictureMove();
    public String mBgName = BackgroundData.WHITE_SOLID;

    public Frame(Scene scene,int id) {
        mId=id;
        mScene = scene;
        // Field initializers run before this body, so this overrides the -1 default declared
        // further down.
        mOriginFrameIndex = mId;
    }
    /**
     * Returns an immutable list holding a copy of each unit.
     */
    public static List<Unit> copyStructure(List<Unit> list){
        return FluentIterable.from(list).transform(Unit::copy).toList();
    }
    @Deprecated
    @Override
    public Frame clone(){
        return clone(getScene());
    }
    public Frame clone(Scene scene) {
        return new Frame(scene, getId()).copyFrom(this);
    }
    /**
     * Units are added before selection is transferred by name, and the registry is rebuilt last so
     * it sees every copied unit.
     */
    public Frame copyFrom(Frame f) {
        clear();
        for (Unit unit : f.getUnits()) {
            Unit addingUnit = unit.copy();
            addUnit(addingUnit);
        }
        mBgMove = f.mBgMove.clone();
        mBgName = f.mBgName;
        mCameraMove = f.mCameraMove.clone();
        f.copySelectionOntoFrame(this);
        onStructureChanged();
        return this;
    }

    /**
     * Resets this frame's own data but leaves the registry for the caller to refresh.
     */
    private void clear() {
        mUnits.clear();
        mBgMove.reset();
        mBgName = BackgroundData.WHITE_SOLID;
        mCameraMove.reset();
        unselectAll();
    }

    @Deprecated
    void copySelectionOntoFrame(Frame to) {
        Optional<Unit> selected = getSelected();
        if (selected.isPresent()) {
            Optional<Unit> opt = to.selectUnitByName(selected.get().getName());
            if (opt.isPresent()) {
                opt.get().ensureHandlers();
            }
        }
    }
    public void refreshAttachments() {
        mSlavesStr.populate(getUnits());
    }

    public Scene getScene() {
        return mScene;
    }

    public int getId() {
        return mId;
    }
    public void setId(int id){
        mId=id;
    }

    /**
     * Renames the unit on a name clash and registers it as free in the registry without a full
     * rebuild. The returned name may differ from the one passed in.
     */
    public String addUnit(@Nonnull Unit unit){
        unit = resolveNumberConflict(unit);
        mUnits.add(unit);
        mSlavesStr.addFreeUnit(unit);
        unit.setOwnFrame(this);
        unit.calculateBoundingBox();
        return unit.getName();
    }
    /**
     * With resolveConflict false, an existing exact name throws IllegalStateException. This path
     * rebuilds the whole registry instead of adding a free unit.
     */
    public String addUnit(@Nonnull Unit unit, boolean resolveConflict){
        if (resolveConflict)
            unit = resolveNumberConflict(unit);
        else
            unit = throwOnConflict(unit);
        unit.setOwnFrame(this);
        mUnits.add(unit);
        onStructureChanged();
        unit.calculateBoundingBox();
        return unit.getName();
    }
    private Unit setFrame(Unit unit){
        return unit.setOwnFrame(this);
    }
    private Unit throwOnConflict(@Nonnull Unit unit) {
        if (findUnitByExactName(unit.getName()).isPresent())
            throw new IllegalStateException("conflict: "+unit.getName());
        return unit;
    }
    private Unit resolveNumberConflict(@Nonnull Unit unit) {
        if (findUnitByExactName(unit.getName()).isPresent()){
            unit.setName(generateUnitNameWithNumber(unit));
        }
        return unit;
    }

    public List<Unit> getUnits() {
        return mUnits;
    }
    /**
     * Returns the first vacant master point on another unit within ATTACH_RADIUS, in list order
     * rather than the nearest, or null if there is none.
     */
    public UPoint findCloseMasterPoint(final UPoint point){
        Optional<UPoint> find = FluentIterable
                .from(getUnits())
                .filter(u -> point.getHostUnit()!=u)
                .transformAndConcat(Unit::getMasterPoints)
                .firstMatch(
                        upoint -> upoint.isVacant() && upoint.distance(point) < Unit.ATTACH_RADIUS
                );
        return find.isPresent() ? find.get() : null;
    }

    /**
     *
     * @param x float
     * @param y float
     * @return point or null
     */
    public UPoint findNearestPoint(float x, float y){
        UPoint nearestPoint=null;
        Iterator<UPoint> iter = FluentIterable.from(getUnits()).transformAndConcat(Unit::getPoints).filter(
                Frame::canBeDragged
            ).iterator();
        while (iter.hasNext()){
            UPoint pointToCheck = iter.next();
            if (nearestPoint==null ||
                    Math.hypot(pointToCheck.x-x, pointToCheck.y-y)
                            < Math.hypot(nearestPoint.x-x, nearestPoint.y-y)){
                nearestPoint = pointToCheck;
            }
        }
        return nearestPoint;
    }
    /**
     * Fixed points and the base point of an enslaved unit cannot be dragged; every other point
     * can.
     */
    public static boolean canBeDragged(UPoint point) {
        boolean isSlaveUnitPointDraggable = (
                point.isBase() &&
                SlavesRegistry.isEnslaved(point.getHostUnit())
        );
        return !(point.isFixed() || isSlaveUnitPointDraggable);
    }

    /**
     * Returns target if it contains the point; otherwise the last containing unit in list order.
     * With skipAttached set, enslaved units are ignored.
     */
    public Unit findUnitContainingPoint(UPoint pp, Unit target, boolean skipAttached) {
        Unit result = null;
        for (Unit unit : getUnits()) {
            if (!(skipAttached && unit.isEnslaved()) && unit.isPointInside(pp)) {
                if (target==unit){
                    result = unit;
                    break;
                }
                result = unit;
            }
        }
        return result;
    }

    public Optional<Unit> findUnitByExactName(@Nonnull String name){
        return findUnitByExactName(getUnits(),name);
    }
    public static Optional<Unit> findUnitByExactName(List<Unit> list, @Nonnull String name){
        return FluentIterable.from(list).firstMatch(
                u -> name.equals(u.getName())
        );
    }
    /**
     * Names are compared after SceneHelper.removeNumber, so numbered copies count with their base
     * name.
     */
    public List<Unit> findInstancesOfUnitByName(String name){
        List<Unit> list = new LinkedList<>();
        FluentIterable.from(getUnits())
                .filter(u -> name.equals(SceneHelper.removeNumber(u.getName())))
                .copyInto(list);
        return list;
    }

    public Optional<UPoint> findPoint(String name, int id) {
        return findPoint(getUnits(),name,id);
    }
    /**
     * Absent when either the named unit or the point id is missing.
     */
    public Optional<UPoint> findPoint(List<Unit> list, String name, int id) {
        Optional<Unit> optUnit = findUnitByExactName(list, name);
        if (optUnit.isPresent()) {
            Unit unit = optUnit.get();
            return Optional.fromNullable(unit.findPointById(id));
        }else {
            return Optional.absent();
        }
    }

    /**
     * Each point is shifted by pos after the unit has been inserted.
     */
    public void addUnit(Unit unit, PointF pos) {
        addUnit(unit);
        for (UPoint u : unit.getPoints()) {
            u.translate(pos.x, pos.y);
        }
    }

    public void unselectAll() {
        for (Unit u : getUnits()) {
            u.unselect();
        }
    }

    public Optional<Unit> getSelected() {
        return FluentIterable.from(getUnits())
                .firstMatch(
                        Unit::isSelected
                );
    }

    private Optional<Unit> selectUnitByName(String name) {
        return findUnitByExactName(name).transform(Unit::select);
    }

    /**
     * Master points are shown or hidden only on inactive units.
     */
    public void exposeMPoints(boolean expose) {
        for (Unit u : getUnits()) {
            if (!u.mIsActive)
                u.exposeMasterPoints(expose);
        }
    }

    /**
     * Slave points are shown only on active units when expose is true; otherwise they are hidden
     * on all units.
     */
    public void exposeSPoint(boolean expose) {
        for (Unit u : getUnits()) {
            if (expose && u.mIsActive) {
                u.exposeSlavePoint(true);
            } else {
                u.exposeSlavePoint(false);
            }
        }
    }
// Z-POSITION
    public int getTopArrange() {
        // An empty frame reports 0 for both top and bottom.
        if (mUnits.isEmpty()) return 0;
        return Ordering.natural().max(Collections2.transform(getUnits(), Unit::getArrange));
    }
    public int getBottomArrange() {
        if (mUnits.isEmpty()) return 0;
        return Ordering.natural().min(Collections2.transform(getUnits(),Unit::getArrange));
    }
    private Optional<Unit> findUnitByArrange(int arrange){
        return FluentIterable
                .from(getUnits())
                .firstMatch(
                        u -> u.getArrange()==arrange
                );
    }
    /**
     * The topmost unit cannot move up and the bottommost unit cannot move down.
     */
    public boolean canRearrange(Unit unit, boolean up) {
        if (up)
            return unit.getArrange() < getTopArrange();
        else
            return unit.getArrange() > getBottomArrange();
    }
    /**
     * Swaps values with the unit one step away. For example, moving arrange 2 up gives the unit at
     * 3 the value 2 and this unit 3. If no unit holds the target value, this unit simply moves.
     */
    public void rearrange(Unit unit, boolean up){
        if (!canRearrange(unit, up))
            return;
        int oldArrange = unit.getArrange();
        int newArrange = oldArrange + (up ? 1 : -1);
        Optional<Unit> opt = findUnitByArrange(newArrange);
        if (opt.isPresent()) {
            opt.get().setArrange(oldArrange);
        }
        unit.setArrange(newArrange);
    }


    public void updateUnits(){
        for (Unit unit : getUnits()) {
            unit.updateInternalState();
        }
    }

    public void updateBoundingBoxes() {
        for (Unit unit:
        mUnits)
            unit.updateBoundingBox();
    }

    /**
     * Returns 0 when no instance exists; otherwise the highest Unit.getNumber among the instances
     * plus one.
     */
    public int getNumberForInsertingItem(String name) {
        int result;
        List<Unit> candidates = findInstancesOfUnitByName(SceneHelper.removeNumber(name));
        if (candidates.isEmpty()) {
            result = 0;
        } else {
            final Ordering<Integer> natural = Ordering.natural();
            result = natural.max(
                    FluentIterable.from(candidates).transform(Unit::getNumber)
            ) + 1;
        }
        return result;
    }
    public String generateUnitNameWithNumber(Unit unit) {
        int n = getNumberForInsertingItem(unit.getName());
        String unprefixedName = SceneHelper.removeNumber(unit.getName());
        // Number 0 leaves the bare name; otherwise "#n" is added, so n = 3 turns "arm" into
        // "arm#3".
        String postfix = n==0 ? "" : ("#"+n);
        return unprefixedName + postfix;
    }

    public boolean hasTransparency(){
        return FluentIterable.from(mUnits).filter(
                unit -> unit.getAlpha()<1.0f
        ).size()>0;
    }

    /**
     * An empty frame gives a rectangle of (0,0,0,0), because the first union into an empty RectF
     * copies that unit's box.
     */
    public RectF joinedBB() {
        RectF rect = new RectF();
        for (Unit unit : getUnits()) {
            UPoint[] bb = unit.getBoundingBox();
            rect.union(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
        }
        return rect;
    }

    public String getBg(){
        return mBgName;
    }

    /**
     * An empty or null name falls back to white and logs an error. Solid colours also reset any
     * background move.
     */
    public void setBg(String bg) {
        if (TextUtils.isEmpty(bg)){
            bg = BackgroundData.WHITE_SOLID;
            Log.e("Stickman error", "null background passed");
        }
        if (BackgroundData.isSolid(bg))
            mBgMove.reset();
        mBgName = bg;
    }


    /**
     * Locks on the root master of the named unit; an unknown name clears the lock.
     */
    public UnitSelection lockOnUnit(@Nonnull String interestingMaster) {
        Optional<Unit> optUnit = findUnitByExactName(interestingMaster);
        if (optUnit.isPresent()) {
            return mScene.lockedUnit().lockOn(optUnit.get().getRootMaster().getName());
        }else {
            return mScene.lockedUnit().clear();
        }
    }
    public Frame previous(){
        // Returns null whenever the scene reports isStart (isEnd for next); otherwise the frame at
        // this frame's index minus or plus one.
        return getScene().isStart() ? null : mScene.getFrameByIndex(mScene.getIndexOf(this)-1);
    }
    public Frame next(){
        return getScene().isEnd() ? null : mScene.getFrameByIndex(mScene.getIndexOf(this)+1);
    }

    /**
     * Holds the root master and all its slaves; the set collapses duplicates.
     */
    public Set<Unit> structureOf(Unit unit) {
        final HashSet<Unit> units = new HashSet<>();
        units.add(unit.getRootMaster());
        units.addAll(unit.getRootMaster().getAllSlaves());
        return units;
    }

    void autoArrange(){
        // Assigns arrange values 0 to n-1 in list order.
        int i=0;
        for (Unit unit : getUnits()) {
            unit.setArrange(i++);
        }
    }

    public void onUnitsChanged() {updateBoundingBoxes();}

    public void onStructureChanged() {
        refreshAttachments();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "Frame %d (%d units)",getId(), mUnits.size());
    }


    /**
     * Transient fields are left out of serialization.
     */
    public transient int mOriginFrameIndex = -1;
    public transient float mSpeedMod = 1.0f;
    public SlavesRegistry mSlavesStr = new SlavesRegistry();

    public SlavesRegistry slaves(){
        return mSlavesStr;
    }

    /**
     * An enslaved unit is detached first. Then every unit connected to it is removed and the
     * registry is rebuilt.
     */
    public void delete(@Nonnull Unit unit) {
        if (unit.isEnslaved())
            unit.doDetach();
        Iterator<Unit> iter = unit.getAllConnected().iterator();
        while (iter.hasNext()){
            mUnits.remove(iter.next());
        }
        onStructureChanged();
    }
    /**
     * Returns false when no unit has exactly this name.
     */
    public boolean tryDelete(String unitName){
        Optional<Unit> opt = findUnitByExactName(unitName);
        if (opt.isPresent()){
            delete(opt.get());
            return true;
        }
        return false;
    }
}
