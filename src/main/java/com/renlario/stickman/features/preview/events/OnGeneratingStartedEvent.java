/*
 * Empty class that carries no data; only its type matters.
 */
package com.renlario.stickman.features.preview.events;

public class OnGeneratingStartedEvent {
}
