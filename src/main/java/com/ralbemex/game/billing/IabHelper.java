/*
 * Wraps the Play Store billing service for one-time products: startSetup binds and checks support,
 * after which inventory queries, purchases and consumes go through the bound service. One
 * asynchronous operation runs at a time, claimed by startAsync and freed by endAsync. Queries and
 * consumes work on a new thread and call their listener on the main thread. A purchase starts an
 * activity whose result the caller must hand to handleActivityResult.
 */
package com.ralbemex.game.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralbemex.game.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Google Play in-app billing (API version 3) for one-time products ("inapp").
public class IabHelper {
	/**
	 * Negative codes are set by this helper for local failures; 0 is success, and other codes come
	 * from the service or from setup.
	 */
	static final int BILLING_UNAVAILABLE = 3;
	static final int REMOTE_EXCEPTION = -1001;
	static final int BAD_RESPONSE = -1002;
	static final int SEND_INTENT_FAILED = -1004;
	static final int USER_CANCELLED = -1005;
	static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final int API_VERSION = 3;
	static final String INAPP = "inapp";
	/**
	 * Most SKUs per getSkuDetails call; for example, 45 SKUs become calls for 20, 20 and 5.
	 */
	static final int SKU_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	Context mContext;
	String mPackage;
	/**
	 * Worker threads post their final callbacks through this main-looper handler.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebug;
	/**
	 * True only after isBillingSupported answered 0; checkSetupDone demands it before any query,
	 * purchase or consume.
	 */
	boolean mSetupDone;
	boolean mDisposed;
	boolean mDisposeAfterAsync;
	/**
	 * Name of the running operation, or null when the single slot is free.
	 */
	String mAsyncOperation;
	IInAppBillingService mService;
	ServiceConnection mConnection;
	/**
	 * Request code of the purchase in flight; together with a non-null mPurchaseListener it marks
	 * the one result handleActivityResult will claim.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context) {
		mContext = context.getApplicationContext();
		mPackage = mContext.getPackageName();
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	void debug(String msg) {
		if (mDebug) {
			Util.log("IabHelper: " + msg);
		}
	}

	/**
	 * The listener is called once: at once with BILLING_UNAVAILABLE if no service matches or
	 * binding fails, otherwise from onServiceConnected with the support answer. Calling again
	 * throws while a connection is held, even while a bind is still pending.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mConnection != null) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		debug("Starting setup.");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mPackage, INAPP);
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				// Any non-zero answer, REMOTE_EXCEPTION included, unbinds and clears the
				// connection, so startSetup may be called again.
				if (response == 0) {
					mSetupDone = true;
				} else {
					mContext.unbindService(mConnection);
					mConnection = null;
					mService = null;
				}
				debug("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response,
						response == 0 ? "Setup successful." : "In-app billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				debug("Billing service disconnected.");
				mService = null;
			}
		};
		// Both failures clear mConnection, so setup can be retried.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			mConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * The slot is checked under the lock; if an operation is running, disposal is only flagged,
	 * and endAsync performs it when that operation ends.
	 */
	public void disposeWhenFinished() {
		synchronized (this) {
			if (mAsyncOperation != null) {
				debug("Will dispose after " + mAsyncOperation + " finishes.");
				mDisposeAfterAsync = true;
				return;
			}
		}
		dispose();
	}

	/**
	 * mDisposed is never reset, so later setup, query, purchase and consume calls throw
	 * IllegalStateException.
	 */
	void dispose() {
		debug("Disposing.");
		if (mConnection != null) {
			mContext.unbindService(mConnection);
		}
		mDisposed = true;
		mSetupDone = false;
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
	}

