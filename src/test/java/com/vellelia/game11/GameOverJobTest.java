/*
 * Makes every ad load fail and starts on a second day, so no free revive is given, then plays
 * until a fail ends the round in mode 7. It checks that no second chance was offered and that the
 * missing video was logged and counted. Then a tap restarts the same stage from the first plate at
 * score 0, and the reloaded save confirms both.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import org.junit.Test;

/** Jobs 5 (no video ready) and 6: with no rewarded video a fail past the free revive is game over at once; a tap restarts the same level. */
public class GameOverJobTest extends PlayRun {
	@Override
	public void startGame() throws Exception {
		MobileAds.failLoads = true; // every ad load answers "no fill"
		super.startGame();
	}

	@Override
	public void quitGame() {
		super.quitGame();
		// The flag is static, so it is reset after the quit and later tests in the same JVM load
		// ads again.
		MobileAds.failLoads = false;
	}

	@Test
	public void noVideoGivesGameOverAtOnceAndATapRestartsTheSameLevel() {
		toGame(() -> GameState.daysCounter.setValue(2)); // a second day, no streak: no free revive
		playUntil(m -> m >= 5 && m <= 7);
		assertEquals("no second chance offered", 7, mode());
		assertFalse(App.rewardedReady);
		assertFalse(logged("event second_chance"));
		assertTrue("ad not ready logged", logged("event ads_rewarded_not_ready"));
		assertEquals("game overs with no video", 1, (int) gs("gameOversWithoutVideo"));
		assertEquals(0, GameState.score.getValue());

		int stage = GameState.stage.getValue();
		host.tap(600, 960);
		assertEquals("play again", 2, mode());
		assertEquals("the same level", stage, GameState.stage.getValue());
		assertEquals(0, GameState.score.getValue());
		assertEquals("from the first plate", FogSettings.m_firstSegmentIdx, FogSettings.playerSegmentBase);
		assertEquals(0, FogSettings.m_breakCount);
		reloadSave();
		assertEquals("saved: the same level", stage, GameState.stage.getValue());
		assertEquals("saved: score 0", 0, GameState.score.getValue());
	}
}
