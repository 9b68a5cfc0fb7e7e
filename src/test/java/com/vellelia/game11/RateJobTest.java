/*
 * Reaches the like question, then taps Yes and Rate It. It expects the rate event, likeRated set,
 * and exactly one started activity whose data is the first review URL, before play resumes.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: "Do you like this game?" when the result is due for it; Yes leads to the rate page, "Rate It" opens the review page. */
public class RateJobTest extends ScreenRun {
	@Test
	public void yesThenRateItOpensTheReviewPage() {
		toLikeQuestion();
		tapButton("listRow1Bounds"); // Yes, I like it
		assertTrue(logged("event like"));
		assertEquals(9, (int) gs("state"));
		tapButton("listRow1Bounds"); // Rate It
		assertTrue(logged("event rate"));
		assertTrue(GameState.likeRated);
		assertEquals(1, host.started.size());
		assertEquals(App.reviewUrls[0], host.started.get(0).getDataString());
		untilPlaying(); // on to the next level
	}
}
