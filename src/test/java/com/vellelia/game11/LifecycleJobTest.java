/*
 * Makes ad breaks due from the first level, a second after the last one, and runs in real time.
 * The test opens the shop and backs out of it, then fails twice to reach game over. A restart then
 * starts an interstitial break in state 4, and the test pauses and resumes during it. Finally it
 * compares the save file before and after quitting.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.ads.MobileAds;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 17: the back key closes the shop; pause stops the game and resume ends an ad break at once; exit saves when
 * rounds were played.
 */
public class LifecycleJobTest extends JobRun {
	@Override
	@Before
	public void startGame() throws Exception {
		MobileAds.failLoads = false;
		App.breakAfterStage.setValue(-1); // breaks from the first level on, due 1 s after the last one
		App.breakIntervalLow.setValue(1);
		super.startGame();
		host.realTime = true;
	}

	@Test
	public void backClosesTheShopResumeEndsTheBreakExitSaves() throws InterruptedException {
		toGame();
		host.tap(1115, 1845); // the skins shop
		assertEquals(11, (int) gs("state"));
		host.back();
		until(1, () -> (int) gs("state") == 5);

		until(5, () -> App.interstitialReady && App.rewardedReady);
		failRound(); // first day: a free revive
		until(1, () -> (int) gs("menuMode") == 5);
		host.tap(600, 960);
		failRound(); // the second chance counts down to game over
		until(10, () -> (int) gs("menuMode") == 7);
		host.tap(600, 960); // restart: the interstitial break
		until(2, () -> (int) gs("state") == 4);
		host.pause();
		// It waits up to 1000 sleeps of 5 ms, about 5 s, before the assert below gives up.
		for (int i = 0; i < 1000 && !App.paused; i++) Thread.sleep(5); // the GL thread pauses the game after onPause returns
		assertTrue(App.paused);
		assertEquals(4, (int) gs("state"));
		// With the break's start set to now, the return to state 5 can only come from the resume,
		// not from the break running out.
		setGs("breakStartTime", System.currentTimeMillis()); // the break's own 1.5 s are not over
		host.resume();
		assertFalse(App.paused);
		assertEquals(5, (int) gs("state"));

		byte[] saved = Gdx.files.local("data/VelleLia-Game.properties").readBytes(); // saved at game over
		host.quit(); // the restart since has not been saved: exit saves it
		assertFalse(java.util.Arrays.equals(saved, Gdx.files.local("data/VelleLia-Game.properties").readBytes()));
		// The earlier contents move to the .bak file, so equal bytes there show the quit wrote a
		// new save over the game-over one.
		assertArrayEquals(saved, Gdx.files.local("data/VelleLia-Game.properties.bak").readBytes());
	}
}
