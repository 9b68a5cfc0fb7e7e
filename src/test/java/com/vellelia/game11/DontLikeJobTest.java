/*
 * Answers the like question with "Don't like" and checks three things: the event is logged, the
 * next question is put off by App.dontLikeInterval with no rating kept, and play resumes without
 * any page being opened.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: "Don't like" returns to play and puts the next question off by more results. */
public class DontLikeJobTest extends ScreenRun {
	@Test
	public void dontLikeReturns() {
		toLikeQuestion();
		tapButton("listRow2Bounds"); // Don't like
		assertTrue(logged("event dont_like"));
		assertEquals(App.dontLikeInterval, GameState.likeInterval);
		assertFalse(GameState.likeRated);
		untilPlaying();
		assertTrue(host.started.isEmpty());
	}
}
