/*
 * Sets a fifth day with two days in a row before the first level is built, then expects the first
 * fail's revive to log revive_daily.
 */
package com.vellelia.game11;

import org.junit.Test;

/** Job 4: on a later day with a streak of days in a row the first revive is the daily reward. */
public class ReviveDailyJobTest extends PlayRun {
	@Test
	public void freeRevive() {
		toGame(() -> {
			GameState.daysCounter.setValue(5);
			GameState.dayInRowCounter.setValue(2);
		});
		failAndRevive("revive_daily"); // "(Your Daily Play Reward)"
	}
}
