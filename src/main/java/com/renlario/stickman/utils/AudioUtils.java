/*
 * Holds the voice recording file name and the audio file extensions the app accepts.
 */
package com.renlario.stickman.utils;

public class AudioUtils {

    public static final String VOICE_FN = "voice.wav";

    public static final String[] SUPPORTED_FORMATS = new String[] {
        ".wav", ".mp3", ".ogg"
    };

}
