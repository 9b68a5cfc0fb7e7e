/*
 * Runs the launcher to the game screen and checks that the load and start events were logged and
 * that the menu mode is 0.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the launcher starts the game; the intro loads the save and assets and opens the game screen. */
public class StartJobTest extends JobRun {
	@Test
	public void introOpensTheGameScreenAtTheCurrentLevel() {
		toGame();
		assertTrue(logged("event load"));
		assertTrue(logged("event start"));
		assertEquals(0, (int) gs("menuMode"));
	}
}
