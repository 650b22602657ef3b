/*
 * Checks the SDK end to end against a local offer server that reads stubs/offers.json. Before each
 * test the server starts, plain HTTP is routed through it as a proxy, and a fresh activity gets
 * the device id "phone". Each test then drives YodaAdsUnity or AppMoguls and asserts on the loaded
 * offers, the wall's views and intents, the log and the main looper's schedule. The helpers keep
 * one order: Initilize, then drain the main looper, then read AppMoguls.Instance.
 */
package com.selvarix.yodaadsofferwall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appmoguls.OfferServer;
import com.selvarix.yodaads.AppMoguls;
import com.selvarix.yodaads.Offer;
import com.selvarix.yodaads.OfferWall;
import com.selvarix.yodaads.R;
import com.selvarix.yodaads.ServiceHandler;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class YodaAdsUnityTest {
	/**
	 * userid=phone matches the ANDROID_ID set in start(), and affid 7 and wallid 3 match what the
	 * tests pass to Initilize. This query therefore reads the same player's finished offers that
	 * the SDK polls.
	 */
	private static final String PENDING = "http://appmoguls.com/api.php?method=getPendingRewards&affid=7&userid=phone&wallid=3";
	private OfferServer server;
	private Activity game;

	@Before
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = OfferServer.start("stubs/offers.json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "phone");
	}

	@After
	public void stop() {
		server.stop();
	}

	private List<Offer> initilize(int wallId) {
		YodaAdsUnity.getInstance().Initilize(game, 7, wallId);
		// Drains the main looper so results posted during Initilize have landed before the offers
		// are read.
		shadowOf(getMainLooper()).idle();
		return AppMoguls.Instance.GetOffers();
	}

	private ActivityController<OfferWall> showWall() {
		initilize(3);
		YodaAdsUnity.getInstance().ShowOfferWall();
		// Returns the controller rather than the activity, so a test can still step the wall
		// through pause and stop.
		return Robolectric.buildActivity(OfferWall.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	private static View row(OfferWall wall, int position) {
		ListView list = wall.findViewById(R.id.listView);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static long unityMessages(String message) {
		// The UnityPlayer class on the test class path logs each send under this tag as
		// gameObject.methodName(message), so this counts exact sends.
		return ShadowLog.getLogsForTag("UnityPlayer").stream().filter(log -> log.msg.equals(message)).count();
	}

	@Test
	public void initilizeLoadsTheWallsOffers() {
		List<Offer> offers = initilize(3);
		assertEquals(2, offers.size());
		assertEquals("Space Miner", offers.get(0).name);
		assertEquals(7, offers.get(0).rewardAmount);
		assertEquals("Word Garden", offers.get(1).name);
		assertEquals(1, offers.get(1).rewardAmount);
		assertEquals("Coin", offers.get(1).rewardName);
		assertEquals("http://appmoguls.com/click.php?userid=phone&offerhash=b7c2", offers.get(1).url);
		assertEquals("http://appmoguls.com/pictures/offer-blue.png", offers.get(1).imageUrl);
	}

	@Test
	public void unknownWallLoadsNothing() {
		// 99 differs from the wallid in the offers file, so the server answers status 0 and the
		// list stays empty.
		assertTrue(initilize(99).isEmpty());
		assertTrue(ShadowLog.getLogsForTag(AppMoguls.TAG).stream().anyMatch(log -> log.msg.equals("Ad status = 0")));
	}

	@Test
	public void unreachableServerLoadsNothingAndPollingGoesOn() {
		server.stop();
		assertNull(new ServiceHandler().makeServiceCall(PENDING));
		assertTrue(initilize(3).isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Duration.ZERO means nothing is queued, so a nonzero time shows that a failed poll still
		// leaves another one scheduled.
		assertNotEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void noListenerStartsNoPolling() {
		new AppMoguls(null, game, 7, 3);
		assertTrue(ShadowLog.getLogsForTag(AppMoguls.TAG).stream().anyMatch(log -> log.msg.equals("No ad listener supplied")));
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void wallShowsOneRowPerOffer() throws Exception {
		OfferWall wall = showWall().get();
		assertEquals(2, ((ListView) wall.findViewById(R.id.listView)).getAdapter().getCount());
		View row = row(wall, 0);
		assertEquals("Space Miner", text(row, R.id.offerTitle));
		// The reward text follows the count: 7 gives "7 Coins", and 1 gives "1 Coin" below, both
		// from the rewardname "Coin".
		assertEquals("7 Coins", text(row, R.id.rewardAmount));
		assertEquals("Install Android App +7 Coins", text(row, R.id.mainButton));
		assertEquals("1 Coin", text(row(wall, 1), R.id.rewardAmount));
		ImageView icon = row.findViewById(R.id.offerIcon);
		// The icon lands after the row is built. The loop waits up to 100 rounds of 50 ms, about
		// five seconds, and idles the looper each round; the picture in stubs is 48 pixels wide.
		for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tapOpensTheOffersLink() {
		OfferWall wall = showWall().get();
		View row = row(wall, 1);
		for (int id : new int[] { R.id.offerIcon, R.id.installText, R.id.mainButton }) {
			row.findViewById(id).performClick();
			Intent opened = shadowOf(wall).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://appmoguls.com/click.php?userid=phone&offerhash=b7c2", opened.getDataString());
		}
	}

	@Test
	public void backAndUpCloseTheWall() {
		ActivityController<OfferWall> controller = showWall();
		OfferWall wall = controller.get();
		assertTrue(OfferWall.active);
		((ViewGroup) wall.findViewById(R.id.listView).getParent()).getChildAt(0).performClick();
		assertTrue(wall.isFinishing());
		controller.pause().stop();
		assertFalse(OfferWall.active);

		// With no AppMoguls instance, a wall opened from a bare intent shows an empty list, and
		// the action bar's home-as-up item also finishes it.
		AppMoguls.Instance = null;
		wall = Robolectric.buildActivity(OfferWall.class).setup().get();
		assertEquals(0, ((ListView) wall.findViewById(R.id.listView)).getAdapter().getCount());
		assertTrue((wall.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(wall).clickMenuItem(android.R.id.home);
		assertTrue(wall.isFinishing());
	}

	@Test
	public void finishedOfferIsRewardedAndClaimedOnce() throws Exception {
		// Word Garden is marked as rewarded on this device first. Then both links are visited, so
		// the server holds both offers as finished and unclaimed.
		game.getSharedPreferences("yodaads", Context.MODE_PRIVATE).edit().putBoolean("ad_Word Garden", true).apply();
		for (Offer offer : initilize(3))
			new URL(offer.url).openStream().close();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Only Space Miner, worth 7, is sent to the game and then marked in the same preferences.
		// The server lists its hash a1f3 as claimed.
		assertEquals(1, unityMessages("App Moguls.OnOfferCompleted(7)"));
		assertTrue(game.getSharedPreferences("yodaads", Context.MODE_PRIVATE).getBoolean("ad_Space Miner", false));
		JSONObject pending = new ServiceHandler().makeServiceCall(PENDING).getJSONArray("offers").getJSONObject(0);
		assertEquals("a1f3", pending.getString("offerhash"));
		assertEquals(1, pending.getInt("claimed"));

		// A second ten seconds sends neither offer again, because Space Miner is now claimed and
		// Word Garden was marked beforehand.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, unityMessages("App Moguls.OnOfferCompleted(7)"));
		assertEquals(0, unityMessages("App Moguls.OnOfferCompleted(1)"));

		server.stop();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		// With the server gone, exactly one pending-rewards request fails within these ten
		// seconds.
		assertEquals(1, ShadowLog.getLogsForTag(AppMoguls.TAG).stream().filter(log -> log.msg.startsWith("Service call failed: " + PENDING)).count());
	}
}
