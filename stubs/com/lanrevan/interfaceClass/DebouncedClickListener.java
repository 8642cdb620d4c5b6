// Stand-in for the Lanrevan payment SDK's DebouncedClickListener: a click within a second of the
// last one is ignored; lastClickTime = 0 lets the next click through.
package com.lanrevan.interfaceClass;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
	public long lastClickTime;

	public abstract void onNoDoubleClick(View v);

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < 1000) {
			return;
		}
		lastClickTime = now;
		onNoDoubleClick(v);
	}
}
