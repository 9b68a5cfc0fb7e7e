/*
 * On a fresh install, plays to the first fail and revives with the day-zero event. Score and
 * passed plates must be kept, and a new hold must shoot the ball again.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: a fail with a free revive (first-day reward on a fresh install); a tap revives and play goes on. */
public class ReviveJobTest extends PlayRun {
	@Test
	public void firstDayReviveTapRevivesAndPlayGoesOn() {
		toGame();
		assertTrue("first day", GameState.daysCounter.isOne());
		playUntil(m -> m >= 5 && m <= 7);
		long score = GameState.score.getValue();
		// Read before the revive, so the later asserts compare against the point of the fail.
		int passed = FogSettings.playerSegmentBase;
		failAndRevive("revive_day0"); // "TAP TO REVIVE (The First Day Reward)"
		assertTrue("the ball is back", ball().state <= 4);
		assertEquals("the score is kept", score, GameState.score.getValue());
		assertEquals("the plates passed stay passed", passed, FogSettings.playerSegmentBase);
		host.hold(600, 960);
		until(10, () -> ball().state >= 4); // play goes on: the ball is shot again
		host.release();
	}
}
