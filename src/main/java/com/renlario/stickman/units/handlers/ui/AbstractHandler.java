/*
 * A handler is a one-point unit that sits beside another unit and drives it. Dragging the
 * handler's base point passes the drag delta to translateControlledUnit, which each subclass turns
 * into a change to the controlled unit. Selection, handler setup and removal, attachment and
 * connectivity queries are all forwarded to the controlled unit, so grabbing a handler acts on
 * that unit. The handler's own bounding box is a square around its base point, sized from
 * DEF_OFFSET and the shared scene multiplier.
 */
package com.renlario.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitsFactory;
import com.lansatro.commons.utils.ScrProps;

import java.util.List;

public abstract class AbstractHandler extends Unit{

    /**
     * The unit this handler steers. It is set once in the constructor and is the target of every
     * delegated call.
     */
    Unit mControlled;

    /**
     * Offsets are divided by this shared multiplier, so they shrink in scene units as it grows; at
     * 2, the box half-size is halved.
     */
    public static float sSceneMatrixMult = 1f;

    final static int DEF_OFFSET = 80;

    AbstractHandler(Unit unit){
        // The handler borrows the controlled unit's frame instead of owning one.
        super(unit.getOwnFrame());
        mControlled = unit;
        mType = UnitsFactory.TYPE.HANDLER;
        // init runs before any subclass constructor body, so mControlled must already be set,
        // because subclass updateBoundingBox overrides read it.
        init();
    }

    protected void init(){
        // This is the single grab point, with id 0, marked base and fixed; subclasses read it back
        // as getPoints().get(0).
        UPoint tmpPoint = new UPoint(0, 0);
        tmpPoint.mFixed = true;
        tmpPoint.setId(0);
        tmpPoint.setBase(true);
        addPoint(tmpPoint);
        updateBoundingBox();
    }

    public abstract Bitmap getBitmap();

    @Override
    public void onFinishMove(){
        mControlled.onFinishMove();
        updateBoundingBox();
    }

    @Override
    public void unselect(){}

    @Override
    public void move(UPoint point, float x, float y) {
        // Listen to move, translate controlled units
        float dx = x - point.x;
        float dy = y - point.y;

        // dx and dy were measured against the point's position before super.move is handed the new
        // coordinates.
        super.move(point, x, y);
        translateControlledUnit(dx, dy);
    }

    @Override
    public void calculateBoundingBox(){

        // Approximately custom image size.
        float offset = ScrProps.scale(DEF_OFFSET / sSceneMatrixMult / 1.5f);
        UPoint p = getBasePoint();

        // The half-size with multiplier 1 is 80 / 1.5 ≈ 53.3 before ScrProps.scale adjusts it for
        // the screen.
        UPoint topLeft = new UPoint(p.x - offset, p.y - offset);
        UPoint bottomRight = new UPoint(p.x + offset, p.y + offset);

        // The box uses the [topLeft, bottomRight] layout that subclasses expect when they read the
        // controlled unit's getBoundingBox.
        mBoundingBox = new UPoint[]{topLeft, bottomRight};

    }

    @Override
    public Unit select() {
        // Selecting a handler yields the controlled unit rather than the handler itself.
        return mControlled;
    }

    @Override
    public void ensureHandlers(){
        mControlled.ensureHandlers();
    }

    @Override
    public void removeHandlers() {
        mControlled.removeHandlers();
    }

    @Override
    public Unit getControlled() {
        return  mControlled;
    }

    @Override
    public void exposeSlavePoint(boolean expose) {
        mControlled.exposeSlavePoint(expose);
    }

    @Override
    public boolean isStraying() {
        return  mControlled.isStraying();
    }

    @Override
    public boolean attemptAttach() {
        return mControlled.attemptAttach();
    }

    public void setBasePoint(UPoint base){
        // Replaces every point with the given one, marks it base and owned by this handler, and
        // repoints mBasePoint so getBasePoint returns it.
        base.setBase(true);
        base.setOwnUnit(this);
        getPoints().clear();
        getPoints().add(base);


        mBasePoint = base;
    }

    @Override
    public Unit getRootMaster() {
        return mControlled.getRootMaster();
    }

    @Override
    public List<Unit> getAllConnected() {
        return mControlled.getAllConnected();
    }

    @Override
    public boolean isHandler() {
        return true;
    }

    protected abstract void translateControlledUnit(float dx, float dy);

}
