/*
 * Keeps the activity it is constructed with and does nothing else.
 */
package com.ralbemex.game;

import android.app.Activity;

public class MimopayManager {

	Activity mActivity;

	public MimopayManager(Activity activity) {
		mActivity = activity;
	}
}
