// Stand-in for the Lanrevan payment SDK's ErrorTips: a message in a small popup under a field.
package com.lanrevan.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ErrorTips {
	private final Activity activity;

	public ErrorTips(Activity activity) {
		this.activity = activity;
	}

	public void showTips(View anchor, String msg) {
		TextView text = new TextView(activity);
		text.setText(msg);
		text.setTextColor(Color.RED);
		PopupWindow popup = new PopupWindow(text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}
}
