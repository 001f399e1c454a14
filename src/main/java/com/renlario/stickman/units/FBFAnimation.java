/*
 * Describes a frame-by-frame animation of a named unit: its period, an optional inclusive frame
 * window and a loop flag. The object is serialized to and from JSON through the app's shared Gson.
 * Bounds of -1 and -1 mean the window covers every frame.
 */
package com.renlario.stickman.units;

import android.support.annotation.Keep;

import com.renlario.stickman.StickmanApp;

@Keep
public class FBFAnimation{
    public static final int MIN_PERIOD=3;
    public static final int MAX_PERIOD=53;
    public FBFAnimation(String unitname, int period, int startFrame, int endFrame, boolean loop) {
        this.unitname = unitname;
        this.period = period;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.loop=loop;
    }
    public FBFAnimation(FBFAnimation a){
        this.set(a);
    }
    public String unitname;
    public int period;
    public boolean loop;
    public int startFrame=-1;
    public int endFrame=-1;
    public void set(FBFAnimation a) {
        unitname=a.unitname;
        period=a.period;
        startFrame=a.startFrame;
        endFrame=a.endFrame;
        loop=a.loop;
    }
    public String toString(){
        return StickmanApp.sGson.toJson(this);
    }
    /**
     * Parses into a temporary object and copies its fields, so this instance keeps its identity.
     */
    public void fromString(String s){
        FBFAnimation a = StickmanApp.sGson.fromJson(s, FBFAnimation.class);
        set(a);
    }
    /**
     * For example, a window of 2..5 accepts 2 and 5 but rejects 6.
     */
    public boolean inRange(int currentFrame){
        if (startFrame==-1 && endFrame ==-1)
            return true;
        return startFrame<=currentFrame && endFrame >=currentFrame;
    }
}
