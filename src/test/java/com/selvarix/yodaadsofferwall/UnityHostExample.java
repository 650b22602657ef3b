/*
 * Plays one player's session the way a Unity game would drive it. It starts the SDK from a plain
 * activity, opens the offer wall and prints each row, then taps the first offer and fetches its
 * link as the browser would. Finally it runs ten seconds of the main looper's scheduled work and
 * prints the server's pending-reward record for the player.
 */
package com.selvarix.yodaadsofferwall;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appmoguls.OfferServer;
import com.selvarix.yodaads.AppMoguls;
import com.selvarix.yodaads.OfferWall;
import com.selvarix.yodaads.R;
import com.selvarix.yodaads.ServiceHandler;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The start: plays the Unity game's part against the stand-in offer server, with Robolectric as the phone.
// Run with: mvn -B test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// AsyncTask background work runs at once on the calling thread, so only what it posts to
		// the main looper is left for idle() to drain.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		OfferServer server = OfferServer.start("stubs/offers.json");
		// Plain HTTP requests go through the local server as a proxy. It reads the path and query
		// from each absolute request URI and builds its links from the Host header, so those links
		// also come back through it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

		// The game's own activity starts the bridge
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "player-1");
		YodaAdsUnity.getInstance().Initilize(game, 7, 3);
		shadowOf(getMainLooper()).idle();

		YodaAdsUnity.getInstance().ShowOfferWall();
		// Robolectric records the intent that ShowOfferWall starts instead of launching it, so the
		// wall is built from that intent by hand.
		Intent shown = shadowOf(game).getNextStartedActivity();
		OfferWall wall = Robolectric.buildActivity(OfferWall.class, shown).setup().get();
		ListView list = wall.findViewById(R.id.listView);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println("Row: " + text(row, R.id.offerTitle) + " | " + text(row, R.id.rewardAmount) + " | " + text(row, R.id.mainButton));
		}

		// The player taps the first offer's button, and the phone's browser visits its link
		rows.getView(0, null, list).findViewById(R.id.mainButton).performClick();
		String link = shadowOf(wall).getNextStartedActivity().getDataString();
		System.out.println("Opened: " + link);
		// Robolectric opens no browser, so the link is fetched here, and click.php then records
		// the offer as finished and unclaimed for this user.
		new URL(link).openStream().close();

		// Advances ten seconds of virtual time so the SDK's tasks due in that span run before the
		// pending rewards are printed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		System.out.println("Pending rewards: " + new ServiceHandler().makeServiceCall(
				"http://appmoguls.com/api.php?method=getPendingRewards&affid=7&userid=player-1&wallid=3"));
		server.stop();
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
