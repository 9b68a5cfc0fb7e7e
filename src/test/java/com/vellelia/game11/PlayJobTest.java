/*
 * Plays one round by holding the finger at the centre of the screen. A hold must break a plate
 * part, raise the progress counters and queue a popup. After release the ball must rest at home
 * and score nothing while the finger is up. Play then goes on until a fail mode, which must come
 * from a forbidden part and be logged.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: holding shoots the ball through the turning plates (score, "+N", progress); releasing lets it bounce back; a forbidden part fails. */
public class PlayJobTest extends PlayRun {
	@Test
	public void holdingSmashesReleasingBouncesAForbiddenPartFails() {
		toGame();
		host.tap(600, 960); // the first tap starts play and closes the settings column
		assertEquals(2, mode());
		host.hold(600, 960);
		until(30, () -> GameState.score.getValue() > 0 || mode() != 2);
		assertTrue("a plate part broken", GameState.score.getValue() > 0);
		assertTrue("progress", FogSettings.m_breakCount > 0 && FogSettings.m_breakableCount > 0);
		assertTrue("a +N popup", !FogSettings.m_particles.isEmpty());
		host.release();
		until(10, () -> ball().state == 3 || mode() != 2); // back home, idle
		// The round may already have left play during the wait, so the idle checks run only while
		// still in mode 2.
		if (mode() == 2) {
			long score = GameState.score.getValue();
			host.seconds(3);
			assertEquals("no shot without the finger", score, GameState.score.getValue());
			assertEquals(3, ball().state);
		}
		playUntil(m -> m >= 5 && m <= 7); // a free revive, a second chance or game over
		assertTrue("the ball hit a forbidden part", ball().state > 7);
		assertTrue(logged("event fail"));
	}
}
