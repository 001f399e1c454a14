/*
 * Holds a forest of units in which a unit whose base point is attached to another unit's point
 * becomes a child of that master unit. populate rebuilds the forest from a unit list: units
 * without an attachment become roots first, then slaves are hung under masters that are found by
 * unit name. Lookups search every tree by name, and slave queries walk children recursively.
 * attach and detach edit a unit's base point and then rebuild the whole registry from that unit's
 * frame, so the registry afterwards reflects only that frame's units.
 */
package com.renlario.stickman.units;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.utils.tree.TreeNode;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

public class SlavesRegistry {

    private List<TreeNode<Unit>> mTrees = new LinkedList<>();

    private static final String TAG = "slaves";

    private TreeNode<Unit> find(@NonNull Unit unit) {
        return find(unit.getName());
    }

    private TreeNode<Unit> find(@NonNull String unitName) {
        // 0 marks a match
        Comparable<Unit> pred = object -> !TextUtils.equals(object.getName(), unitName) ? 1 : 0;

        for (TreeNode<Unit> node : mTrees) {
            TreeNode<Unit> treeNode = TreeNode.findTreeNode(pred, node);
            if(treeNode != null) {
                return treeNode;
            }
        }
        return null;
    }

    /**
     * Returns an empty list when the unit is not registered or has no children; otherwise the data
     * of its direct child nodes in tree order.
     */
    private List<Unit> getImmediateSlaves(Unit unit) {
        TreeNode<Unit> model = find(unit);
        if(model == null || model.isLeaf()) {
            return Collections.emptyList();
        } else {
            return FluentIterable.from(model.children).transform(t -> t.data).toList();
        }
    }

    /**
     * Depth-first, with each slave added before its own slaves. Example: A with children B and C,
     * and B with child D, gives B, D, C.
     */
    public List<Unit> getAllSlaves(Unit root) {
        List<Unit> all = new LinkedList<>();
        accumulateSlaves(root, all);
        return all;
    }

    public Unit getRootUnit(Unit unit) {
        return getRootNode(unit).data;
    }

    /**
     * Follows parent links up from the unit's node until it reaches a root node.
     */
    private TreeNode<Unit> getRootNode(Unit child) {
        TreeNode<Unit> node = this.find(child);
        if(node.isRoot()) {
            return node;
        } else {
            while(!node.isRoot()) {
                node = node.parent;
            }
            return node;
        }
    }

    /**
     * The root comes last, after all of its slaves as returned by the root unit's own
     * getAllSlaves.
     */
    public List<Unit> getAllConnected(Unit unit) {
        Unit rootUnit = getRootUnit(unit);
        List<Unit> slaves = rootUnit.getAllSlaves();
        return FluentIterable.from(slaves).append(rootUnit).toList();
    }

    private void accumulateSlaves(Unit curosor, List<Unit> acc) {
        List<Unit> immediateSlaves = this.getImmediateSlaves(curosor);
        for (Unit immediateSlave : immediateSlaves) {
            acc.add(immediateSlave);
            accumulateSlaves(immediateSlave, acc);
        }
    }

    public void addFreeUnit(Unit unit) {
        mTrees.add(new TreeNode<>(unit));
    }

    public void clear() {
        mTrees.clear();
    }

    /**
     * A unit whose base point can attach as a slave but has no attached id (-1) yet; attach
     * requires this state.
     */
    public static boolean isStraying(Unit child) {
        return child.mBasePoint.mAttachable == UPoint.ATTACH.ATTACHABLE_SLAVE &&
                child.mBasePoint.mAttachedId == -1;
    }

    /**
     * True when the base point can attach as a slave and does have an attached id.
     */
    public static boolean isMaster(Unit unit) {
        return unit.mBasePoint.mAttachable == UPoint.ATTACH.ATTACHABLE_SLAVE &&
                unit.mBasePoint.mAttachedId != -1;
    }

    /**
     * Only points marked ATTACHABLE_MASTER can have a slave; the search runs over the host unit's
     * direct children only.
     */
    public boolean hasSlave(UPoint p) {
        if(p.mAttachable != UPoint.ATTACH.ATTACHABLE_MASTER) return false;

        return findSlaveOf(p) != null;
    }

    public boolean isVacant(UPoint up) {
        if (up.mAttachable != UPoint.ATTACH.ATTACHABLE_MASTER) return false;
        return !hasSlave(up);
    }

    public Unit getSlave(UPoint estimation) {
        if (!hasSlave(estimation)) {
            return null;
        }

        return findSlaveOf(estimation);
    }

