/*
 * Marker event that extends UpdateEvent and carries no data of its own.
 */
package com.renlario.stickman.features.editor.events;

public class ScenePropsEvent extends UpdateEvent {

}
