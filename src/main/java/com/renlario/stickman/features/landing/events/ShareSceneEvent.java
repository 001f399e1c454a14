/*
 * Empty event type with no fields, so only its class identity carries meaning.
 */
package com.renlario.stickman.features.landing.events;

public class ShareSceneEvent {
}
