/*
 * Contract for a clip exposing a single no-argument propagate operation.
 */
package com.renlario.stickman.units.clip;

public interface IClip {
  void propagate();
}