	void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IAB helper was disposed of.");
		}
	}

	void checkSetupDone() {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
	}

	/**
	 * Each successful call must be matched by exactly one endAsync, or every later operation
	 * throws IabAsyncInProgressException.
	 */
	synchronized void startAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start " + operation + " because "
					+ mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
		debug("Starting " + operation + ".");
	}

	synchronized void endAsync() {
		debug("Ending " + mAsyncOperation + ".");
		mAsyncOperation = null;
		if (mDisposeAfterAsync) {
			dispose();
		}
	}

	// Ends the running operation on the main thread, then answers unless disposed of meanwhile.
	void finishOnMainThread(final Runnable answer) {
		mHandler.post(new Runnable() {
			public void run() {
				// Freeing the slot first lets the listener start the next operation, such as
				// consuming a purchase it just found; a deferred dispose triggered here also
				// suppresses the answer.
				endAsync();
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}

	/**
	 * A null bundle or a missing RESPONSE_CODE counts as 0; the value may be any Number, such as
	 * an Integer or a Long.
	 */
	static int responseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? 0 : ((Number) code).intValue();
	}

	/**
	 * SKU details are skipped when the purchase query fails; the listener still receives the
	 * inventory, holding whatever was gathered before the error.
	 */
	public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone();
		startAsync("refresh inventory");
		// Captured on the calling thread, so the worker keeps this reference even if dispose
		// clears mService meanwhile.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(service, inventory);
					if (response == 0) {
						response = querySkuDetails(service, inventory, skus);
					}
					result = new IabResult(response, response == 0
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(BAD_RESPONSE, "Bad JSON while refreshing inventory.");
				}
				final IabResult answer = result;
				finishOnMainThread(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Repeats getPurchases with each returned continuation token until none comes back. Signatures
	 * are read at the same index as purchase data, so that list must be at least as long. A
	 * non-zero answer stops paging and is returned, with purchases from earlier pages already
	 * added.
	 */
	int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
		String continuation = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, mPackage, INAPP, continuation);
			int response = responseCode(owned);
			if (response != 0) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				inventory.addPurchase(new Purchase(INAPP, data.get(i), signatures.get(i)));
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null);
		return 0;
	}

	/**
	 * subList's end is clamped by Math.min, so the last batch may be shorter; an empty SKU list
	 * makes no call and returns 0. The first non-zero answer stops the remaining batches.
	 */
	int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> skus)
			throws RemoteException, JSONException {
		for (int i = 0; i < skus.size(); i += SKU_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST",
					new ArrayList<String>(skus.subList(i, Math.min(i + SKU_BATCH, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, mPackage, INAPP, query);
			int response = responseCode(details);
			if (response != 0) {
				return response;
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return 0;
	}

	/**
	 * On success the operation stays open until handleActivityResult sees the matching request
	 * code. On any failure the slot is freed, and the listener is called synchronously with a null
	 * purchase before this returns.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
		checkSetupDone();
		startAsync("launch purchase flow");
		IabResult failure;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mPackage, sku, INAPP, developerPayload);
			int response = responseCode(buy);
			if (response == 0) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				debug("Launching buy intent for " + sku + ", request code " + requestCode);
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item.");
		} catch (RemoteException e) {
			failure = new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(SEND_INTENT_FAILED, "Failed to send buy intent.");
		}
		mPurchaseListener = null;
		endAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Returns false, leaving the result to other handlers, unless a purchase is waiting with this
	 * request code. The listener and the slot are cleared before the listener runs. Cases are
	 * tested in order: RESULT_OK with response 0 but no purchase data ends as
	 * UNKNOWN_PURCHASE_RESPONSE, and RESULT_CANCELED reports USER_CANCELLED even with a non-zero
	 * response.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		endAsync();
		// A missing intent or missing extras yield response 0 and no purchase JSON.
		Bundle extras = data == null ? null : data.getExtras();
		int response = responseCode(extras);
		String json = extras == null ? null : extras.getString("INAPP_PURCHASE_DATA");
		debug("Purchase result " + resultCode + ", response " + response);
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == 0 && json != null) {
			try {
				purchase = new Purchase(INAPP, json, extras.getString("INAPP_DATA_SIGNATURE"));
				result = new IabResult(0, "Success");
			} catch (JSONException e) {
				result = new IabResult(BAD_RESPONSE, "Bad purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "User canceled.");
		} else if (response != 0) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The token comes from the purchase's JSON; a non-zero service answer becomes the result code,
	 * and the listener runs on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone();
		startAsync("consume");
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, mPackage, purchase.getToken());
					result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult answer = result;
				finishOnMainThread(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}
}
