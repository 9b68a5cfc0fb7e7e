/*
 * Sets the day counter to 50 before the first level and expects the gift revive event on the first
 * fail.
 */
package com.vellelia.game11;

import org.junit.Test;

/** Job 4: on day 50 the first revive is the special gift. */
public class ReviveGiftDayJobTest extends PlayRun {
	@Test
	public void freeRevive() {
		toGame(() -> {
			GameState.daysCounter.setValue(50);
		});
		failAndRevive("revive_notify_gift_01"); // "(Special Gift)"
	}
}
