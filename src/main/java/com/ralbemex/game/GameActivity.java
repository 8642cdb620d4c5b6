/*
 * Hosts the game screen on top of the UniWebView AndroidPlugin activity and builds one manager per
 * billing, payment and photo feature in onCreate, exposing each through a getter. Activity results
 * go first to the in-app billing manager. Only when it does not claim a result do the base class
 * and then the photo manager see it. The remaining methods read telephony identifiers or launch
 * system intents for Facebook, SMS and sharing.
 */
package com.ralbemex.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.onevcat.uniwebview.AndroidPlugin;

public class GameActivity extends AndroidPlugin {

	/**
	 * Each manager is given this activity in onCreate and is kept for the activity's lifetime.
	 */
	IabManager mgrIab;
	LanrevanManager mgrLanrevan;
	MimopayManager mgrMimopay;
	PhotoManager mgrPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mgrIab = new IabManager(this);
		mgrLanrevan = new LanrevanManager(this);
		mgrMimopay = new MimopayManager(this);
		mgrPhoto = new PhotoManager(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("onActivityResult=> requestCode:" + requestCode + ", resultCode" + resultCode);
		// IabManager returns false while its helper is null, or when handleActivityResult does not
		// claim the result, so the result then falls through to the base class and the photo
		// manager.
		if(!mgrIab.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);

			mgrPhoto.onActivityResult(requestCode, resultCode, data);
		}
	}

	public IabManager getIabManager() {
		return mgrIab;
	}

	public LanrevanManager getLanrevanManager() {
		return mgrLanrevan;
	}

	public MimopayManager getMimopayManager() {
		return mgrMimopay;
	}

	public PhotoManager getPhotoManager() {
		return mgrPhoto;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public String getIMSI() {
		String ret;
		try
		{
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			ret = mTelephonyMgr.getSubscriberId();
		}
		catch (Exception e)
		{
			Util.log("getIMSI error: " + e.getMessage());
			// Any exception, such as a missing phone-state permission, yields the string "0"; a
			// null returned by getSubscriberId itself is passed through as is.
			ret = "0";
		}
		return ret;
	}

	public String getIMEI()
	{
		String imei;
		try
		{
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			imei = mTelephonyMgr.getDeviceId();
		}
		catch (Exception e)
		{
			Util.log("getIMEI error: " + e.getMessage());
			// Same fallback as getIMSI: the string "0" on any exception.
			imei = "0";
		}
		return imei;
	}

	public String getUUID()
	{
		return UUIDHelper.getUUID();
	}

	public void openFacebook(String url) {
		try {
			// throws when the Facebook app is not installed, falling back to the browser
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			String pageID = url.replace("https://www.facebook.com/", "").replace("/", "");

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageID)));
		}
		catch (Exception e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	public void openSmsView(String message) {
		// The bare smsto: URI leaves the recipient empty, so the messaging app opens with only the
		// body filled from sms_body.
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		smsIntent.putExtra("sms_body", message);
		startActivity(smsIntent);
	}

	public void openShareView(String title, String message) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(sharingIntent, "Share"));
	}
}
