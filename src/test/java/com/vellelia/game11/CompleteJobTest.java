/*
 * Plays one level through to the finish and checks each step in order. The playing helper runs
 * until mode 8 or 9, and by then the stage has already gone up and been logged. The burst is then
 * found among the point-sprite batch's packs, and the earned coins are added and counted up on
 * screen. Finally a tap rebuilds the game screen at the next stage, and a reload of the save keeps
 * that stage.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;
import org.junit.Test;

/** Job 3: passing the last plate bursts, the earned coins count up, a tap starts the next level (stage + 1, saved). */
public class CompleteJobTest extends PlayRun {
	@Test
	public void lastPlateBurstsCountsCoinsAndATapStartsTheNextLevel() {
		toGame();
		int stage = GameState.stage.getValue();
		int coins = GameState.coins.getValue();
		playUntil(m -> m == 8 || m == 9);
		assertEquals("all plates passed", FogSettings.m3DObjects.size(), FogSettings.playerSegmentBase);
		assertTrue(logged("event complete"));
		// This is checked before the burst ends, so it shows the stage goes up when the level is
		// completed, not on the later tap.
		assertEquals(stage + 1, GameState.stage.getValue());
		until(10, () -> mode() == 9); // the burst is over
		boolean starsDrawn = false; // the burst's particles go to the point-sprite renderer with the stars texture
		for (Object pack : (Array<?>) get(app.graphics.PointSpriteBatch.class, gs("particleBatch"), "packs"))
			starsDrawn |= get(pack.getClass(), pack, "texture") == Assets.starsTexture;
		assertTrue("the burst is drawn", starsDrawn);
		int earned = FogSettings.m_earnedCoins.getValue();
		assertTrue("coins earned", earned > 0);
		// The earned coins reach the saved total at once; only the on-screen figure counts up
		// afterwards.
		assertEquals(coins + earned, GameState.coins.getValue());
		until(5, () -> (float) gs("coinsToCount") == 0f); // the count-up reaches the total
		assertEquals(GameState.coins.getValue(), (float) gs("shownCoins"), 0.01f);
		host.tap(600, 960);
		until(20, () -> state() == 5);
		assertEquals("the next level is built", (long) stage + 1, (long) gs("levelStage"));
		assertTrue(mode() < 2);
		assertEquals(0, FogSettings.m_breakCount);
		reloadSave();
		assertEquals("saved", stage + 1, GameState.stage.getValue());
	}
}
