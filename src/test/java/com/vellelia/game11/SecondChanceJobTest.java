/*
 * Sets day 2 without a streak, so the first fail offers the rewarded video in mode 6. The
 * countdown must outlast 3 s and then end in game over with the score at 0. After a restart, a tap
 * at the next fail must show the video and revive.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: with no free revive left a rewarded video is offered with a countdown; running out gives game over; a tap shows it and the reward revives. */
public class SecondChanceJobTest extends PlayRun {
	@Test
	public void countdownRunsOutThenATapShowsTheVideoAndTheRewardRevives() {
		toGame(() -> GameState.daysCounter.setValue(2)); // a second day, no streak: no free revive
		playUntil(m -> m >= 5 && m <= 7);
		assertEquals("a second chance offered", 6, mode());
		assertTrue(logged("event second_chance"));
		assertTrue("a video is ready", App.rewardedReady);
		host.seconds(3);
		assertEquals("still counting down", 6, mode());
		until(5, () -> mode() != 6);
		assertEquals("game over", 7, mode());
		// Game over clears the score.
		assertEquals(0, GameState.score.getValue());

		playRound(); // a tap restarts; the next fail offers the video again
		playUntil(m -> m >= 5 && m <= 7);
		assertEquals(6, mode());
		host.tap(600, 960);
		until(2, () -> mode() != 6);
		assertTrue("the video shown", logged("event ads_rewarded_show id=0"));
		assertEquals("the reward revives", 2, mode());
		assertTrue("the ball is back", ball().state <= 3);
	}
}
