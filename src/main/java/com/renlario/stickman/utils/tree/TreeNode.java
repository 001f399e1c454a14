package com.renlario.stickman.utils.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Node of a generic tree. Iterating a node walks its subtree depth-first, the node itself first.
 */
public class TreeNode<T> implements Iterable<TreeNode<T>> {

    public T data;
    public TreeNode<T> parent;
    public List<TreeNode<T>> children = new LinkedList<>();

    public TreeNode(T data) {
        this.data = data;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public TreeNode<T> addChild(T child) {
        TreeNode<T> childNode = new TreeNode<>(child);
        childNode.parent = this;
        children.add(childNode);
        return childNode;
    }

    /**
     * A root is at level 0, its children at level 1, and so on.
     */
    public int getLevel() {
        return isRoot() ? 0 : parent.getLevel() + 1;
    }

    @Override
    public Iterator<TreeNode<T>> iterator() {
        List<TreeNode<T>> nodes = new ArrayList<>();
        collect(this, nodes);
        return nodes.iterator();
    }

    private static <T> void collect(TreeNode<T> node, List<TreeNode<T>> to) {
        to.add(node);
        for (TreeNode<T> child : node.children) {
            collect(child, to);
        }
    }

    /**
     * Returns the first node of the subtree, in iteration order, whose data cmp compares as 0, or
     * null when there is none.
     */
    public static <T> TreeNode<T> findTreeNode(Comparable<T> cmp, TreeNode<T> root) {
        for (TreeNode<T> node : root) {
            if (cmp.compareTo(node.data) == 0) {
                return node;
            }
        }
        return null;
    }
}
