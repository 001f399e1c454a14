// Stand-in for the Amplitude analytics service that sends nothing.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

public class AmplitudeClient {

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    /**
     * Empty in this stub; the Amplitude SDK queues and uploads the event.
     */
    public void logEvent(String eventType) {
    }

    public void setUserProperties(JSONObject userProperties) {
    }

    public void logRevenueV2(Revenue revenue) {
    }
}
