/*
 * Shared helpers: debug and error logging under one tag, and CallUnity, which sends a method name
 * and a string to the PlatformManager object on the Unity side.
 */
package com.ralbemex.game;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Util {

	static final String TAG = "Gaple";
	static final String UnityObject = "PlatformManager";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static void CallUnity(String method, String msg) {
		UnityPlayer.UnitySendMessage(UnityObject, method, msg);
	}
}
