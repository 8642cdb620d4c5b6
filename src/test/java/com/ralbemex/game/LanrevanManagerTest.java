/*
 * Tests LanrevanManager's pay methods and its result-code mapping by reading the last
 * LanreVanResult Unity got. lastResult idles the main looper, checks the prefix of the newest
 * message, and parses the JSON between the first "(" and the last character. Before initialize, a
 * payment sends nothing. After it, each pay method's message ends with its channel and currency or
 * card.
 */
package com.ralbemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrevan.pay.BlueMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanrevanManagerTest {

	LanrevanManager manager;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		manager = Robolectric.buildActivity(GameActivity.class).setup().get().getLanrevanManager();
	}

	JSONObject lastResult() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertTrue(last, last.startsWith("PlatformManager.LanreVanResult("));
		return new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1));
	}

	@Test
	public void payBeforeInitializeSendsNothing() {
		manager.payBySmsTH("{\"orderId\":\"T1\",\"price\":\"1.5\",\"name\":\"Gold\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void paymentsReachTheirPublishers() throws Exception {
		manager.initialize();
		manager.payBySmsTH("{\"orderId\":\"T1\",\"price\":\"1.5\",\"name\":\"Gold\"}");
		JSONObject th = lastResult();
		// The Thai SMS price "1.5" comes back as "150", while the Indonesian "15000" stays
		// "15000".
		assertEquals("150", th.getString("price"));
		assertTrue(th.getString("msg").endsWith("sms THB"));
		assertEquals("T1", th.getString("orderId"));
		assertEquals("Gold", th.getString("name"));
		assertEquals(1, th.getInt("code"));
		manager.payBySmsID("{\"orderId\":\"I1\",\"price\":\"15000\",\"name\":\"Gold\"}");
		JSONObject id = lastResult();
		assertEquals("15000", id.getString("price"));
		assertTrue(id.getString("msg").endsWith("sms IDR"));
		String card = "{\"orderId\":\"M1\",\"goodsId\":\"g\",\"name\":\"Gold\",\"cardNo\":\"123\",\"price\":\"5\"}";
		manager.payByMogPlay(card);
		assertTrue(lastResult().getString("msg").endsWith("indomog card 123"));
		manager.payByGameOn(card);
		assertTrue(lastResult().getString("msg").endsWith("lytocard card 123"));
		manager.payByOfflineATM(card);
		assertTrue(lastResult().getString("msg").endsWith("atm IDR"));
		manager.payByOfflineOTC(card);
		assertTrue(lastResult().getString("msg").endsWith("otc IDR"));
		manager.payByBank(card);
		assertTrue(lastResult().getString("msg").endsWith("idbank IDR"));
	}

	@Test
	public void resultCodesMapToUnityCodes() throws Exception {
		// Each pair is {BlueMessage result, Unity code}: 200 maps to 0, 201 to 3, 603 to 2 and 509
		// to 1. The original result is also echoed as "result".
		int[][] cases = {{200, 0}, {201, 3}, {603, 2}, {509, 1}};
		for (int[] c : cases) {
			// PayCallback is an inner class, so it is created from the manager instance.
			manager.new PayCallback().onFinished(new BlueMessage(c[0], "d", "T", "Gold", "1", "sms"));
			assertEquals(c[1], lastResult().getInt("code"));
			assertEquals(c[0], lastResult().getInt("result"));
		}
	}
}
