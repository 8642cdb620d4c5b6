// Stand-in for the Lanrevan payment SDK's BlueManager: keeps the game's payment callback.
package com.lanrevan.core.pay;

import com.lanrevan.pay.IPayCallback;

public class BlueManager {
	private static IPayCallback payCallback;

	public static IPayCallback getPayCallback() {
		return payCallback;
	}

	public static void setPayCallback(IPayCallback callback) {
		payCallback = callback;
	}
}
