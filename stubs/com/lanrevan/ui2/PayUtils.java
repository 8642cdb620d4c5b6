// Stand-in for the Lanrevan payment SDK's PayUtils: resources, loading dialog, wallet page,
// device facts, channel names and the card channels' price points.
package com.lanrevan.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanrevan.data.ApiUrls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PayUtils {
	private static final String[] NAMES = { "SMS", "BlueCoins", "12call", "TrueMoney", "Line", "VNBank", "Viettel",
			"Mobifone", "Vinaphone", "VTC", "ATM", "OTC", "IDBank", "Indomog", "LytoCard" };
	// price (THB in satang, IDR, VND) = what the card buys
	private static final String[] THB = { "5000", "50 Coins", "15000", "150 Coins", "50000", "500 Coins" };
	private static final String[] IDR = { "10000", "100 Coins", "50000", "500 Coins", "100000", "1000 Coins" };
	private static final String[] VND = { "20000", "20 Coins", "50000", "50 Coins", "100000", "100 Coins" };
	private static ProgressDialog loading;

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void showLoading(Activity activity, String title, String msg) {
		loading = ProgressDialog.show(activity, title, msg);
	}

	public static void hideLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

	public static void openWallet(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.server() + "/wallet")));
	}

	public static String getCurrencyCode(int countryCode) {
		switch (countryCode) {
		case 62: return "IDR";
		case 66: return "THB";
		case 84: return "VND";
		case 86: return "CNY";
		default: return "USD";
		}
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getPaymentDisplayName(String channel) {
		if ("dtac".equalsIgnoreCase(channel)) {
			return "Happy";
		}
		for (String name : NAMES) {
			if (name.equalsIgnoreCase(channel)) {
				return name;
			}
		}
		return channel;
	}

	public static String getNetworkType2(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "unknow";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static String getLanguage(Context context) {
		String language = context.getResources().getConfiguration().locale.getLanguage();
		return language.equals("vi") ? "vn" : language.equals("in") ? "id" : language;
	}

	public static List<Map<String, String>> getPriceMaps(Context context, String channel) {
		String c = channel.toLowerCase();
		String[] table = Arrays.asList("bluecoins", "12call", "truemoney", "dtac").contains(c) ? THB
				: Arrays.asList("indomog", "lytocard").contains(c) ? IDR
				: Arrays.asList("mobifone", "vinaphone", "viettel", "vtc").contains(c) ? VND : new String[0];
		List<Map<String, String>> prices = new ArrayList<Map<String, String>>();
		for (int i = 0; i < table.length; i += 2) {
			prices.add(Collections.singletonMap(table[i], table[i + 1]));
		}
		return prices;
	}
}
