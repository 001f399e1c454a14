package com.renlario.stickman.units.manifest;

/**
 * Posted to EventBus in order to tell that there are new updates in manifest.
 */
public class ManifestUpdateEvent {
}
