/*
 * Checks GameActivity's Android-facing helpers under Robolectric: that its managers exist after
 * setup, device ids without phone permission, how links, SMS and sharing become started intents,
 * and that a picked photo reaches Unity. Each test clears UnityPlayer.messages before building a
 * fresh activity, so message checks see only that test's calls.
 */
package com.ralbemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	GameActivity activity;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void createsManagers() {
		assertNotNull(activity.getIabManager());
		assertNotNull(activity.getLanrevanManager());
		assertNotNull(activity.getMimopayManager());
		assertNotNull(activity.getPhotoManager());
	}

	@Test
	public void deviceIds() {
		// With READ_PHONE_STATE denied, the IMSI and IMEI come back as "0". The UUID still has 36
		// characters and is the same on a second call.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertEquals("0", activity.getIMSI());
		assertEquals("0", activity.getIMEI());
		String uuid = activity.getUUID();
		assertEquals(36, uuid.length());
		assertEquals(uuid, activity.getUUID());
	}

	@Test
	public void openFacebookInBrowserOrApp() {
		activity.openFacebook("https://www.facebook.com/gaple/");
		assertEquals(Uri.parse("https://www.facebook.com/gaple/"), shadowOf(activity).getNextStartedActivity().getData());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		activity.openFacebook("https://www.facebook.com/gaple/");
		assertEquals(Uri.parse("fb://page/gaple"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void smsAndShareViews() {
		activity.openSmsView("hello");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		activity.openShareView("Gaple", "play");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share intent is wrapped in a chooser titled "Share", so subject and text are read
		// from the chooser's EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Gaple", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("play", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pickedPhotoReachesUnity() {
		// With request code 5, the cancelled result sends nothing, and the OK result sends its URI
		// as the only message.
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_CANCELED, null);
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photo/1")));
		assertEquals("[PlatformManager.PhotoResult(content://photo/1)]", UnityPlayer.messages.toString());
	}
}
