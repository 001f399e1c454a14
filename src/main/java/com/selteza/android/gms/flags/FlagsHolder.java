package com.selteza.android.gms.flags;

/**
 * This class has no fields or methods.
 */
final class FlagsHolder {
}
