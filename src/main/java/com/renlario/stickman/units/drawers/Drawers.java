/*
 * Picks the drawer for a unit: speech bubbles get the SpeechBubbleDrawer and every other type gets
 * the UnitDrawer, while handlers get the HandlerDrawer. Each drawer is a single static instance,
 * so all units share its Paint fields.
 */
package com.renlario.stickman.units.drawers;

import com.renlario.stickman.units.Unit;

public class Drawers {
    private static final UnitDrawer sUnitDrawer = new UnitDrawer();
    private static final SpeechBubbleDrawer sSpeechDrawer = new SpeechBubbleDrawer();
    private static final HandlerDrawer sHandlerDrawer = new HandlerDrawer();
    
    public static AbstractDrawer of(Unit unit) {
        switch (unit.getType()) {
            case SPEECH_BUBBLE:
                return sSpeechDrawer;
            default: 
                return sUnitDrawer; 
        }
    }
    
    public static HandlerDrawer ofHandler() {
        return sHandlerDrawer; 
    }
}
