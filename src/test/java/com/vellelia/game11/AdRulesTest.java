/*
 * Uses RuleRun's host and helpers to check two areas. The first two tests exercise AdManager2's
 * static promo registry: registering, lookup by type, random picks, removal by type and base, the
 * promo-active flag, and image downloads that are fetched once from a local HttpServer and then
 * served from the local file cache. The other tests settle the real AdManager behind the activity,
 * call its ad callbacks directly, and measure through App's state codes and wait timers how long
 * each callback puts off the next load.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The cross-promo registry and its image cache, and when the ad callbacks load the next ad. */
public class AdRulesTest extends RuleRun {
	@Test
	public void promoEntriesRegisterFindPickAndUnregister() {
		AdManager2.register(5, "a", "base-a", "", "");
		AdManager2.register(5, "b", "base-b", "", "");
		AdManager2.register(6, "c", "base-a", "", "");
		// Expects the first entry registered for a type, so "a" comes before "b".
		assertEquals("a", AdManager2.findByType(5).title);
		Set<String> picked = new HashSet<>();
		// With 200 picks, the chance of missing one of the two entries is 2^-200 for each.
		for (int i = 0; i < 200; i++) picked.add(AdManager2.pickRandomByType(5).title);
		assertEquals(Set.of("a", "b"), picked);
		assertNull(AdManager2.findByType(9));
		assertNull(AdManager2.pickRandomByType(9));
		// Only "a" goes: "c" shares base-a but has type 6, so it stays.
		AdManager2.unregister(5, "base-a"); // type and base both match
		assertEquals("b", AdManager2.findByType(5).title);
		assertEquals("c", AdManager2.findByType(6).title);
		AdManager2.register(1, "new", "base-n", "", "");
		// isPromoActive turns true with the type 1 entry and false once that entry is gone, while
		// types 5 and 6 are still registered.
		assertTrue(AdManager2.isPromoActive());
		AdManager2.unregister(1, "base-n");
		assertFalse(AdManager2.isPromoActive());
		// The cleanup leaves the static registry empty for the other tests.
		AdManager2.unregister(5, "base-b");
		AdManager2.unregister(6, "base-a");
		assertNull(AdManager2.findByType(5));
	}

