/*
 * Answers questions about a manifest item given its full name. Each method looks the item up in
 * the Manifest singleton and passes the item's resource path to CustomUnitIO, with a flag that is
 * true only for OWN and COMMON items. A name that matches no item gets a fixed fallback: -1, 100
 * or false.
 */
package com.renlario.stickman.units.manifest;

import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.units.Scene;

public class ItemInformation {
    public static int isUnitFaceable(String itemFullName) {
        Manifest.Item item = Manifest.getInstance().findItemByFullName(itemFullName);
        if (item == null) return -1;
        return CustomUnitIO.isFaceable(item.getFullPath(),
                item.mType == Manifest.Item.TYPE.OWN || item.mType == Manifest.Item.TYPE.COMMON);
    }

    public static float originalLength(String itemFullName, int fromPointId, int toPointId) {
        Manifest.Item item = Manifest.getInstance().findItemByFullName(itemFullName);
        if (item == null) return 100;

        return CustomUnitIO.originalLength(item.getFullPath(), fromPointId, toPointId,
                item.mType == Manifest.Item.TYPE.OWN || item.mType == Manifest.Item.TYPE.COMMON);
    }

    public static boolean originalPointFixed(String itemFullName, int pointId) {
        Manifest.Item item = Manifest.getInstance().findItemByFullName(itemFullName);
        if (item == null) return false;
        return CustomUnitIO.originalPointFixedState(item.getFullPath(), pointId,
                item.mType == Manifest.Item.TYPE.OWN || item.mType == Manifest.Item.TYPE.COMMON);
    }


    public static boolean isEditableAsCustom(String fullname) {
        // True only when the pack part of the name, as Scene.extractSceneName reads it, is the
        // custom-items pack "@". A null name gives false.
        return fullname != null && Manifest.PACK_CUSTOM_ITEMS.equals(Scene.extractSceneName(fullname));
    }
}
