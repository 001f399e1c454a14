/*
 * Subclass of EditEdge that adds no members.
 */
package com.renlario.stickman.editor2.skeleton.model;

public class FreeEdge extends EditEdge {
}
