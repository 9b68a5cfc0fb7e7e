package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: "Don't like" returns to play and puts the next question off by more results. */
public class DontLikeJobTest extends ScreenRun {
	@Test
	public void dontLikeReturns() {
		toGame();
		GameState.likeInterval = 0; // this result is the one due for the question
		playUntil(9);
		host.tap(600, 960);
		assertEquals(8, (int) gs("state"));
		tapButton("listRow2Bounds"); // Don't like
		assertTrue(logged("event dont_like"));
		assertEquals(App.maxLives, GameState.likeInterval);
		assertFalse(GameState.likeRated);
		untilPlaying();
		assertTrue(host.started.isEmpty());
	}
}
