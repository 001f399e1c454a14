/*
 * Event that carries one public string, set by the constructor, with three string constants for
 * the known values.
 */
package com.renlario.stickman.features.landing.events;

public class SwitchPanelEvent {

    public static final String MAKE = "make";
    public static final String LOAD = "load";
    public static final String WATCH = "watch";

    public String what;

    public SwitchPanelEvent(final String source) {
        this.what = source;
    }
}
