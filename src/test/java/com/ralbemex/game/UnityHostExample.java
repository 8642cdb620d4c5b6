package com.ralbemex.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.lanrevan.ui.PayScreenDriver;
import com.ralbemex.game.billing.PlayStoreOnDevice;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Unity's part. Launches GameActivity, then runs each line of the calls file
 * (-Dcalls=...): "[getter.]method [arg | arg ...]" is invoked by reflection with String arguments,
 * as Unity's AndroidJavaObject.Call does; "result requestCode resultCode [uri]" hands the activity
 * a result; "play-store sku=price, ..." puts the Play Store stand-in on the device; "pay entryJson",
 * "choose channel", "type viewId text" and "tap viewId" open and work the Lanrevan pay screen. Prints each line, its return value, the UnitySendMessage calls and the started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Marks void methods, so that a method returning null still prints "= null".
	 */
	static final Object VOID = new Object();
	GameActivity mActivity;
	PayScreenDriver mPayScreen = new PayScreenDriver();

	@Test
	public void run() throws Exception {
		mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Reads example/calls.txt unless -Dcalls names another file; blank lines and lines
		// starting with # are skipped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("\n> " + line);
			int space = line.indexOf(' ');
			// The first word is the command and the rest, trimmed, is its argument text.
			String head = space < 0 ? line : line.substring(0, space);
			String rest = space < 0 ? "" : line.substring(space + 1).trim();
			try {
				Object ret = call(head, rest);
				if (ret != VOID) {
					System.out.println("= " + ret);
				}
			} catch (Exception e) {
				// Reflection wraps a thrown exception, so the cause is printed when there is one.
				System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
			}
			settle();
			Intent intent;
			// Drains every intent the line started, app-wide, so none is printed twice.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("Intent " + describe(intent));
			}
		}
	}

	Object call(String head, String rest) throws Exception {
		if (head.equals("result")) {
			String[] parts = rest.split(" ");
			Intent data = parts.length > 2 ? new Intent().setData(Uri.parse(parts[2])) : null;
			shadowOf(mActivity).callOnActivityResult(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), data);
			return VOID;
		}
		if (head.equals("play-store")) {
			PlayStoreOnDevice.install(RuntimeEnvironment.getApplication(), PlayStoreOnDevice.catalogue(rest));
			return VOID;
		}
		if (head.equals("pay") || head.equals("choose") || head.equals("type") || head.equals("tap")) {
			if (head.equals("pay")) {
				mPayScreen.open(rest);
			} else if (head.equals("choose")) {
				mPayScreen.choose(rest);
			} else if (head.equals("type")) {
				// The view id is the first word and the text is everything after it, spaces
				// included; a missing space throws and is printed with "!".
				mPayScreen.type(rest.substring(0, rest.indexOf(' ')), rest.substring(rest.indexOf(' ') + 1));
			} else {
				mPayScreen.tap(rest);
			}
			System.out.print(mPayScreen.describe());
			return VOID;
		}
		Object target = mActivity;
		int dot = head.indexOf('.');
		if (dot > 0) {
			// A prefix such as "getIabManager." calls that no-argument getter and invokes the
			// method on its result.
			target = GameActivity.class.getMethod(head.substring(0, dot)).invoke(mActivity);
			head = head.substring(dot + 1);
		}
		// Arguments are split on " | " and are all Strings; methods match by name and count only,
		// and the first match wins.
		String[] args = rest.isEmpty() ? new String[0] : rest.split(" \\| ");
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(head) && m.getParameterTypes().length == args.length) {
				Object ret = m.invoke(target, (Object[]) args);
				return m.getReturnType() == void.class ? VOID : ret;
			}
		}
		throw new NoSuchMethodException(head + " with " + args.length + " arguments");
	}

	/** Runs the main looper until background work has answered (bounded). */
	static void settle() throws InterruptedException {
		// A fixed 20 rounds of about 20 ms each, with no check whether the work has finished.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder(intent.getAction() + " " + intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Nested intents, such as a chooser's EXTRA_INTENT, are described in brackets, and
				// arrays are listed element by element.
				sb.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
						: value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
			}
		}
		return sb.toString();
	}
}
