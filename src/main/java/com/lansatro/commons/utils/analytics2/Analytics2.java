/*
 * A static front end for the shared Amplitude client. init sets up Amplitude with foreground
 * tracking and opens the private "analytics" preferences store. event, dayEvent and UserData all
 * read that store, so init must run before any of them. event logs a named event and can also push
 * UserData's stored counters as user properties. dayEvent saves the day of the year each event was
 * last sent, so it sends at most once a day.
 */
package com.lansatro.commons.utils.analytics2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amplitude.api.Amplitude;

import java.util.Calendar;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class Analytics2 {
	
	private static final String TAG = "analytics2";

	// Created once in init; userData() returns null until then.
	private static UserData sUserData;
	private static SharedPreferences sPrefs;
	
	public static void init(Application application, String API_KEY) {
		Amplitude
			.getInstance()
			.initialize(application,
						API_KEY)
			.enableForegroundTracking(application);
		
		sUserData = new UserData();
		sPrefs = application.getSharedPreferences("analytics", Context.MODE_PRIVATE);
	}
	
	public static void event(String event) {
		event(event, false);
	}
	
	public static void event(String event,
							 boolean updateRemoteUserData) {
		Amplitude.getInstance().logEvent(event);
		
		// When true, the current stored counters are sent with the event, so the remote profile
		// matches local counts at this moment.
		if (updateRemoteUserData) {
			Amplitude
				.getInstance()
				.setUserProperties(
					userData().collectUserProperties());
		}
	}
	
	public static UserData userData() {
		return sUserData;
	}
	
	static SharedPreferences prefs() {
		return sPrefs;
	}
	
	// Sends the event at most once per day of the year
	public static void dayEvent(String event) {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		String key = "DAY_" + event;
		// The default 0 never equals a real day of the year (1 to 366), so the first call always
		// sends. For example, if the stored value is 45 and today is 46, the event is sent and 46
		// is saved.
		int lastDay = sPrefs.getInt(key, 0);
		if (lastDay != today) {
			event(event);
			sPrefs.edit().putInt(key, today).apply();
			Log.d(TAG, today + " sending " + event);
		}
		else {
			Log.d(TAG, "not sending " + event);
		}
	}
	
	public static void dailyPing() {
		dayEvent("ping");
	}
}
