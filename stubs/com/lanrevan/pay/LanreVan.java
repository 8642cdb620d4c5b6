// Stand-in for the Lanrevan payment SDK's LanreVan and its payment service: every payment answers
// unpaid (code UNPAID) on the activity's UI thread, with the call's transaction id, props name,
// price and publisher; the description names the publisher and the currency or card number.
package com.lanrevan.pay;

import android.app.Activity;

public class LanreVan {
	public static final int UNPAID = 500;
	private static final LanreVan instance = new LanreVan();
	private static boolean landscape, showCardLoading, showResult;

	public static LanreVan getInstance() {
		return instance;
	}

	public static void setLandscape(boolean value) {
		landscape = value;
	}

	public static boolean getLandscape() {
		return landscape;
	}

	public static void setShowCardLoading(boolean value) {
		showCardLoading = value;
	}

	public static void setShowResult(boolean value) {
		showResult = value;
	}

	public void payBySMSV2(Activity activity, String tid, String currency, String price, int smsId, String propsName,
			String extra, boolean showUI, IPayCallback callback) {
		refuse(activity, callback, tid, propsName, price, "sms", currency);
	}

	public void payByWallet(Activity activity, String customId, String tid, String currency, String price,
			String propsName, String publisher, String scheme, boolean showUI, IPayCallback callback) {
		refuse(activity, callback, tid, propsName, price, publisher, currency);
	}

	public void payByCashcard(Activity activity, String customId, String tid, String propsName, String publisher,
			String cardNo, String serialNo, IPayCallback callback) {
		refuse(activity, callback, tid, propsName, "", publisher, "card " + cardNo);
	}

	public void payByOffline(Activity activity, String tid, String customId, String currency, String price,
			String propsName, String publisher, boolean showUI, IPayCallback callback) {
		refuse(activity, callback, tid, propsName, price, publisher, currency);
	}

	public void payByBank(Activity activity, String tid, String currency, String price, String propsName,
			String publisher, boolean showUI, IPayCallback callback) {
		refuse(activity, callback, tid, propsName, price, publisher, currency);
	}

	private void refuse(Activity activity, final IPayCallback callback, String tid, String propsName, String price,
			String publisher, String detail) {
		final BlueMessage msg = new BlueMessage(UNPAID, "Not paid (stand-in): " + publisher + " " + detail, tid,
				propsName, price, publisher);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(msg);
			}
		});
	}
}
