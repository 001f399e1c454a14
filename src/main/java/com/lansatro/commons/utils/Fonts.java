package com.lansatro.commons.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Fonts come from the system font families, so no font files are shipped. "default" is the
 * platform default face.
 */
public class Fonts {
    private static final String DEFAULT = "default";

    private static final List<String> FONTS = Arrays.asList(
            DEFAULT, "sans-serif", "sans-serif-light", "sans-serif-condensed", "serif", "monospace");

    public static boolean sUseFonts = true;

    /**
     * The UI faces: 1 regular text, 2 bold headings, 3 light text. Any other id gives the default.
     */
    public static Typeface getTypeface(int id) {
        switch (id) {
            case 1:
                return Typeface.create("sans-serif", Typeface.NORMAL);
            case 2:
                return Typeface.create("sans-serif-condensed", Typeface.BOLD);
            case 3:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            default:
                return Typeface.DEFAULT;
        }
    }

    public static void setFont(TextView view, int id) {
        view.setTypeface(getTypeface(id));
    }

    /**
     * One of getAvailableFonts(). Unknown or null names give Typeface.DEFAULT.
     */
    public static Typeface getByName(String name) {
        if (name == null || DEFAULT.equals(name) || !FONTS.contains(name)) {
            return Typeface.DEFAULT;
        }
        return Typeface.create(name, Typeface.NORMAL);
    }

    public static Collection<String> getAvailableFonts() {
        return FONTS;
    }
}
