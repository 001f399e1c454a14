/*
 * Callback for components that refresh their state on request.
 */
package com.renlario.stickman.features.editor.widgets;

@FunctionalInterface
public interface IUpdatable {
    void update();
}
