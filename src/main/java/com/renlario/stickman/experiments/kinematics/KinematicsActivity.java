/*
 * Shows an item preview with one constrained tentacle item placed, shrunk to 30 percent, with
 * kinematics turned on, point debugging on and view handlers off, then redraws the view.
 */
package com.renlario.stickman.experiments.kinematics;

import android.os.Bundle;

import com.renlario.stickman.ItemPreview;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class KinematicsActivity extends ItemPreview {
    private static final String TAG = "kinematics";
    Unit mUnit;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        mStickmanView.mUseHandlers = false;
        mStickmanView.mPointsDebug = true;
        try {
            // Any failure while finding or placing the item is only printed, so the preview opens
            // without the unit.
            Unit unit = placeUnit(Manifest.getInstance().findItemByFullName("common:tentacle_constrained"));
            unit.scaleBy(0.3f, false);
            unit.mUseKinematics = true;
            mStickmanView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry ending in ".name" with that suffix removed. With no such entry, it
     * returns the file name up to its first dot, so "a.b.zip" gives "a".
     */
    private static String obtainRealName(String buglyMeBufferAsString) throws IOException {
        Set<String> found = ZipUtils.findWithExtension(buglyMeBufferAsString, ".name");
        if(found.size() != 0) {
            return found.iterator().next().replaceAll("\\.name$", "");
        } else {
            return new File(buglyMeBufferAsString).getName().split("\\.")[0];
        }
    }
}
