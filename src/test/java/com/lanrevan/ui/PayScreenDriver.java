/*
 * Opens PayUIActivity under Robolectric from a JSON entry, then works it as a user would and
 * returns a plain-text listing of the screen for tests to search. open, tap and settle share one
 * rule: take a snapshot of the live threads before the action, then join the new threads named
 * "Thread-..." and idle the main looper, so that results from work on plain threads are posted
 * before anything is read. choose and type only idle the main looper. Every method after open
 * reads the activity field, so open must run first.
 */
package com.lanrevan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.data.PayEntry;
import com.lanrevan.ui2.PayUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** Drives PayUIActivity under Robolectric: open, choose a channel, type, tap, describe the screen. */
public class PayScreenDriver {
	public PayUIActivity activity;

	public PayUIActivity open(String entryJson) throws Exception {
		// opt getters turn missing keys into "" for strings and 0 for smsId, so a partial entry
		// still opens.
		JSONObject json = new JSONObject(entryJson);
		PayEntry entry = new PayEntry();
		entry.propsName = json.optString("propsName");
		entry.price = json.optString("price");
		entry.currency = json.optString("currency");
		entry.customId = json.optString("customId");
		entry.scheme = json.optString("scheme");
		entry.smsId = json.optInt("smsId");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayUIActivity.class).putExtra("entry", entry);
		// Empties the application's queue of started activities before this screen is built.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// The snapshot is taken before setup so that settle can tell which threads the activity's
		// creation started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		activity = Robolectric.buildActivity(PayUIActivity.class, intent).setup().get();
		settle(before);
		return activity;
	}

	/** Picks a channel by name or display name: the landscape list item, or the portrait selector's popup item. */
	public void choose(String channel) {
		// Only the landscape layout has a "listview" (describe reports the orientation the same
		// way). When it is absent, the portrait selector is tapped and the list is taken from the
		// latest popup.
		ListView list = (ListView) find("listview");
		if (list == null) {
			tap("rl_select_channel");
			list = (ListView) popup().getContentView();
		}
		for (int i = 0; i < list.getCount(); i++) {
			// Both sides go through PayUtils.getPaymentDisplayName and are compared ignoring case,
			// so either a channel's name or its shown name matches.
			if (PayUtils.getPaymentDisplayName(channel).equalsIgnoreCase(PayUtils.getPaymentDisplayName(list.getItemAtPosition(i).toString()))) {
				// performItemClick needs a row view, so one is built through the adapter; position
				// and id are both i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached when no row matches, including when the list is empty.
		throw new IllegalArgumentException("no channel " + channel);
	}

	/** Touches the field (which clears its red background), then fills it. */
	public void type(String idName, String text) {
		EditText field = (EditText) find(idName);
		// Per the javadoc, the down/up touch is what clears the red background, so calling setText
		// alone would leave the field red.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		}
		field.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void tap(String idName) {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		find(idName).performClick();
		settle(before);
	}

	public String describe() {
		StringBuilder out = new StringBuilder(activity.getLocalClassName())
				.append(find("listview") != null ? " landscape" : " portrait").append(activity.isFinishing() ? " finishing\n" : "\n");
		texts(activity.getWindow().getDecorView(), out, "");
		// The latest popup is application-wide, so it is listed only while it is showing and was
		// made for this activity.
		if (popup() != null && popup().isShowing() && popup().getContentView().getContext() == activity) {
			texts(popup().getContentView(), out, "popup ");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts(dialog.getWindow().getDecorView(), out, "dialog ");
		}
		// This peeks rather than takes, so calling describe twice reports the same started intent.
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started != null) {
			out.append("started ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
		}
		return out.toString();
	}

	View find(String idName) {
		return activity.findViewById(PayUtils.getResourceId(activity, "id", idName));
	}

	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void texts(View view, StringBuilder out, String prefix) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// A background created from bluep_ui_input_error_bg is reported as "[red]", whatever the
		// view type.
		if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId()
				== PayUtils.getResourceId(activity, "drawable", "bluep_ui_input_error_bg")) {
			out.append(prefix).append(id).append(" [red]\n");
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text falls back to the hint in parentheses; for example, an empty field hinted
			// "Card No." lists as "happy_cardno: (Card No.)".
			out.append(prefix).append(id).append(": ").append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")")
					.append(view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]\n" : "\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out, prefix);
			}
		}
	}

	/** Waits (at most 5 s) for the plain threads (the screen's new Thread()s) started since before, then runs the main looper's tasks. */
	private void settle(Set<Thread> before) {
		// All joins share one 5-second deadline, and each waits at least 1 ms because join(0)
		// would wait forever.
		long deadline = System.currentTimeMillis() + 5000;
		for (Thread thread : new HashSet<Thread>(Thread.getAllStackTraces().keySet())) {
			// "Thread-N" is the default name of an unnamed new Thread, so pool threads and named
			// threads are not waited on.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				try {
					thread.join(Math.max(1, deadline - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		// This runs after the joins so that callbacks the threads posted to the main looper get
		// executed.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
