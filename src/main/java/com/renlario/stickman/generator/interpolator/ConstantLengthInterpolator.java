/*
 * Builds the in-between frames of an animation from one frame to the next. Each tween frame
 * matches units by name and rotates every edge of a unit from its old angle toward its new one
 * while keeping the old edge length. It also eases the base position, scale and alpha. After all
 * units are placed, attached units are re-snapped or detached, and background and camera moves are
 * tweened. A clone of the target frame closes the list, so the caller gets steps tween frames plus
 * the exact end frame.
 */
package com.renlario.stickman.generator.interpolator;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renlario.stickman.features.background.PictureMove;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SlavesRegistry;
import com.renlario.stickman.units.UEdge;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitState;
import com.renlario.stickman.utils.MathUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class ConstantLengthInterpolator implements IInterpolator
{
    @Override
    public List<Frame> interpolate (Frame oldFrame, Frame newFrame, int steps, Scene scene)
    {
        List<Frame> result = new ArrayList<>();

        // The origin index is looked up in the old frame's own scene, while the speed modifier
        // comes from the scene argument; every produced frame carries both values.
        int originFrameIndex = oldFrame.getScene().getIndexOf(oldFrame);
        float mod = scene.getSpeedMod(originFrameIndex);

        for (int i = 0; i < steps; i++)
        {
            Frame frameTween = new Frame(scene, -1);
            frameTween.mSpeedMod = mod;
            frameTween.mOriginFrameIndex = originFrameIndex;

            for (Unit unit : oldFrame.getUnits())
            {
                // Units absent from the new frame are skipped, so every unit in a tween frame
                // exists in both frames under the same name.
                Optional<Unit> unitOpt = newFrame.findUnitByExactName(unit.getName());

                if (!unitOpt.isPresent())
                {
                    continue;
                }

                Unit security = unitOpt.get();
                Unit tween = unit.instance(frameTween);

                // Step i runs from 0 to steps - 1, so step 0 reproduces the old pose and no tween
                // reaches the new pose; the closing clone supplies that pose.
                UnitState tweenState = inbetweenStates(unit.mState, security.mState, i, steps,
                        Easing.EASING.NO);
                tween.mState.set(tweenState, true);
                // The state was built standalone in inbetweenStates, so its owner is pointed at
                // the tween unit before the unit refreshes its internal state.
                tween.mState.setOwnUnit(tween);
                tween.setName(unit.getName());
                tween.updateInternalState();

                frameTween.addUnit(tween);
            }

            // Attachments are adjusted only after every unit has been added, since a unit attached
            // to another is positioned from that unit within the same frame.
            adjustSlavesPositions(oldFrame, newFrame, frameTween);

            frameTween.setBg(oldFrame.getBg());
            frameTween.mBgMove.set(inbetweenBackground(oldFrame, newFrame, i, steps));
            frameTween.mCameraMove.set(inbetweenCamera(oldFrame, newFrame, i, steps));

            result.add(frameTween);
        }

        {
            Frame securityFrame = newFrame.clone(scene);
            securityFrame.mSpeedMod = mod;
            securityFrame.mOriginFrameIndex = originFrameIndex;
            result.add(securityFrame);
        }

        Preconditions.checkState(result.size() == steps + 1);
        return result;
    }

    /**
     * Returns the pose at one step, with step required to be below allSteps because it indexes
     * arrays of allSteps eased values. newState must hold an edge with the same start and end
     * point ids for every edge of oldState.
     */
    public UnitState inbetweenStates (@NonNull UnitState oldState, @NonNull UnitState newState, int step, int allSteps,
            Easing.EASING easing)
    {
        float[] posXValues = Easing.make(easing, oldState.getBase().x, newState.getBase().x, allSteps);
        float[] posYValues = Easing.make(easing, oldState.getBase().y, newState.getBase().y, allSteps);
        float[] scaleValues = Easing.make(easing, oldState.mScale, newState.mScale, allSteps);
        float[] alphaValues = Easing.make(easing, oldState.mAlpha, newState.mAlpha, allSteps);

        UnitState tween = new UnitState();
        tween.set(oldState, false);

        // When the flip flag differs, no rotation is attempted, and the tween keeps the old
        // geometry, changing only scale and alpha below.
        boolean doFlip = oldState.mFlipped != newState.mFlipped;

        if (doFlip)
        {
            tween.set(oldState, true);
        }
        else
        {
            // Non-base start points are read back from tween rather than from oldState, so this
            // visiting order decides which position a start point has when its edge is placed.
            FluentIterable<UEdge> fluentIterable = FluentIterable.from(oldState.mEdges);
            Iterable<UEdge> it = fluentIterable.toSortedList(new UEdge.ProximityComparator());

            for (UEdge oe : it)
            {
                UEdge noEdge = newState.findEdgeByPointsId(oe.mStart.getId(), oe.mEnd.getId());

                double oldAngle = MathUtils.getAngle(oe.mStart.x, oe.mStart.y, oe.mEnd.x, oe.mEnd.y);
                double newAngle = MathUtils.getAngle(noEdge.mStart.x, noEdge.mStart.y, noEdge.mEnd.x, noEdge.mEnd.y);

                // Each angle is shifted into [0, 2π), so their difference lies strictly between
                // -2π and 2π.
                oldAngle = normalizeAngle(oldAngle);
                newAngle = normalizeAngle(newAngle);

                float diff = (float)(oldAngle - newAngle);

                float x2;
                float dir = 1;

                // The branches pick the shorter way round. For old 350° and new 10°, diff is 340°,
                // x2 becomes 20° with dir -1, and step 0 gives 10° - 20° = -10°, which is the old
                // angle. For old 10° and new 350°, x2 = 20° and step 0 gives 370°, again the old
                // angle.
                if (diff >= Math.PI)
                {
                    x2 = (float)((Math.PI * 2) - diff);
                    dir = -1;

                }
                else if (diff < -Math.PI)
                {
                    x2 = (float)(diff + 2 * Math.PI);
                }
                else
                {
                    x2 = diff;
                }

                float[] angleValues = Easing.make(easing, 0, x2, allSteps);

                // With NO easing, angleValues[0] is 0, so offset is the eased share of the turn
                // already done. For x2 = 60° and four steps the values are 0, 15, 30 and 45, so
                // step 2 leaves 30° and the edge sits at new angle + 30°.
                float offset = angleValues[step] - angleValues[0];

                // remaining rotation still to be covered from the new angle
                float angle = x2 - offset;

                // The old edge length is reused, so edges keep their length through the whole
                // rotation.
                double dist = oe.getLength();

                final double angle2 = dir * angle;
                double testAngle = newAngle + angle2;
                float testY = (float)(dist * Math.sin((testAngle)));
                float testX = (float)(dist * Math.cos((testAngle)));

                UPoint start;
                UPoint end = oe.mEnd.copy();

                if (oe.mStart.isBase())
                {
                    start = oe.mStart.copy();
                }
                else
                {
                    start = tween.findPointById(oe.mStart.getId()).copy();
                }

                // The end point is rebuilt from scratch at start plus the polar offset, discarding
                // the old end coordinates.
                end.x = start.x;
                end.y = start.y;

                end.x += testX;
                end.y += testY;

                // Only edges starting at the base are shifted, by the eased base displacement
                // since step 0. The shift moves both ends, and the base point is inserted only
                // when tween has none yet.
                if (oe.mStart.isBase())
                {
                    float dX = posXValues[step] - posXValues[0];
                    start.x += dX;
                    end.x += dX;
                    float dY = posYValues[step] - posYValues[0];
                    start.y += dY;
                    end.y += dY;

                    if (!tween.tryGetBase().isPresent())
                    {
                        tween.insertPoint(start);
                    }
                }

                end.mParentId = start.getId();
                tween.insertPoint(end);
            }
        }

        // Scaling about the tween's base keeps the base fixed while the limbs grow or shrink
        // toward the eased scale.
        tween.scaleAt(tween.getBase().x, tween.getBase().y, scaleValues[step]);

        tween.mAlpha = alphaValues[step];

        return tween;
    }

    /**
     * Units on the tween frame match the old and new frames by name, so both lookups find a unit.
     * A unit whose attachment differs between the two frames is detached for the whole tween, and
     * an unchanged one follows its master.
     */
    private void adjustSlavesPositions (Frame oldFrame, Frame newFrame, Frame frame)
    {
        frame.refreshAttachments();

        // Attached units are visited in SlaveryComparator order after attachments are refreshed on
        // the new frame.
        for (Unit unit : FluentIterable.from(frame.getUnits()).filter(SlavesRegistry::isEnslaved).toSortedList(
                new SlavesRegistry.SlaveryComparator()))
        {
            SlavesRegistry.Attachment oldAttachment = SlavesRegistry.getAttachment(oldFrame.findUnitByExactName(unit.getName()).get());
            SlavesRegistry.Attachment newAttachment = SlavesRegistry.getAttachment(newFrame.findUnitByExactName(unit.getName()).get());

            if (!SlavesRegistry.Attachment.equal(oldAttachment, newAttachment))
            {
                unit.doDetach();
            }
            else
            {
                unit.moveToMaster();
            }
        }
    }

    private PictureMove inbetweenBackground (Frame oldFrame, Frame newFrame, int step, int allSteps)
    {
        PictureMove result = oldFrame.mBgMove;

        // TextUtils.equals treats two null names as equal. A different background keeps the old
        // move for every step instead of sliding between unrelated pictures.
        if (TextUtils.equals(oldFrame.mBgName, newFrame.mBgName))
        {
            result = PictureMove.tween(oldFrame.mBgMove, newFrame.mBgMove, allSteps, Easing.EASING.NO).get(step);
        }

        return result;
    }

    private PictureMove inbetweenCamera (Frame oldFrame, Frame newFrame, int step, int allSteps)
    {
        PictureMove oldMove = oldFrame.mCameraMove;
        PictureMove newMove = newFrame.mCameraMove;

        // An unchanged camera returns the old move object itself; otherwise the full tween list is
        // built and one step is taken from it.
        if (oldMove.equals(newMove))
        {
            return oldMove;
        }

        return PictureMove.tween(oldMove, newMove, allSteps, Easing.EASING.NO).get(step);
    }

    /**
     * Applies a single 2π shift, so only inputs from -2π up to 4π land in [0, 2π); for example,
     * -π/2 becomes 3π/2.
     */
    private static double normalizeAngle (double angle)
    {
        double result = angle;

        if (angle < 0)
        {
            result = 2 * Math.PI + angle;
        }
        else if (angle >= 2 * Math.PI)
        {
            result = angle - 2 * Math.PI;
        }

        return result;
    }
}
