/*
 * Forwards a successful activity result's data URI, as a string, to the game's PhotoResult handler
 * through Util.CallUnity; any other result is dropped.
 */
package com.ralbemex.game;

import android.app.Activity;
import android.content.Intent;

public class PhotoManager {

	Activity mActivity;

	public PhotoManager(Activity activity) {
		mActivity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Util.CallUnity("PhotoResult", data.getData().toString());
		}
	}
}
