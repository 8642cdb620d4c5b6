/*
 * Wraps the IabHelper billing flow for the game. initialize sets up the helper; queryInventory
 * loads SKU details and consumes any queried SKUs still owned; payByGoogle launches a purchase
 * whose result is reported and then consumed. mInitialize, set only by the setup callback, gates
 * the query and purchase paths, while mInventory is shared by getPrice and the listeners. Outcomes
 * leave through Util.CallUnity, as JSON on "GooglePayResult" or as plain text on "QueryComplete".
 */
package com.ralbemex.game;

import android.app.Activity;
import android.content.Intent;

import com.ralbemex.game.billing.IabHelper;
import com.ralbemex.game.billing.IabResult;
import com.ralbemex.game.billing.Inventory;
import com.ralbemex.game.billing.Purchase;
import com.ralbemex.game.billing.SkuDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabManager {

	/**
	 * Setup outcomes use 100/200 and purchase outcomes 0/1, so receivers of "GooglePayResult" can
	 * tell them apart by code alone.
	 */
	final int InitSuccess = 100;
	final int InitFailure = 200;
	final int SuccessCode = 0;
	final int FailureCode = 1;

    /**
     * Request code passed to launchPurchaseFlow for the purchase screen.
     */
    static final int ResultCode_Iab = 10001;
	boolean mInitialize;
	Activity mActivity;
	IabHelper mHelper;
	Inventory mInventory;
    ArrayList<String> mSkus;

	public IabManager(Activity activity) {
		mActivity = activity;
	}

	public void initialize() {
		// The helper survives repeated initialize calls and is recreated only after uninitialize
		// has set it to null.
		if (mHelper == null) {
			Util.log("Creating IAB helper.");
			mHelper = new IabHelper(mActivity);
		}

		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Util.log("Google iab setup success:" + result.isSuccess());
				if (result.isSuccess()) {
					mInitialize = true;
					IabCallback(InitSuccess, "");
				} else {
					mInitialize = false;
					// Oh no, there was a problem.
					IabCallback(InitFailure, "");
				}
			}
		});
	}

	public void uninitialize() {
		// Does nothing unless setup succeeded; afterwards it drops helper and inventory so a later
		// initialize starts from scratch.
		if (mInitialize && mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;

			mInventory = null;

			mInitialize = false;
		}
	}

	public void queryInventory(String json) {
		if (!mInitialize) {
			Util.CallUnity("QueryComplete", "Google IAB not setup!");
			return;
		}

		try {
			JSONArray arrJson = new JSONArray(json);
			ArrayList<String> skuIds = new ArrayList<String>();
			for (int i = 0; i < arrJson.length(); i++) {
				String skuId = arrJson.get(i).toString();
				skuIds.add(skuId);
			}
            // Kept so the inventory listener knows which SKUs to check for owned purchases.
            mSkus = skuIds;
			mHelper.queryInventoryAsync(skuIds, mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Util.log("Error querying inventory. Another async operation in progress.");
		} catch (JSONException e) {
			Util.log(e.getMessage());
		}
	}

	/**
	 * Returns "" until an inventory query has succeeded, and for any SKU absent from that
	 * inventory.
	 */
	public String getPrice(String skuId) {
		String ret;
		if(mInventory == null) {
			ret = "";
		} else {
			SkuDetails skuDetail = mInventory.getSkuDetails(skuId);
			if(skuDetail == null) {
				ret = "";
			} else {
				ret = skuDetail.getPrice();
			}
		}
		return ret;
	}

	public void payByGoogle(String json) {
		if (!mInitialize) {
			// Before setup, the request JSON itself is echoed back as data with code 1.
			IabCallback(FailureCode, json);
			return;
		}

		try {
			// A missing orderId or identifier key throws JSONException here, which is only logged;
			// nothing is launched or reported.
			JSONObject jsonObj = new JSONObject(json);
			final String orderId = jsonObj.getString("orderId");
			final String productId = jsonObj.getString("identifier");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Util.log("Launching google purchase:" + productId + ", " + orderId);
						// orderId is passed along as the purchase's developer payload and comes
						// back as the "orderId" field of the success callback.
						mHelper.launchPurchaseFlow(mActivity, productId, ResultCode_Iab,
								mPurchaseFinishedListener, orderId);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Util.logError("Google purchase error:" + e.getMessage());
					} catch (IllegalStateException e) {
						Util.logError("IAB helper is not set up or disposed:" + e.getMessage());
					}
				}
			});
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) {
			return false;
		}

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Util.log("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Util.log("Error purchasing: " + result);
				IabCallback(FailureCode, result.toString());
				return;
			} else {
				Util.log("Purchase successful.");
				// Success is reported before consumption starts, so the game is told even if
				// consuming later fails.
				IabCallback(SuccessCode, purchase);
				ConsumePurchase(purchase);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Util.log("Consumption finished. Purchase: " + purchase + ", result: " + result + ", isSuccess:" + result.isSuccess());

			// Drops the consumed SKU from the cached inventory; the consume result itself is only
			// logged, even on failure.
			if (purchase != null && mInventory!=null){
				mInventory.erasePurchase(purchase.getSku());
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Util.log("Query inventory finished.");

			// QueryComplete is sent with the result text for both success and failure.
			Util.CallUnity("QueryComplete", result.toString());
			if (result.isFailure()) {
				Util.log("Failed to query inventory: " + result);
			} else {
				Util.log("Query inventory was successful.");
				mInventory = inventory;
                // Each queried SKU still owned in the new inventory gets its own consumeAsync
                // call.
                if(mSkus != null) {
                    for(int i=0; i<mSkus.size(); i++) {
                        Purchase purchase = mInventory.getPurchase(mSkus.get(i));
                        if(purchase != null) {
                            Util.log("Owned sku:" + purchase.getSku());
                            ConsumePurchase(purchase);
                        }
                    }
                }
			}
		}
	};

	private void ConsumePurchase(Purchase purchase) {
		try {
			Util.log("Consume the product.");
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Util.log("Error consume:" + e.getMessage());
		}
	}

	/**
	 * On success, glOrderId carries the store's order id, signedData and signature the raw
	 * purchase JSON and its signature, and orderId the game's own id read back from the developer
	 * payload.
	 */
	private void IabCallback(int result, Purchase purchase) {
		try {
			JSONObject json = new JSONObject();
			json.put("code", result);
			json.put("glOrderId", purchase.getOrderId());
			json.put("signedData", purchase.getOriginalJson());
			json.put("signature", purchase.getSignature());
			json.put("orderId", purchase.getDeveloperPayload());
			Util.CallUnity("GooglePayResult", json.toString());
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}

	private void IabCallback(int result, String data) {
		try {
			JSONObject json = new JSONObject();
			json.put("code", result);
			json.put("data", data);
			Util.CallUnity("GooglePayResult", json.toString());
		} catch (JSONException e) {
			Util.logError(e.getMessage());
		}
	}
}