	@Test
	public void promoImagesDownloadOnceThenComeFromTheCache() throws Exception {
		byte[] png = Gdx.files.internal("textures/particle-07.png").readBytes();
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the OS choose a free port, and the loopback address keeps the server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			hits.incrementAndGet();
			// Only paths that end in /banner.png get the PNG; anything else gets a 404, and the
			// length -1 means no body.
			boolean ok = x.getRequestURI().getPath().endsWith("/banner.png");
			x.sendResponseHeaders(ok ? 200 : 404, ok ? png.length : -1);
			if (ok) x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			// The port is in the path, and also in the cache file name, so each run uses a fresh
			// cache file.
			String url = "http://127.0.0.1:" + port + "/p" + port + "/banner.png";
			FileHandle cache = Gdx.files.local("com.example/img/p" + port + "-banner.png");
			host.realTime = true;
			AdManager2.register(7, "t", "base-7", url, url); // one URL for both images: one request
			AdManager2.PromoEntry first = AdManager2.findByType(7);
			// Both images must get textures, and the cache file must reach the PNG's full length.
			until(10, () -> first.primaryImage.texture != null && first.secondaryImage.texture != null && cache.length() == png.length);
			assertArrayEquals(png, cache.readBytes());
			AdManager2.register(8, "u", "base-8", url, "");
			AdManager2.PromoEntry second = AdManager2.findByType(8);
			until(2, () -> second.primaryImage.texture != null);
			// Still a single request: the second entry's image came from the cache written for the
			// first.
			assertEquals(1, hits.get());

			AdManager2.register(9, "v", "base-9", "http://127.0.0.1:" + port + "/p" + port + "/gone.png", "");
			// The missing image costs exactly one more request, the 404.
			until(5, () -> hits.get() == 2);
			host.seconds(1);
			// A failed download leaves no texture and writes no cache file.
			assertNull(AdManager2.findByType(9).primaryImage.texture);
			assertFalse(Gdx.files.local("com.example/img/p" + port + "-gone.png").exists());
		} finally {
			server.stop(0);
			// Removed in finally, so a failed assertion does not leave entries in the static
			// registry.
			AdManager2.unregister(7, "base-7");
			AdManager2.unregister(8, "base-8");
			AdManager2.unregister(9, "base-9");
		}
	}

	private AdManager ads() {
		// Reads the launcher's private adManager field from the running activity.
		return get(AndroidLauncher.class, host.activity, "adManager");
	}

	/** The ad manager once its callbacks exist, with no load put off (a break may have come during the start) and both ads held. */
	private AdManager settled() throws InterruptedException {
		until(5, () -> ads().rewardedFullScreenCallback != null);
		App.purchaseState.setValue(1920); // no breaks while the test runs
		// A zero delay cancels any load that a break has put off; the sleep gives the waiting
		// thread time to see the cancel.
		ads().scheduleInterstitial(0);
		ads().scheduleRewarded(0);
		Thread.sleep(1100);
		until(1, () -> ads().interstitialAd != null && ads().rewardedAd != null);
		return ads();
	}

	/** Seconds the callback put the next load off, to a second; 0 when it loads at once. */
	private int putOff(boolean interstitial, Runnable callback) throws InterruptedException {
		callback.run();
		// The code treats -550 as the sign that a waiting thread started; anything else must be
		// -800, the load at once.
		int state = interstitial ? App.interstitialStateCode : App.rewardedStateCode;
		if (state != -550) {
			assertEquals(-800, state);
			return 0;
		}
		int left = -1; // until the waiting thread's first tick, a second in
		// Polls every 20 ms, at most 150 times (about three seconds), until the timer shows a
		// value.
		for (int i = 0; i < 150 && left == -1; i++) {
			Thread.sleep(20);
			left = interstitial ? App.interstitialWaitTimer : App.rewardedWaitTimer;
		}
		if (interstitial) ads().scheduleInterstitial(0); else ads().scheduleRewarded(0);
		Thread.sleep(1100); // the waiting thread sees the cancel and ends
		host.frame();
		// Compared with the expected delay to within one second: a 45 s delay must show left
		// between 42 and 44.
		return left + 2;
	}

	@Test
	public void interstitialCallbacksPutTheNextLoadOff() throws Exception {
		AdManager m = settled();
		App.breakIntervalLow.setValue(90);
		App.breakIntervalMid.setValue(100);
		GameState.daysCounter.setValue(1);
		AndroidLauncher.interstitialLoadDelay = -1; // half the day's interval
		// On day 1 the expected 45 is half of breakIntervalLow's 90.
		assertEquals(45, putOff(true, m.interstitialFullScreenCallback::onAdDismissedFullScreenContent), 1);
		GameState.daysCounter.setValue(2);
		AndroidLauncher.interstitialLoadDelay = -30; // the interval less 30
		// On day 2 the expected 70 is breakIntervalMid's 100 plus the delay of -30.
		assertEquals(70, putOff(true, m.interstitialFullScreenCallback::onAdDismissedFullScreenContent), 1);
		AndroidLauncher.interstitialLoadDelay = 5;
		// A non-negative delay is used as it is.
		assertEquals(5, putOff(true, m.interstitialFullScreenCallback::onAdDismissedFullScreenContent), 1);

		InterstitialAd held = m.interstitialAd;
		assertNotNull(held);
		// With error code 2 the callback keeps the held ad, which assertSame checks by identity.
		m.interstitialFullScreenCallback.onAdFailedToShowFullScreenContent(new AdError(2, "kept"));
		assertSame(held, m.interstitialAd);
		// Error code 0 drops the ad and puts the next load off by about 3 s.
		assertEquals(3, putOff(true, () -> m.interstitialFullScreenCallback.onAdFailedToShowFullScreenContent(new AdError(0, "dropped"))), 1);

		AdManager.interstitialFirstUnit = false;
		// A load failure on the second unit waits 10 s.
		assertEquals(10, putOff(true, () -> m.interstitialCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."))), 1);
		AdManager.interstitialFirstUnit = true; // the first unit failed: the second loads at once
		// A failure on the first unit switches units, loads at once and clears
		// interstitialFirstUnit.
		assertEquals(0, putOff(true, () -> m.interstitialCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."))));
		assertFalse(AdManager.interstitialFirstUnit);
	}

	@Test
	public void rewardedCallbacksPutTheNextLoadOff() throws Exception {
		AdManager m = settled();
		AndroidLauncher.rewardedLoadDelay = 7;
		// rewardedLoadDelay is used as it is.
		assertEquals(7, putOff(false, m.rewardedFullScreenCallback::onAdDismissedFullScreenContent), 1);
		assertNotNull(m.rewardedAd);
		// A failed rewarded show waits 5 s, where the interstitial waits 3 s.
		assertEquals(5, putOff(false, () -> m.rewardedFullScreenCallback.onAdFailedToShowFullScreenContent(new AdError(4, "dropped"))), 1);
		AdManager.rewardedFirstUnit = false;
		assertEquals(10, putOff(false, () -> m.rewardedCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."))), 1);
		AdManager.rewardedFirstUnit = true;
		assertEquals(0, putOff(false, () -> m.rewardedCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."))));
	}
}
