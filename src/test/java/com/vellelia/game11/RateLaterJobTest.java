/*
 * After Yes, the later button must set likeInterval to App.rateLaterInterval, leave likeRated
 * false and return to play without starting any activity.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: Yes, then "I will do it later" on the rate page returns to play and asks again after a few results. */
public class RateLaterJobTest extends ScreenRun {
	@Test
	public void yesThenLaterReturns() {
		toLikeQuestion();
		tapButton("listRow1Bounds"); // Yes, I like it
		assertEquals(9, (int) gs("state"));
		tapButton("listRow2Bounds"); // I will do it later
		// This interval is how many results pass before the question comes back.
		assertEquals(App.rateLaterInterval, GameState.likeInterval);
		assertFalse(GameState.likeRated);
		untilPlaying();
		assertTrue(host.started.isEmpty());
	}
}
