/*
 * Inverse kinematics by forward and backward reaching: moves an end point towards a target while
 * keeping bone lengths and per-joint rotation limits. pathToRoot walks parents up from the end
 * point to the first base, kinematic-stop or fixed point, and builds bones ordered from end to
 * root, each carrying the points that move rigidly with its end. solve repeats fabricIteration, a
 * forward pass that pins the end to the target and a backward pass that pins the root back, until
 * progress stalls, then carries those rigid points along. Orientations stored on the points are
 * rewritten before every constraint check. OPS is shared scratch state that is reset for each
 * bone.
 */
package com.renlario.stickman.units.kinematics;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class Fabrik {

    /**
     * The per-axis tolerance, in scene units, within which the end point counts as at the target.
     */
    public static final float EPSILON = 1f;
    /**
     * solve stops once an iteration shortens the remaining distance by less than this; an
     * iteration that makes things worse gives a negative value and also stops.
     */
    public static final float ITERATION_IMPROVE_LIMIT = 0.05f;
    /**
     * A scratch matrix reused by updateStaticDescendants.
     */
    private static Matrix OPS = new Matrix();

    /**
     * One parent-to-child link. Its original positions, length and angle are captured when it is
     * built, before solving moves the points.
     */
    private static class Bone {

        public final UPoint start, end;
        public final PointF originalStart, originalEnd;
        public final float originalLength;
        public final float originalOrientation;
        /**
         * Points below the end point that are off the solved chain; they are moved rigidly with
         * this bone after solving.
         */
        public final List<UPoint> staticDescendants;

        public Bone(UPoint start, UPoint end, List<UPoint> staticDescendants) {
            this.start = start;
            this.end = end;
            this.staticDescendants = staticDescendants;
            this.originalStart = start.coordinates();
            this.originalEnd = end.coordinates();
            this.originalLength = start.distance(end);
            // The angle is in radians from start to end; start (0,0) and end (0,10) give π/2.
            this.originalOrientation = (float) Math.atan2(originalEnd.y - originalStart.y,
                    originalEnd.x - originalStart.x);
        }

        public float orientation() {
            return (float) Math.atan2(end.y - start.y, end.x - start.x);
        }

        @Override
        public String toString() {
            return "Bone{" +
                    "start=" + start +
                    ", end=" + end +
                    ", originalLength=" + originalLength +
                    '}';
        }
    }

    /**
     * Refreshes orientations along the chain, then returns false at the first start point outside
     * its min or max rotation. The orientations are written to the points as a side effect.
     */
    public static boolean constraintsMet(UPoint end) {
        final List<Bone> bones = pathToRoot(end);

        end.orientation = bones.get(0).orientation();
        for (Fabrik.Bone bone : bones) {
            bone.start.orientation = bone.orientation();
        }

        for (Fabrik.Bone bone : bones) {
            // Rotation of middle joints is encoded in the orientation of start points.

            if (!bone.start.minConstraintMet() || !bone.start.maxConstraintMet()){
                return false;
            }
        }

        return true;
    }

    /**
     * Does the same orientation refresh as constraintsMet, but returns true as soon as any start
     * point reports a min or max hit.
     */
    public static boolean constraintHit(UPoint end) {
        final List<Bone> bones = pathToRoot(end);

        end.orientation = bones.get(0).orientation();
        for (Fabrik.Bone bone : bones) {
            bone.start.orientation = bone.orientation();
        }

        for (Fabrik.Bone bone : bones) {
            // Rotation of middle joints is encoded in the orientation of start points.

            if (bone.start.minConstraintHit() || bone.start.maxConstraintHit()){
                return  true;
            }
        }

        return false;
    }

    public static boolean solve(UPoint end, float targetX, float targetY) {
        final PointF target = new PointF(targetX, targetY);
        // If the end is already within EPSILON, returns true without building bones or moving
        // points.
        if (close(end, target)) {
            return true;
        }

        final List<Bone> bones = pathToRoot(end);
        // The root position is recorded once, and each backward pass restores it.
        final PointF rootPos = root(end).coordinates();

        float iterationDistance = end.distance(target);

        // There is no iteration cap; the loop ends only when improvement drops below
        // ITERATION_IMPROVE_LIMIT.
        while (true) {
            fabricIteration(bones, rootPos, target);

            final float iterationImprovement;
            {
                final float newDistance = end.distance(target);
                iterationImprovement = iterationDistance - newDistance;
                iterationDistance = newDistance;
            }

            // For example, distances of 10 then 9.97 give an improvement of 0.03, which ends the
            // loop. The result is then whether the end is within EPSILON.
            if (iterationImprovement < ITERATION_IMPROVE_LIMIT) {
                final boolean close = close(end, target);
                // Rigid points are moved once, after the final iteration, from each bone's
                // original pose to its final pose.
                updateStaticDescendants(bones);
                return close;
            }
        }
    }

    private static void fabricIteration(List<Bone> bones, PointF rootPos, PointF target) {
        // bones[0] ends at the end effector and the last bone starts at the root. The forward pass
        // places the end on the target, then walks end to root, placing each start at original
        // length from its end.
        final UPoint endEffecor = bones.get(0).end;
        final UPoint root = bones.get(bones.size() - 1).start;
        // Forward adjustment
        endEffecor.x = target.x;
        endEffecor.y = target.y;
        endEffecor.orientation = bones.get(0).orientation();
        for (Bone bone : bones) {
            bone.start.orientation = bone.orientation();
            // If the end's rotation is outside its limits, start is put along the limit angle
            // instead of the current line. The direction is the negated cos and sin, so start lies
            // behind end.
            if (!bone.end.minConstraintMet() || !bone.end.maxConstraintMet()) {
                // constraints only indicate if orientation violates rotation constraint.
                final PointF direction;
                if (!bone.end.maxConstraintMet()) {
                    final float adjusted = MathUtils.normalizeAngle(bone.end.orientation - bone.end.getMaxRotation(), 0);
                    direction = new PointF(-(float) Math.cos(adjusted), -(float) Math.sin(adjusted));
                } else if (!bone.end.minConstraintMet()) {
                    final float adjusted = MathUtils.normalizeAngle(bone.end.orientation - bone.end.getMinRotation(), 0);
                    direction = new PointF(-(float) Math.cos(adjusted), -(float) Math.sin(adjusted));
                } else {
                    throw new AssertionError("Unexpected rotation state: " + bone.end);
                }
                bone.start.x = bone.end.x + direction.x * bone.originalLength;
                bone.start.y = bone.end.y + direction.y * bone.originalLength;
                bone.start.orientation = bone.orientation();
                if (!bone.end.maxConstraintMet() || !bone.end.minConstraintMet()) {
                    throw new AssertionError("Constraint still violated after forward adjustment " +
                            "rotation=" + bone.end.rotation() + ", updated bone=" + bone);
                }
            } else {
                // Otherwise start slides along the line to end; original length 10 at current
                // distance 20 gives ratio 0.5, which moves start to the midpoint.
                final float lengthRatio = bone.originalLength / bone.start.distance(bone.end);
                bone.start.x = bone.end.x * (1 - lengthRatio) + bone.start.x * lengthRatio;
                bone.start.y = bone.end.y * (1 - lengthRatio) + bone.start.y * lengthRatio;
            }
            bone.start.orientation = bone.orientation();
            // Any bone left out of limits throws AssertionError and aborts the solve.
            if (!bone.end.maxConstraintMet() || !bone.end.minConstraintMet()) {
                throw new AssertionError("Constraint still violated after forward adjustment " +
                        "rotation=" + bone.end.rotation() + ", updated bone=" + bone);
            }
        }
        // Backwards adjustment
        root.x = rootPos.x;
        root.y = rootPos.y;
        // The backward pass walks root to end with the root restored, placing each end at original
        // length from its start, with start's rotation clamped against its parent's orientation.
        for (ListIterator<Bone> iterator = bones.listIterator(bones.size()); iterator.hasPrevious(); ) {
            final Bone bone = iterator.previous();
            bone.start.orientation = bone.orientation();
            if (!bone.start.minConstraintMet() || !bone.start.maxConstraintMet()) {
                if (bone.start == root) {
                    throw new AssertionError("Orientation constraint triggered on the root node");
                }
                final PointF adjustPos;
                if (!bone.start.maxConstraintMet()) {
                    // The limit angle is the parent's orientation plus the limit, so the bone is
                    // laid along the clamped direction.
                    final float adjusted = MathUtils.normalizeAngle(bone.start.getParent().orientation + bone.start.getMaxRotation(), 0);
                    adjustPos = new PointF((float) Math.cos(adjusted), (float) Math.sin(adjusted));
                } else if (!bone.start.minConstraintMet()) {
                    final float adjusted = MathUtils.normalizeAngle(bone.start.getParent().orientation + bone.start.getMinRotation(), 0);
                    adjustPos = new PointF((float) Math.cos(adjusted), (float) Math.sin(adjusted));
                } else {
                    throw new AssertionError("Unexpected rotation state: " + bone.end);
                }
                bone.end.x = bone.start.x + adjustPos.x * bone.originalLength;
                bone.end.y = bone.start.y + adjustPos.y * bone.originalLength;
            } else {
                final float lengthRatio = bone.originalLength / bone.start.distance(bone.end);
                // This mirrors the forward ratio, moving end instead of start.
                bone.end.x = bone.start.x * (1 - lengthRatio) + bone.end.x * lengthRatio;
                bone.end.y = bone.start.y * (1 - lengthRatio) + bone.end.y * lengthRatio;
            }
            bone.start.orientation = bone.orientation();
            if (!bone.start.maxConstraintMet() || !bone.start.minConstraintMet()) {
                throw new AssertionError("Constraint still violated after backward adjustment " +
                        "rotation=" + bone.start.rotation() + ", updated bone=" + bone);
            }
        }
    }

    /**
     * For each bone, rotates its rigid points about the original end by the angle change, then
     * shifts them by the end's displacement. For example, a 90° turn with the end moved by (5,0)
     * takes a point at originalEnd+(10,0) to newEnd+(0,10).
     */
    private static void updateStaticDescendants(List<Bone> bones) {
        for (Bone bone : bones) {
            if (bone.staticDescendants.isEmpty()) {
                continue;
            }
            OPS.reset();

            // Matrix works in degrees, while orientations are in radians.
            final float deltaOrientation = (float) Math.toDegrees(bone.orientation() - bone.originalOrientation);
            OPS.postRotate(deltaOrientation, bone.originalEnd.x, bone.originalEnd.y);

            final float deltaTranslateX = bone.end.x - bone.originalEnd.x;
            final float deltaTranslateY = bone.end.y - bone.originalEnd.y;
            OPS.postTranslate(deltaTranslateX, deltaTranslateY);

            final float[] mappedPoints = new float[bone.staticDescendants.size() * 2];
            for (int i = 0; i < bone.staticDescendants.size(); i++) {
                final UPoint staticPoint = bone.staticDescendants.get(i);
                mappedPoints[i * 2] = staticPoint.x;
                mappedPoints[i * 2 + 1] = staticPoint.y;
            }
            OPS.mapPoints(mappedPoints);
            for (int i = 0; i < bone.staticDescendants.size(); i++) {
                final UPoint staticPoint = bone.staticDescendants.get(i);
                staticPoint.x = mappedPoints[i * 2];
                staticPoint.y = mappedPoints[i * 2 + 1];
            }
        }
    }

    /**
     * points[0] is node and the last entry is the stop point; bone i links points[i+1] to
     * points[i].
     */
    private static List<Bone> pathToRoot(UPoint node) {
        List<UPoint> points = new ArrayList<>();
        points.add(node);
        UPoint current = node;
        while (!kinStop(current)) {
            if (current.getParent() == null) {
                throw new AssertionError("No root");
            }
            points.add(current.getParent());
            current = current.getParent();
        }
        List<Bone> bones = new ArrayList<>(points.size() - 1);

        Unit unit = node.getHostUnit();
        // This starts from all descendants of the stop point, looked up by id. Each step down
        // removes the chain point and its subtree, leaving the off-chain descendants of
        // points[i+1]. Front insertion makes index i match bone i, and index 0 holds every
        // descendant of node. For example, in R→A→E with A also parenting B, bone R→A gets {B}.
        Set<UPoint> remainingDescendants = new HashSet<>(unit.mDescendants.get(points.get(points.size() - 1).getId()));
        List<List<UPoint>> bottomUpStaticDescendants = new LinkedList<>(); // index corresponds to index in points list.
        for (int i = points.size() - 2; i >= 0; --i) {
            final UPoint point = points.get(i);
            remainingDescendants.remove(point);

            remainingDescendants.removeAll(unit.mDescendants.get(point.getId()));
            bottomUpStaticDescendants.add(0, new ArrayList<>(remainingDescendants));
            remainingDescendants = new HashSet<>(unit.mDescendants.get(point.getId()));
        }
        bottomUpStaticDescendants.add(0, new ArrayList<>(remainingDescendants));

        for (int i = 0; i < points.size() - 1; ++i) {
            final UPoint endEffector = points.get(i);
            bones.add(new Bone(endEffector.getParent(), endEffector, bottomUpStaticDescendants.get(i)));
        }
        return bones;
    }

    /**
     * Performs the same walk as pathToRoot, returning only the stop point.
     */
    private static UPoint root(UPoint end) {
        UPoint current = end;
        while (!kinStop(current)) {
            if (current.getParent() == null) {
                throw new AssertionError("No root");
            }
            current = current.getParent();
        }
        return current;
    }

    public static boolean close(UPoint end, PointF target) {
        return Math.abs(end.x - target.x) < EPSILON &&
                Math.abs(end.y - target.y) < EPSILON;
    }

    /**
     * A chain stops at a base point, a kinematic stop or a fixed point.
     */
    private static boolean kinStop(UPoint node) {
        return node.isBase() || node.mKinematicStop || node.isFixed();
    }

    /**
     * The class offers static methods only and is never instantiated.
     */
    private Fabrik() {
    }
}
