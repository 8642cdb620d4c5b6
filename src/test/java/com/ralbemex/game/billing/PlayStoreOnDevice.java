/*
 * Registers a PlayStoreStandIn with the Robolectric application, so that binding the billing
 * intent for package com.android.vending connects to it and the package manager resolves that
 * intent to the billing service. catalogue turns a spec string into the sku-to-price map the store
 * uses, in the order given.
 */
package com.ralbemex.game.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

// Puts a Play Store stand-in on the Robolectric device, where IabHelper's bindService reaches it.
public class PlayStoreOnDevice {
	static final String PACKAGE = "com.android.vending";
	static final String SERVICE = "com.google.android.finsky.billing.iab.InAppBillingService";

	// "gold_100=Rp 15.000, gold_500=Rp 65.000" -> {gold_100=Rp 15.000, gold_500=Rp 65.000}
	public static Map<String, String> catalogue(String spec) {
		Map<String, String> catalogue = new LinkedHashMap<String, String>();
		for (String item : spec.split(",")) {
			int eq = item.indexOf('=');
			// Items with no "=" or starting with "=" are skipped. Keys and prices are trimmed, and
			// a repeated sku keeps its later price.
			if (eq > 0) {
				catalogue.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
			}
		}
		return catalogue;
	}

	public static PlayStoreStandIn install(Application app, Map<String, String> catalogue) {
		return install(app, new PlayStoreStandIn(catalogue));
	}

	public static PlayStoreStandIn install(Application app, PlayStoreStandIn store) {
		// The bind mapping and the resolve info are both registered for this one intent.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage(PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, SERVICE), store);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PACKAGE;
		info.serviceInfo.name = SERVICE;
		// This makes the package manager list the billing service for the intent, for code that
		// queries services before binding.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		return store;
	}
}