    /**
     * Picks the first direct slave whose attachment names this point's host unit and has this
     * point's id.
     */
    private Unit findSlaveOf(final UPoint estimation) {
        Unit master = estimation.getHostUnit();
        List<Unit> slaves = getImmediateSlaves(master);
        return Iterables.find(slaves, input -> getAttachment(input).isTo(estimation), null);
    }

    public void onDeleteUnit(Unit unit) {
        TreeNode<Unit> node = find(unit);
        if (node != null) {
            deleteNode(node);
        }
    }

    /**
     * Removing a root drops its whole tree from the forest; otherwise the node is cut from its
     * parent, and its subtree goes with it.
     */
    private void deleteNode(TreeNode<Unit> node) {
        if (node.isRoot()) {
            mTrees.remove(node);
            Log.d(TAG, "top node deleted " + node.data.getName());
        } else {
            node.parent.children.remove(node);
            Log.d(TAG, "node deleted " + node.data.getName());
        }
    }

    private List<Unit> filterFreeUnitsOf(List<Unit> units) {
        return filter(units, input -> getAttachment(input) == null);
    }

    private List<Unit> filterSlaveUnitsOf(List<Unit> units) {
        return filter(units, input -> getAttachment(input) != null);
    }

    /**
     * Matches on master unit name only, not on the point id, so slaves attached at any point of
     * the unit are returned.
     */
    List<Unit> findChildrenOf(Unit unit, List<Unit> units) {
        final List<Unit> result = new LinkedList<Unit>();
        List<Unit> slaveUnits = filterSlaveUnitsOf(units);

        for (Unit slaveUnit : slaveUnits) {
            Attachment attachment = getAttachment(slaveUnit);
            Preconditions.checkNotNull(attachment);
            if (attachment.mMasterName.equals(unit.getName())) {
                result.add(slaveUnit);
            }
        }

        return result;
    }

    private TreeNode<Unit> findMasterNodeOf(final Attachment attachment) {
        Comparable<Unit> pred = object -> !TextUtils.equals(object.getName(), attachment.mMasterName) ? 1 : 0;

        for (TreeNode<Unit> node : mTrees) {
            TreeNode<Unit> t = TreeNode.findTreeNode(pred, node);
            if (t != null) {
                return t;
            }
        }

        return null;
    }

    public Unit findMasterOf(final Attachment attachment) {
        TreeNode<Unit> node = findMasterNodeOf(attachment);
        return node != null ? node.data : null;
    }

    /**
     * Null unless the base point is slave-attachable and has an attached id other than -1; every
     * free/slave split in this class depends on that null.
     */
    public static Attachment getAttachment(Unit unit) {
        UPoint basePoint = unit.getBasePoint();

        if (basePoint.mAttachable != UPoint.ATTACH.ATTACHABLE_SLAVE ||
                basePoint.mAttachedId == -1) {
            return null;
        }

        return new Attachment(basePoint.mAttachedUnitName,
                basePoint.mAttachedId);
    }

    /**
     * Orders units by how many master links lie above them: a free unit scores 0, a slave of a
     * free unit 1, the slave of that slave 2. An ascending sort therefore puts masters before
     * their slaves.
     */
    public static class SlaveryComparator implements Comparator<Unit> {
        @Override public int compare(Unit lhs, Unit rhs) {
            return Integer.compare(calcSlaveProximity(lhs), calcSlaveProximity(rhs));
        }

        private int calcSlaveProximity(Unit unit) {
            return !unit.isEnslaved() ? 0 : 1 + calcSlaveProximity(unit.getMaster());
        }
    }

    /**
     * Clears the forest first, so every call replaces the previous registry contents. Free units
     * must be placed before slaves, because slaves are resolved against nodes that already exist.
     */
    void populate(List<Unit> units) {
        clear();

        List<Unit> freeUnits = filterFreeUnitsOf(units);
        List<Unit> slaveUnits = filterSlaveUnitsOf(units);

        populateFree(freeUnits);
        populateSlaves(slaveUnits);
    }

    private void printState() {
        Log.d(TAG, "=======================");
        for (TreeNode<Unit> tree : mTrees) {
            for (TreeNode<Unit> node : tree) {
                Log.d(TAG, createIndent(node.getLevel()) + node.data);
            }
        }
    }

