/*
 * Returns a per-install identifier: a random UUID made on the first call and kept in private
 * shared preferences, so later calls return the same value.
 */
package com.ralbemex.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class UUIDHelper {

	static final String PREFS = "device_uuid";
	static final String KEY = "uuid";

	public static synchronized String getUUID() {
		SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, uuid).apply();
		}
		return uuid;
	}
}
