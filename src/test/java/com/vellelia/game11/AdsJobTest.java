/*
 * Drives a whole round flow through JobRun with ad loads succeeding and every break interval set
 * to one. It checks the banner after a failed round, its hiding in the shop and for premium
 * players, and an interstitial break between rounds. Screen states and menu modes are read from
 * the game with gs, and the ad SDK's log lines show whether an interstitial was displayed.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.google.android.gms.ads.MobileAds;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 13 with the ad stand-in loading ads: the banner shows on a result and hides (never for premium); an interstitial break
 * (states 3-4) before the next round when one is due. OwnPromoJobTest: the same job with no ads loading.
 */
public class AdsJobTest extends JobRun {
	@Override
	@Before
	public void startGame() throws Exception {
		// Set before super.startGame, so the first loads already succeed.
		MobileAds.failLoads = false;
		App.breakAfterStage.setValue(-1); // breaks from the first level on, due 1 s after the last one
		for (MaskedValues.MaskedInt interval : new MaskedValues.MaskedInt[] {App.breakIntervalLow, App.breakIntervalMid, App.breakIntervalHigh})
			interval.setValue(1);
		super.startGame();
		host.realTime = true;
	}

	private static boolean shownByTheStandIn(String message) {
		// Scans every line logged under the MobileAds tag for one that starts with the message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileAds")) if (item.msg.startsWith(message)) return true;
		return false;
	}

	@Test
	public void bannerOnAResultAndAnInterstitialBreakButNoBannerForPremium() {
		toGame();
		AdManager ads = get(AndroidLauncher.class, host.activity, "adManager");
		// Waits until the banner, interstitial and rewarded ads have all loaded before the first
		// round.
		until(5, () -> AdManager.banner1Enabled && App.interstitialReady && App.rewardedReady);

		failRound();
		assertTrue(App.bannerShown);
		assertEquals(View.VISIBLE, ads.banner1.getVisibility());
		host.tap(1115, 1845); // the skins shop hides it
		assertEquals(11, (int) gs("state"));
		assertFalse(App.bannerShown);
		assertEquals(View.GONE, ads.banner1.getVisibility());
		host.tap(85, 1845); // back to the revive
		until(1, () -> (int) gs("state") == 5);

		host.tap(600, 960);
		failRound();
		assertEquals(6, (int) gs("menuMode")); // a video is ready: the second chance counts down to game over
		until(10, () -> (int) gs("menuMode") == 7);
		host.tap(600, 960); // restart: the break is due and an interstitial is ready
		until(1, () -> (int) gs("state") == 3);
		until(2, () -> (int) gs("state") == 4);
		assertTrue(shownByTheStandIn("interstitial ad shown")); // message 4 showed it
		until(3, () -> (int) gs("state") == 5);
		assertEquals(2, (int) gs("menuMode"));

		App.unlockNoAds(); // premium
		failRound();
		assertFalse(App.bannerShown);
		assertEquals(View.GONE, ads.banner1.getVisibility());
	}
}
