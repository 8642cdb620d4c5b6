// Stand-in for the Google Play Store's billing service on a device: a fixed catalogue (sku -> price),
// billing supported, nothing paid. Every buy is refused (1, user cancelled), nothing is owned and a
// consume answers 8 (not owned); only a test calling own() puts an owned purchase in.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	final Map<String, String> mCatalogue;
	final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>(); // by purchase token

	public PlayStoreStandIn(Map<String, String> catalogue) {
		mCatalogue = catalogue;
	}

	// For tests only: the device owns sku as if paid; returns the purchase data (JSON).
	public synchronized String own(String sku, String orderId, String developerPayload) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("orderId", orderId);
		data.put("productId", sku);
		data.put("purchaseState", 0);
		data.put("developerPayload", developerPayload);
		data.put("purchaseToken", "token-" + orderId);
		JSONObject purchase = new JSONObject(data);
		mOwned.put("token-" + orderId, purchase);
		return purchase.toString();
	}

	static Bundle answer(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("productId", sku);
				d.put("type", "inapp");
				d.put("price", mCatalogue.get(sku));
				d.put("title", sku);
				details.add(new JSONObject(d).toString());
			}
		}
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return answer(1);
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchases = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			skus.add(purchase.optString("productId"));
			purchases.add(purchase.toString());
			signatures.add("unsigned");
		}
		Bundle b = answer(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
