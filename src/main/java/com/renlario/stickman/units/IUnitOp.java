/*
 * Single-method callback that applies one operation to a Unit, usable as a lambda.
 */
package com.renlario.stickman.units;

@FunctionalInterface
public interface IUnitOp {
    void apply(Unit unit);
}
