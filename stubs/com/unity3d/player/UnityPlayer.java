// Stand-in for the Unity engine's UnityPlayer: currentActivity, and UnitySendMessage, which
// prints each message and keeps them in order where the game's side (a test or the example) reads them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<String>();

	public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + line);
		messages.add(line);
	}
}
