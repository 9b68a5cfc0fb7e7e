/*
 * Lets ad loads succeed and waits until the launcher's AdManager has a banner, an interstitial and
 * a rewarded ad. It then sends App's ad requests and checks each effect. The banner must show with
 * a measured height and then hide. The interstitial must be used up and no longer ready. The
 * rewarded show must raise the reward count by exactly one and log its events.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.google.android.gms.ads.MobileAds;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 13 (issue 6): the bridge's messages reach the ad stand-in through the launcher: banner shown, measured and
 * hidden, the interstitial break, the rewarded video that revives. (The store's side: ShellRulesTest, PremiumJobTest.)
 */
public class LauncherJobTest extends JobRun {
	@Override
	@Before
	public void startGame() throws Exception {
		MobileAds.failLoads = false;
		super.startGame();
	}

	@Test
	public void adsAndStoreAnswerTheBridgesMessages() throws Exception {
		toGame();
		AdManager ads = get(AndroidLauncher.class, host.activity, "adManager");
		until(5, () -> AdManager.banner1Enabled && ads.interstitialAd != null && ads.rewardedAd != null);

		App.showAd(true); // messages 0 and 3
		host.frame();
		assertTrue(App.bannerShown);
		assertEquals(View.VISIBLE, ads.banner1.getVisibility());
		// The height arrives from a poller rather than from frames, so the loop also sleeps in
		// real time, up to 60 rounds of 50 ms, about 3 s.
		for (int i = 0; i < 60 && App.bannerHeight == 0; i++) { // BannerHeightPoller measures every 500 ms
			Thread.sleep(50);
			host.frame();
		}
		assertTrue(App.bannerHeight > 0);
		App.showAd(false); // message 1
		host.frame();
		assertFalse(App.bannerShown);
		assertEquals(View.GONE, ads.banner1.getVisibility());

		AndroidBridge.handler.sendEmptyMessage(4); // the interstitial break
		host.frame();
		assertEquals(null, ads.interstitialAd);
		assertFalse(App.interstitialReady);

		// The count is read before the show, so the wait below proves exactly one reward.
		int ticks = App.rewardsEarned;
		App.showRewarded(0); // message 6: the second chance's video
		until(2, () -> App.rewardsEarned == ticks + 1);
		assertTrue(logged("event ads_rewarded_show id=0"));
		assertTrue(logged("event ads_rewarded_shown id=0"));
	}
}
