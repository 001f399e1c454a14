/*
 * Keeps usage counters and one flag in the preferences store owned by Analytics2, and turns them
 * into Amplitude user properties. Each add method reads the current value through a private
 * getter, adds one (or the given milliseconds for video), and writes the result back with apply.
 * setPirate overwrites its flag instead of counting. collectUserProperties reads every stored
 * value into one JSONObject, which Analytics2.event sends when asked to update remote user data.
 * All methods depend on Analytics2.init having created the store.
 */
package com.lansatro.commons.utils.analytics2;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class UserData {
    
	private static final String TAG = "userdata";
	
	/**
	 * Each key is both the preference key and the property name sent to Amplitude. Renaming one
	 * changes the reported property and leaves the old stored count behind under the previous key.
	 */
	public static final String KEY_VIDEO_MSEC = "videoExported";
	public static final String KEY_GIF_NUMBER = "numberOfGifs";
	public static final String KEY_SHARED_YOUTUBE = "sharedOnYoutube";
	public static final String KEY_IS_PIRATE = "isPirate";
	public static final String KEY_CREATED_SCENES = "created_scenes";
	public static final String KEY_CREATED_ITEMS = "created_items";
	public static final String KEY_BACKUPS_LOCAL_CREATED = "created_local_backups";
	public static final String KEY_BACKUPS_CLOUD_CREATED = "created_cloud_backups";
	public static final String KEY_BACKUPS_LOCAL_RESTORED = "restored_local_backups";
	public static final String KEY_BACKUPS_CLOUD_RESTORED = "restored_cloud_backups";
	
	/**
	 * A key that has never been written reads as 0 or false, so a fresh install reports all
	 * counters as zero.
	 */
	private static long numberOfMsecVideo() {
		return Analytics2.prefs().getLong(KEY_VIDEO_MSEC, 0);
	}
	
	private static boolean isPirate() {
		return Analytics2.prefs().getBoolean(KEY_IS_PIRATE, false);
	}
	
	private static int numberOfScenesCreated() {
		return Analytics2.prefs().getInt(KEY_CREATED_SCENES, 0);
	}
	
	private static int numberOfItemsCreated() {
		return Analytics2.prefs().getInt(KEY_CREATED_ITEMS, 0);
	}
	
	private static int numberOfGifs() {
		return Analytics2.prefs().getInt(KEY_GIF_NUMBER, 0);
	}
	
	private static int numberOfLocalBackupsCreated() {
		return Analytics2.prefs().getInt(KEY_BACKUPS_LOCAL_CREATED, 0);
	}
	
	private static int numberOfCloudBackupsCreated() {
		return Analytics2.prefs().getInt(KEY_BACKUPS_CLOUD_CREATED, 0);
	}
	
	private static int numberOfLocalBackupsRestored() {
		return Analytics2.prefs().getInt(KEY_BACKUPS_LOCAL_RESTORED, 0);
	}
	
	private static int numberOfCloudBackupsRestored() {
		return Analytics2.prefs().getInt(KEY_BACKUPS_CLOUD_RESTORED, 0);
	}
	
	private static int numberOfYoutubeShared() {
		return Analytics2.prefs().getInt(KEY_SHARED_YOUTUBE, 0);
	}
	
	/**
	 * Adds to the running total instead of replacing it. For example, a stored 1500 plus msec 2500
	 * saves 4000.
	 */
	public void addVideoMsec(long msec) {
		Analytics2.prefs().edit().putLong(KEY_VIDEO_MSEC, numberOfMsecVideo() + msec).apply();
	}
	
	public void addGif() {
		Analytics2.prefs().edit().putInt(KEY_GIF_NUMBER, numberOfGifs() + 1).apply();
	}
	
	public void addShared() {
		Analytics2.prefs().edit().putInt(KEY_SHARED_YOUTUBE, numberOfYoutubeShared() + 1).apply();
	}
	
	/**
	 * Stores the flag as given, so a later call with false clears an earlier true.
	 */
	public void setPirate(boolean isPirate) {
		Analytics2.prefs().edit().putBoolean(KEY_IS_PIRATE, isPirate).apply();
	}
	
	public void addScenesCreated() {
		Analytics2.prefs().edit().putInt(KEY_CREATED_SCENES, numberOfScenesCreated() + 1).apply();
	}
	
	public void addItemsCreated() {
		Analytics2.prefs().edit().putInt(KEY_CREATED_ITEMS, numberOfItemsCreated() + 1).apply();
	}
	
	public void addLocalBackupCreated() {
		Analytics2.prefs().edit().putInt(KEY_BACKUPS_LOCAL_CREATED, numberOfLocalBackupsCreated() + 1).apply();
	}
	
	public void addCloudBackupCreated() {
		Analytics2.prefs().edit().putInt(KEY_BACKUPS_CLOUD_CREATED, numberOfCloudBackupsCreated() + 1).apply();
	}
	
	public void addLocalBackupRestored() {
		Analytics2.prefs().edit().putInt(KEY_BACKUPS_LOCAL_RESTORED, numberOfLocalBackupsRestored() + 1).apply();
	}
	
	public void addCloudBackupRestored() {
		Analytics2.prefs().edit().putInt(KEY_BACKUPS_CLOUD_RESTORED, numberOfCloudBackupsRestored() + 1).apply();
	}
	
	/**
	 * Package-private and without side effects. It reads the store fresh on each call, so changes
	 * saved by the add methods are included the next time properties are collected.
	 */
	JSONObject collectUserProperties() {
		JSONObject object = new JSONObject();
		
		try {
			object.put(KEY_VIDEO_MSEC, numberOfMsecVideo());
			object.put(KEY_GIF_NUMBER, numberOfGifs());
			object.put(KEY_SHARED_YOUTUBE, numberOfYoutubeShared());
			object.put(KEY_IS_PIRATE, isPirate());
			object.put(KEY_CREATED_ITEMS, numberOfItemsCreated());
			object.put(KEY_CREATED_SCENES, numberOfScenesCreated());
			object.put(KEY_BACKUPS_CLOUD_CREATED, numberOfCloudBackupsCreated());
			object.put(KEY_BACKUPS_LOCAL_CREATED, numberOfLocalBackupsCreated());
			object.put(KEY_BACKUPS_CLOUD_RESTORED, numberOfCloudBackupsRestored());
			object.put(KEY_BACKUPS_LOCAL_RESTORED, numberOfLocalBackupsRestored());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
}
