/*
 * Maps a type tag to a new unit: only the bubble tag yields a SpeechBubble, and any other value,
 * including null, empty, unit or handler, yields a plain Unit owned by the same frame.
 */
package com.renlario.stickman.units;

import android.text.TextUtils;

public class UnitsFactory {

    public enum TYPE {
        UNIT("unit"),
        SPEECH_BUBBLE("bubble"),
        HANDLER("handler");

        String mValue;

        TYPE(String val) {
            mValue = val;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    public static Unit createInstance(String type, Frame owner){
        if(!TextUtils.isEmpty(type) && type.equals(TYPE.SPEECH_BUBBLE.toString())){
            return new SpeechBubble(owner);
        }
        return new Unit(owner);
    }
}
