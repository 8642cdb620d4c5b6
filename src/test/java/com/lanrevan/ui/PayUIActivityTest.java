/*
 * Tests the pay screen end to end through PayScreenDriver. Each test sets the country code, opens
 * the screen with the GOLD entry, then checks the text listing, the request sent and the
 * UnitySendMessage calls. setUp creates a GameActivity, initializes its Lanrevan manager, points
 * the "lanrevan.api" property at port 1 on the loopback address and clears UnityPlayer.messages,
 * so results are counted from zero in each test.
 */
package com.lanrevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.LanreVan;
import com.ralbemex.game.GameActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PayUIActivityTest {
	/**
	 * The assertions expect this price to show as "100THB", while the same price in VND shows as
	 * "10000VND".
	 */
	private static final String GOLD = "{\"propsName\":\"Gold\",\"price\":\"10000\",\"currency\":\"THB\",\"customId\":\"c1\",\"smsId\":0,\"scheme\":\"\"}";
	private final PayScreenDriver screen = new PayScreenDriver();

	@Before
	public void setUp() {
		Robolectric.buildActivity(GameActivity.class).setup().get().getLanrevanManager().initialize();
		// The first test overrides this address with its local server's. The wallet intent in the
		// card test starts with this one.
		System.setProperty("lanrevan.api", "http://127.0.0.1:1");
		UnityPlayer.messages.clear();
	}

	private void assertShows(String... texts) {
		String screenText = screen.describe();
		for (String text : texts) {
			assertTrue(text + " not in:\n" + screenText, screenText.contains(text));
		}
	}

	@Test
	public void opensLandscapeWithTheServersChannels() throws Exception {
		// A one-element array lets the anonymous handler, which runs on the server's thread, hand
		// the request body back to the test.
		final String[] posted = new String[1];
		// Port 0 lets the system pick a free port, which is read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/channel", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				posted[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				byte[] body = "{\"channels\":[\"Line\",\"Dtac\"]}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("lanrevan.api", "http://127.0.0.1:" + server.getAddress().getPort());
		Client.CONTRY_CODE = 66;
		try {
			screen.open(GOLD);
		} finally {
			// Stopping the server in finally frees the port even if open throws; open has already
			// waited for the screen's threads.
			server.stop(0);
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.activity.getRequestedOrientation());
		assertEquals("fwflag=channel&countryCode=66&lan=en&productId=gaple", posted[0]);
		// "Happy" is expected among the channel names even though the server answered only Line
		// and Dtac.
		assertShows("tv_propsname: Gold", "tv_price: 100THB", "tv_channel_name: Line", "tv_channel_name: Happy",
				"tv_tips: Pay with LINE Pay.");
		screen.choose("Happy");
		assertShows("happy_serial: (Serial No.)", "happy_cardno: (Card No.)", "tv_name: 50 Coins = 50THB");
	}

	@Test
	public void opensPortraitWithTheCountrysDefaultChannels() throws Exception {
		// In portrait there is no "listview", so choose goes through the selector popup.
		LanreVan.setLandscape(false);
		Client.CONTRY_CODE = 84;
		screen.open(GOLD.replace("THB", "VND"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.getRequestedOrientation());
		assertShows("tv_price: 10000VND", "tv_label_payment: SMS", "tv_tips: Pay by SMS");
		screen.choose("Viettel");
		assertShows("tv_label_payment: Viettel", "et_card_no: (Enter the card number)", "et_serial_no: (Enter the serial number)");
		screen.tap("view_exchange");
		assertShows("dialog tv_title: Card values", "dialog tv_name: 20 Coins = 20000VND");
	}

	@Test
	public void paysByCardAndHandlesTheResults() throws Exception {
		Client.CONTRY_CODE = 66;
		screen.open(GOLD);
		screen.choose("BlueCoins");
		assertShows("label_card_no1: Card No.", "tv_name: 150 Coins = 150THB", "tv_card_tips: No BlueCoins card?");
		screen.tap("btn_submit");
		// Submitting with an empty card number shows the popup message, marks the row red and
		// sends nothing to Unity.
		assertShows("popup : Please enter the card number", "ll_card_no1 [red]");
		assertTrue(UnityPlayer.messages.isEmpty());

		screen.type("et_card_no1", "1234");
		assertTrue(!screen.describe().contains("[red]"));
		screen.tap("btn_submit");
		assertEquals(1, UnityPlayer.messages.size());
		String result = UnityPlayer.messages.get(0);
		// One submit with a number gives one LanreVanResult, expected with code 1, result 500, the
		// card text and an orderId key.
		assertTrue(result, result.startsWith("PlatformManager.LanreVanResult({") && result.contains("\"code\":1")
				&& result.contains("\"result\":500") && result.contains("bluecoins card 1234") && result.contains("\"orderId\":\""));

		screen.tap("tv_card_tips");
		assertShows("started android.intent.action.VIEW http://127.0.0.1:1/wallet");

		screen.choose("12call");
		// The activity's payCallback is fed directly: 509 keeps the screen with an error, and 200
		// finishes it.
		screen.activity.payCallback.onFinished(new BlueMessage(509, "Card already used", "t1", "Gold", "", "12call"));
		assertShows("popup : Card already used", "ll_card_no1 [red]");
		screen.activity.payCallback.onFinished(new BlueMessage(200, "Paid", "t2", "Gold", "10000", "12call"));
		assertTrue(screen.activity.isFinishing());
		assertTrue(UnityPlayer.messages.get(2).contains("\"code\":0"));
	}
}