    /**
     * One space per tree level, so a root (level 0) gets no indent.
     */
    private static String createIndent(int level) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }

    private void populateFree(List<Unit> freeUnits) {
        for (Unit unit : freeUnits) {
            mTrees.add(new TreeNode<Unit>(unit));
        }
    }

    /**
     * Slaves are attached in repeated passes, because a slave's master may itself be a slave that
     * has not been placed yet. Example: B attached to C and C attached to A, with A free. The
     * first pass skips B and places C, and the second pass places B. A pass that places nothing,
     * for example a missing master name or a cycle, throws IllegalStateException instead of
     * looping forever.
     */
    private void populateSlaves(List<Unit> slaveUnits) {
        List<Unit> unsatisfied = new LinkedList<>(slaveUnits);

        while (!unsatisfied.isEmpty()) {

            // stuck prevention
            // if @stuck set to true, throw exception
            boolean stuck = true;

            Iterator<Unit> iterator = unsatisfied.iterator();
            while (iterator.hasNext()) {
                Unit slaveUnit = iterator.next();
                Attachment attachment = getAttachment(slaveUnit);
                TreeNode<Unit> masterNode = findMasterNodeOf(attachment);
                if (masterNode != null) {
                    masterNode.addChild(slaveUnit);
                    iterator.remove();
                    stuck = false;
                }
            }

            if (stuck) {
                throw new IllegalStateException("Stuck in loop");
            }
        }
    }

    /**
     * The unit must be attached, or checkNotNull throws. The master is looked up by name in the
     * registry, and the point is found by the stored id.
     */
    public UPoint masterPointOf(Unit slave) {
        SlavesRegistry.Attachment attachment = SlavesRegistry.getAttachment(slave);
        Preconditions.checkNotNull(attachment);

        Unit master = findMasterOf(attachment);
        return master.findPointById(attachment.mMasterPointId);
    }

    public static boolean isEnslaved(Unit unit) {
        return getAttachment(unit) != null;
    }

    /**
     * Only a straying unit may be attached (checkState). The master point's id and the host unit's
     * name are written into the base point, and the registry is rebuilt from the unit's frame so
     * the new link is in the trees. The result is the root of the tree that now holds the unit.
     */
    public Unit attach(UPoint masterPoint, Unit unit)  {
        Preconditions.checkState(SlavesRegistry.isStraying(unit));

        unit.getBasePoint().mAttachedId = masterPoint.getId();
        unit.getBasePoint().mAttachedUnitName = masterPoint.getHostUnit().getName();

        List<Unit> rootUnits = unit.getOwnFrame().getUnits();
        this.populate(rootUnits);
        return this.getRootUnit(unit);
    }

    /**
     * Returns early for units that are not attached; otherwise clears the link and rebuilds the
     * registry from the unit's frame.
     */
    public void detach(Unit unit) {
        if (!isEnslaved(unit)) {
            return;
        }
        stripAttachment(unit);
        List<Unit> rootUnits = unit.getOwnFrame().getUnits();
        this.populate(rootUnits);
    }

    /**
     * Resets the base point to the unattached form (id -1, no master name) and unfixes it, after
     * which getAttachment returns null. The same unit is returned so that calls can be chained.
     */
    public static Unit stripAttachment(Unit root) {
        root.getBasePoint().mAttachedId = -1;
        root.getBasePoint().mAttachedUnitName = null;
        root.getBasePoint().setFixed(false);
        return root;
    }

    /**
     * predicate interface
     */
    public interface IPredicate<T> {
        boolean apply(T input);
    }

    private static <T> List<T> filter(Collection<T> target, IPredicate<T> predicate) {
        List<T> result = new LinkedList<T>();
        for (T element: target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }

        return result;
    }

    /**
     * Identifies a master by unit name and point id; isTo, equals and hashCode all compare both
     * fields.
     */
    public static class Attachment {
        public final String mMasterName;
        public final int mMasterPointId;

        Attachment(@Nonnull String unitName, int id) {
            mMasterName = unitName;
            mMasterPointId = id;
        }

        public boolean isTo(final UPoint estimation) {
            return estimation.getHostUnit().getName().equals(this.mMasterName) &&
                    estimation.getId() == this.mMasterPointId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Attachment)) {
                return false;
            }

            Attachment that = (Attachment) o;
            return this.mMasterPointId == that.mMasterPointId &&
                    TextUtils.equals(this.mMasterName, that.mMasterName);
        }

        @Override
        public int hashCode() {
            return mMasterName.hashCode() + (mMasterPointId * 37);
        }

        /**
         * Null-safe comparison: two nulls are equal, exactly one null is unequal, and otherwise
         * equals decides.
         */
        public static boolean equal(Attachment lhs, Attachment rhs) {
            if(lhs == null && rhs == null) {
                return true;
            } else if(lhs == null && rhs != null) {
                return false;
            } else if(rhs == null && lhs != null){
                return false;
            }

            return lhs.equals(rhs);
        }
    }
}
