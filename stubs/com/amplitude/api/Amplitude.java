// Stand-in for the Amplitude analytics service that sends nothing.
package com.amplitude.api;

public class Amplitude {

    private static final AmplitudeClient sInstance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return sInstance;
    }
}
