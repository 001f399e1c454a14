package com.lansatro.commons.utils;

/**
 * The store flavour of this build. This is the free Google Play build: in-app purchases and ads,
 * no Amazon store.
 */
public class BuildType {
    private static final boolean AMAZON = false;
    private static final boolean PAID = false;

    public static boolean isAmazon() {
        return AMAZON;
    }

    public static boolean isAmazonFree() {
        return AMAZON && !PAID;
    }

    public static boolean isAmazonPaid() {
        return AMAZON && PAID;
    }

    public static boolean isGplayFree() {
        return !AMAZON && !PAID;
    }

    public static boolean isGPlayPaid() {
        return !AMAZON && PAID;
    }
}
