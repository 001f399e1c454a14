/*
 * Event posted on the default EventBus after a backup archive is written or an old one is
 * relocated.
 */
package com.renlario.stickman.features.backup;

public class OnBackupCreatedEvent { }
