/*
 * Indexes crosses by the start and end points of their target segments. When a cut replaces a
 * segment end with a new point, the crosses still lying on the kept part can be found, moved onto
 * the new segment and given rescaled parameters. The Cross objects are updated in place, so every
 * list holding them sees the change.
 */
package com.renlario.stickman.editor2.tools.shapes;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

class TargetCrossIndex {
    private final Multimap<BezierPoint, Cross> starts = HashMultimap.create();
    private final Multimap<BezierPoint, Cross> ends = HashMultimap.create();

    TargetCrossIndex(List<Cross> crosses) {
        for (Cross c : crosses) {
            starts.put(c.targetSegment.start, c);
            ends.put(c.targetSegment.end, c);
        }
    }

    void updateStarts(CubicSegment old, BezierPoint n, float targetParam, Set<Cross> excluding) {
        // A copy of the multimap view is iterated because entries are removed and added inside the
        // loop.
        List<Cross> atPoint = Lists.newArrayList(starts.get(old.start));
        CubicSegment newSegment = new CubicSegment(n, old.end);
        for (Cross c : atPoint) {
            // Crosses at or after the cut parameter lie on the part that now starts at n; the
            // others, and the excluded ones, are left alone.
            if (c.targetParam >= targetParam && !excluding.contains(c)) {
                starts.remove(old.start, c);
                starts.put(n, c);

                c.targetSegment = newSegment;
                c.targetParam = BezierMath.paramCutStart(c.targetParam, targetParam);
            }
        }
    }

    void updateEnds(CubicSegment old, BezierPoint n, float targetParam, Set<Cross> excluding) {
        List<Cross> atPoint = Lists.newArrayList(ends.get(old.end));
        CubicSegment newSegment = new CubicSegment(old.start, n);
        for (Cross c : atPoint) {
            // Here the crosses before the cut parameter are moved, since they lie on the part that
            // now ends at n.
            if (c.targetParam < targetParam && !excluding.contains(c)) {
                ends.remove(old.end, c);
                ends.put(n, c);

                c.targetSegment = newSegment;
                c.targetParam = BezierMath.paramCutEnd(c.targetParam, targetParam);
            }
        }
    }
}
