/*
 * Uses empty files in StickmanApp.MARKERS as lasting flags: writing creates the file and checking
 * tests whether it exists.
 */
package com.renlario.stickman.utils;

import com.renlario.stickman.StickmanApp;

import java.io.File;
import java.io.IOException;

public class MarkerFile {

    public static void writeMarker(String filename) throws IOException {
        File markerFile = new File(StickmanApp.MARKERS, filename);
        // Returns false without error if the marker already exists, and throws IOException if it
        // cannot be created.
        markerFile.createNewFile();
    }

    public static boolean hasMarker(String filename) {
        File markerFile = new File(StickmanApp.MARKERS, filename);
        return markerFile.exists();
    }
}
