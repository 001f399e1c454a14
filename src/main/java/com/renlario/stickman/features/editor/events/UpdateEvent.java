/*
 * Empty base event type, so subclasses are told apart only by their class.
 */
package com.renlario.stickman.features.editor.events;

public class UpdateEvent {
}
