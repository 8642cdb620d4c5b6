/*
 * Tests IabManager against a PlayStoreStandIn that PlayStoreOnDevice installs on the Robolectric
 * device, reading outcomes from UnitySendMessage calls. Answers arrive asynchronously, so await
 * polls in rounds: idle the main looper, scan UnityPlayer.messages for the method's prefix, sleep
 * 20 ms, for up to 100 rounds (about 2 s) before failing. setUpWith installs a store, initializes,
 * expects setup code 100 and then clears the messages, so later awaits cannot match the setup
 * result.
 */
package com.ralbemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.ralbemex.game.billing.PlayStoreOnDevice;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
	static final String ORDER = "{\"orderId\":\"order-7\",\"identifier\":\"gold_100\"}";

	GameActivity mActivity;
	IabManager mIab;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
		mIab = mActivity.getIabManager();
	}

	/**
	 * Only gold_100 and gold_500 have prices; gold_900 is queried below to show that an unknown
	 * sku gets an empty price.
	 */
	static final Map<String, String> CATALOGUE = PlayStoreOnDevice.catalogue("gold_100=Rp 15.000, gold_500=Rp 65.000");

	PlayStoreStandIn setUpWith(PlayStoreStandIn store) throws Exception {
		PlayStoreOnDevice.install(mActivity.getApplication(), store);
		mIab.initialize();
		assertEquals(100, payResult().getInt("code"));
		UnityPlayer.messages.clear();
		return store;
	}

	// Runs the main looper (and lets background work go on) until Unity got a call of method; returns its message.
	String await(String method) throws InterruptedException {
		String prefix = "PlatformManager." + method + "(";
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String message : UnityPlayer.messages) {
				if (message.startsWith(prefix)) {
					// Returns the text between the prefix and the last character; for example,
					// "PlatformManager.QueryComplete(x)" gives "x". The first match in list order
					// wins.
					return message.substring(prefix.length(), message.length() - 1);
				}
			}
			Thread.sleep(20);
		}
		fail("Unity got no " + method);
		return null;
	}

	JSONObject payResult() throws Exception {
		return new JSONObject(await("GooglePayResult"));
	}

	static List<String> owned(PlayStoreStandIn store) {
		// Asks for API 3 inapp purchases. The item list holds one sku per owned purchase, so an
		// empty list means every purchase was consumed.
		return store.getPurchases(3, "com.ralbemex.game", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	void awaitNothingOwned(PlayStoreStandIn store) throws InterruptedException {
		// Polls like await, because the consume may land after the result Unity got.
		for (int i = 0; i < 100 && !owned(store).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("still owned: " + owned(store), owned(store).isEmpty());
	}

	@Test
	public void setupFailsWithoutPlay() throws Exception {
		mIab.initialize();
		// With no store bound, setup reports code 200.
		assertEquals(200, payResult().getInt("code"));
	}

	@Test
	public void setupSucceedsWithPlay() throws Exception {
		setUpWith(new PlayStoreStandIn(CATALOGUE));
	}

	@Test
	public void queryInventoryAnswersAndGivesPrices() throws Exception {
		mIab.queryInventory("[\"gold_100\"]");
		assertEquals("Google IAB not setup!", await("QueryComplete"));
		UnityPlayer.messages.clear();
		setUpWith(new PlayStoreStandIn(CATALOGUE));
		mIab.queryInventory("[\"gold_100\",\"gold_900\"]");
		assertTrue(await("QueryComplete").endsWith("(response: 0)"));
		assertEquals("Rp 15.000", mIab.getPrice("gold_100"));
		assertEquals("", mIab.getPrice("gold_900"));
	}

	@Test
	public void payBeforeSetupFails() throws Exception {
		// Paying before setup fails with code 1 and echoes the order JSON back in "data".
		mIab.payByGoogle(ORDER);
		JSONObject result = payResult();
		assertEquals(1, result.getInt("code"));
		assertEquals(ORDER, result.getString("data"));
	}

	@Test
	public void refusedBuyFails() throws Exception {
		setUpWith(new PlayStoreStandIn(CATALOGUE));
		mIab.payByGoogle(ORDER);
		// PlayStoreStandIn's getBuyIntent answers 1, so the buy is refused with code 1.
		assertEquals(1, payResult().getInt("code"));
	}

	@Test
	public void paidPurchaseIsReportedAndConsumed() throws Exception {
		// Unlike the stand-in, this store lets the purchase be launched.
		PlayStoreStandIn store = setUpWith(new PlayStoreStandIn(CATALOGUE) {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle buy = new Bundle();
				buy.putInt("RESPONSE_CODE", 0);
				// Answering 0 with a PendingIntent lets the buy be launched, which the shadow
				// records as an intent sender request.
				buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(mActivity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return buy;
			}
		});
		mIab.payByGoogle(ORDER);
		assertNotNull(shadowOf(mActivity).getLastIntentSenderRequest());
		// The purchase is made owned before the activity result arrives under request code 10001.
		String data = store.own("gold_100", "GPA.1", "order-7");
		mActivity.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photo/1")).putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
		JSONObject result = payResult();
		assertEquals(0, result.getInt("code"));
		assertEquals("GPA.1", result.getString("glOrderId"));
		assertEquals(data, result.getString("signedData"));
		assertEquals("sig", result.getString("signature"));
		assertEquals("order-7", result.getString("orderId"));
		awaitNothingOwned(store);
		// The result intent also carries a content URI, yet the test expects no PhotoResult.
		assertFalse(UnityPlayer.messages.toString().contains("PhotoResult"));
	}

	@Test
	public void ownedPurchaseFoundByQueryIsConsumed() throws Exception {
		PlayStoreStandIn store = setUpWith(new PlayStoreStandIn(CATALOGUE));
		// The purchase is owned before the query, so the query alone must find and consume it.
		store.own("gold_500", "GPA.2", "order-8");
		mIab.queryInventory("[\"gold_500\"]");
		awaitNothingOwned(store);
	}
}
