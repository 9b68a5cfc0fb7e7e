/*
 * Every ad load fails and breaks are due from the first level, so each restart after game over
 * opens the own promo page in state 10. The first time, a tap on the page opens a title's page and
 * play resumes. Then a tap on the promo bar at the top opens another title's page. The second
 * time, the close icon, tapped once its delay has run out, leaves the page without opening
 * anything.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 13 with no ad loading (AdsJobTest has the loaded ads): the own promo page (state 10) takes the break, links to a
 * title and closes; the promo bar links to a title.
 */
public class OwnPromoJobTest extends JobRun {
	@Override
	@Before
	public void startGame() throws Exception {
		MobileAds.failLoads = true; // no interstitial, no video
		App.breakAfterStage.setValue(-1); // breaks from the first level on, due 1 s after the last one
		App.breakIntervalLow.setValue(1);
		super.startGame();
		host.realTime = true;
	}

	/** First day: a free revive, then, with no video, game over at the second fail. */
	private void toGameOver() {
		failRound();
		until(1, () -> (int) gs("menuMode") == 5);
		host.tap(600, 960);
		failRound();
		until(1, () -> (int) gs("menuMode") == 7);
	}

	@Test
	public void ownPromoPageAndPromoBarLinkToTitles() {
		toGame();
		toGameOver();
		host.tap(600, 960); // restart: the break is due, no interstitial: the own promo page
		until(1, () -> (int) gs("state") == 10);
		assertEquals(0, (int) gs("promoKind"));
		GameState.stage.setValue(1); // the next level is the second: the promo bar shows from there on
		host.tap(600, 960);
		assertTrue(host.started.get(host.started.size() - 1).getDataString().contains("inter11")); // the title's page, from the promo page
		until(10, () -> (int) gs("state") == 5);

		// The count is taken before the bar tap, so the asserts below find exactly the bar's
		// intent, and at the end no new intent from the close.
		int opened = host.started.size();
		host.tap(600, 65);
		assertEquals(opened + 1, host.started.size());
		assertTrue(host.started.get(opened).getDataString().contains("banner11")); // the title's page, from the bar
		GameState.stage.setValue(0); // back on the first level: one counted revive, then game over

		toGameOver();
		host.tap(600, 960);
		until(1, () -> (int) gs("state") == 10);
		// The close tap waits until promoCloseDelay has dropped below zero.
		until(3, () -> (float) gs("promoCloseDelay") < 0);
		host.tap(85, 1845); // the close icon
		until(1, () -> (int) gs("state") != 10);
		assertEquals(opened + 1, host.started.size());
	}
}
