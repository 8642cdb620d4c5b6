/*
 * Bridges the game's payment requests to the LanreVan SDK. initialize runs Client.init and marks
 * the manager ready when it reports "200", and each payBy method parses a JSON request and starts
 * one SDK payment on the UI thread. Every payment, whether by SMS, cash card, offline ATM/OTC or
 * bank, reports back through the single PayCallback. That callback maps the SDK status to the
 * game's own codes and forwards it via Util.CallUnity on "LanreVanResult". Requests made before
 * init succeeds are dropped without any callback.
 */
package com.ralbemex.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.interfaceClass.BlueInitCallback;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.pay.IPayCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LanrevanManager {

	/**
	 * Game-facing status codes that PayCallback derives from the SDK status.
	 */
	final int SuccessCode = 0;
	final int FailureCode = 1;
	final int CancelCode = 2;
	final int RunningCode = 3;

	/**
	 * Permission request codes, distinct from the billing request code 10001.
	 */
	final int PHONE_READ_STATE = 30001;
	final int PHONE_SEND_SMS = 30002;

	/**
	 * Created with the manager, so the same instance is registered with BlueManager and passed to
	 * every payment call.
	 */
	private PayCallback payCallback = new PayCallback();
	private LanreVan mLanreVan;
	private Activity mActivity;
	private boolean mInitialize = false;

	public LanrevanManager(Activity activity) {
		mActivity = activity;
		mLanreVan = LanreVan.getInstance();
		mInitialize = false;
		BlueManager.setPayCallback(payCallback);
	}

    /**
     * Below API 23 permissions are granted at install, so true is returned at once. Otherwise a
     * denied permission is requested when code is positive, and the method returns the state from
     * before the user answers.
     */
    private boolean checkPermission(String permission, int code) {
        // checks if user generated the permission
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int check = mActivity.checkSelfPermission(permission);
            hasPermission = (check == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission && code > 0) {
                // requests the permission
                mActivity.requestPermissions(new String[]{permission}, code);
            }
        }
        return hasPermission;
    }

	public void initialize() {
		if (!mInitialize) {
            // Only requests the permission if missing; Client.init runs without waiting for the
            // answer.
            checkPermission(Manifest.permission.READ_PHONE_STATE, PHONE_READ_STATE);
			Client.init(mActivity, new BlueInitCallback() {
				public void initComplete(String loginResult, String resultDesc) {
					try
					{
						// Only the string "200" counts as success; any other result or an
						// exception leaves the manager unready, so every payBy call returns early.
						if (loginResult.equals("200")) {
							// Display flags are set before mInitialize turns true, so they are
							// already in place when a payment passes the init check.
							LanreVan.setLandscape(true);
							LanreVan.setShowCardLoading(false);
							LanreVan.setShowResult(false);
							mInitialize = true;

							Util.log("Init lanrevan success! loginResult:" + loginResult + ", LanreVan:" + resultDesc);
						} else {
							mInitialize = false;

							Util.log("Init lanrevan failed! loginResult:" + loginResult + ", LanreVan:" + resultDesc);
						}
					}
					catch(Exception e)
					{
						mInitialize = false;

						Util.log("Init lanrevan error: " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Calls Client.exit whether or not init succeeded.
	 */
	public void uninitialize() {
		Client.exit();
	}

	public void payBySmsTH(String json) {
		// Silently ignored before init; no LanreVanResult is sent.
		if (!mInitialize)
		{
			return;
		}
        // On API 23 and above a missing SEND_SMS permission is requested, but the payment still
        // starts without waiting.
        checkPermission(Manifest.permission.SEND_SMS, PHONE_SEND_SMS);
		try {
			// A missing orderId, price or name key throws JSONException, which is only logged.
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String price = jsonObj.getString("price");
			final String productName = jsonObj.getString("name");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Converts the decimal price to hundredths as an integer string, e.g. "25.00"
					// gives 2500.0 and then "2500"; the int cast truncates anything past two
					// decimals.
					String cost = String.valueOf((int)(Float.parseFloat(price) * 100));

					Util.log("orderId:%s, price:%s, productName:%s, cost:%s", orderId, price, productName, cost);

					mLanreVan.payBySMSV2(mActivity,
						orderId,
						"THB",
						cost,
						0,
						productName,
						null,
						false,
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	public void payBySmsID(String json) {
		if (!mInitialize)
		{
			return;
		}
        checkPermission(Manifest.permission.SEND_SMS, PHONE_SEND_SMS);
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String price = jsonObj.getString("price");
			final String productName = jsonObj.getString("name");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("orderId:%s, price:%s, productName:%s", orderId, price, productName);

					// Unlike the THB path, the price string goes to the SDK unchanged, with no
					// scaling.
					mLanreVan.payBySMSV2(mActivity,
						orderId,
						"IDR",
						price,
						0,
						productName,
						null,
						false,
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	public void payByMogPlay(String json) {
		if (!mInitialize)
		{
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			// goodsId from the request fills the customer id position of payByCashcard.
			final String customerId = jsonObj.getString("goodsId");
			final String productName = jsonObj.getString("name");
			final String cardNo = jsonObj.getString("cardNo");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("orderId:%s, customerId:%s, productName:%s", orderId, customerId, productName);

					// The channel string "indomog" selects the card type; payByGameOn is identical
					// except for "lytocard".
					mLanreVan.payByCashcard(mActivity,
						customerId,
						orderId,
						productName,
						"indomog",
						cardNo,
						"",
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	public void payByGameOn(String json) {
		if (!mInitialize)
		{
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String customerId = jsonObj.getString("goodsId");
			final String productName = jsonObj.getString("name");
			final String cardNo = jsonObj.getString("cardNo");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("orderId:%s, customerId:%s, productName:%s", orderId, customerId, productName);

					mLanreVan.payByCashcard(mActivity,
						customerId,
						orderId,
						productName,
						"lytocard",
						cardNo,
						"",
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	public void payByOfflineATM(String json) {
		if (!mInitialize)
		{
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String customerId = jsonObj.getString("goodsId");
			final String productName = jsonObj.getString("name");
			final String price = jsonObj.getString("price");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("orderId:%s, customerId:%s, productName:%s, price:%s", orderId, customerId, productName, price);

					// ATM and OTC requests differ only in the channel string passed here: "atm"
					// here, "otc" in payByOfflineOTC.
					mLanreVan.payByOffline(mActivity,
						orderId,
						customerId,
						"IDR",
						price,
						productName,
						"atm",
						true,
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	public void payByOfflineOTC(String json) {
		if (!mInitialize)
		{
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String customerId = jsonObj.getString("goodsId");
			final String productName = jsonObj.getString("name");
			final String price = jsonObj.getString("price");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("orderId:%s, customerId:%s, productName:%s, price:%s", orderId, customerId, productName, price);

					mLanreVan.payByOffline(mActivity,
						orderId,
						customerId,
						"IDR",
						price,
						productName,
						"otc",
						true,
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	public void payByBank(String json) {
		if (!mInitialize)
		{
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String productName = jsonObj.getString("name");
			final String price = jsonObj.getString("price");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("orderId:%s, productName:%s, price:%s", orderId, productName, price);

					// Bank payment takes no customer id, so the request needs only orderId, name
					// and price.
					mLanreVan.payByBank(mActivity,
						orderId,
						"IDR",
						price,
						productName,
						"idbank",
						true,
						payCallback);
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	/**
	 * One instance is shared by all payments and registered with BlueManager, so results from
	 * every channel arrive here.
	 */
	class PayCallback extends IPayCallback {

		@Override
		public void onFinished(BlueMessage msg) {
			Util.log("Lanrevan message:" + msg.getDesc() + ", code :" + msg.getCode() + ", prop's name:" + msg.getPropsName());

			int code;
			// Maps SDK status to game codes: 200 gives 0 (success), 201 gives 3 (running), 603
			// gives 2 (cancelled), anything else gives 1 (failure). The raw status is also sent as
			// "result".
			if (msg.getCode() == 200) {
				code = SuccessCode;
			} else if(msg.getCode() == 201){
				code = RunningCode;
			} else if(msg.getCode() == 603){
				code = CancelCode;
			} else {
				code = FailureCode;
			}
			try {
				JSONObject json = new JSONObject();
				json.put("code", code);
				json.put("result", msg.getCode());
				json.put("msg",  msg.getDesc());
				json.put("orderId", msg.getTransactionId());
				json.put("name", msg.getPropsName());
				json.put("price", msg.getPrice());
				Util.CallUnity("LanreVanResult", json.toString());
			} catch (JSONException e) {
				Util.logError(e.getMessage());
			}
		}

		/**
		 * Returns the value of ClientHelper.generateTid() to the SDK.
		 */
		@Override
		public String onPrepared()
		{
			return ClientHelper.generateTid();
		}
	}
}
