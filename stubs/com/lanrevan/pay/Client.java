// Stand-in for the Lanrevan payment SDK's Client: init reads the SIM's country and the product id
// (the manifest's meta-data "lanrevan_product_id") and, standing in for the sign-in, answers "200".
package com.lanrevan.pay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.lanrevan.interfaceClass.BlueInitCallback;

public class Client {
	public static int CONTRY_CODE = 0;
	private static String productId = "";

	public static void init(Activity activity, BlueInitCallback callback) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
		String iso = tm == null || tm.getSimCountryIso() == null ? "" : tm.getSimCountryIso().toLowerCase();
		CONTRY_CODE = iso.equals("id") ? 62 : iso.equals("th") ? 66 : iso.equals("vn") ? 84 : iso.equals("cn") ? 86 : 0;
		try {
			Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			productId = meta == null ? "" : meta.getString("lanrevan_product_id", "");
		} catch (PackageManager.NameNotFoundException e) {
			productId = "";
		}
		callback.initComplete("200", "signed in (stand-in), product " + productId + ", country " + CONTRY_CODE);
	}

	public static void exit() {
	}

	public static String getProductId() {
		return productId;
	}
}
