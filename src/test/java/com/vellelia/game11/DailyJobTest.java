/*
 * Starts the game once as a first day, then rewrites the saved last-load date to yesterday. It
 * saves, quits and launches again as a new process. It then checks the day and streak counters,
 * their analytics events, the attempt window and that the first revive offered after a fail is the
 * daily one.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellelia.game11.host.GameHost;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 16: a start on the day after the last one counts a new day and a day in a row, logs them, and gives the daily
 * revive in place of the first-day one.
 */
public class DailyJobTest extends JobRun {
	@Override
	@Before
	public void startGame() throws Exception {
		super.startGame();
		host.realTime = true;
	}

	@Test
	public void theNextDayCountsADayInARowAndGivesTheDailyRevive() throws Exception {
		toGame();
		assertEquals(1, GameState.daysCounter.getValue());
		assertEquals(1, GameState.dayInRowCounter.getValue());

		Calendar yesterday = Calendar.getInstance(); // the save says the game was last started yesterday
		yesterday.add(Calendar.DATE, -1);
		GameState.lastLoadDayOfYear = (short) yesterday.get(Calendar.DAY_OF_YEAR);
		GameState.lastLoadDay = yesterday.get(Calendar.DATE);
		GameState.lastLoadMonth = yesterday.get(Calendar.MONTH) + 1;
		GameState.lastLoadYear = yesterday.get(Calendar.YEAR);
		// The date is set and marked dirty before saving, so the relaunch below loads yesterday as
		// the last start.
		GameState.dirty = true;
		GameState.save();
		host.quit();
		// newProcess puts GameState back to its first-load values, so the counters of 2 below come
		// only from the reloaded save plus one new day, not from values left in memory.
		newProcess();
		// The log is cleared first, so the day events asserted below can only come from the second
		// start.
		ShadowLog.clear();
		host = GameHost.start(AndroidLauncher.class, 1080, 1920);
		host.realTime = true;
		toGame();

		assertEquals(2, GameState.daysCounter.getValue());
		assertEquals(2, GameState.dayInRowCounter.getValue());
		assertTrue(events().toString(), logged("event day_2"));
		assertTrue(logged("event milestone_day day=2"));
		assertTrue(logged("event days.row_2"));
		assertTrue(logged("event milestone_days_row row=2"));
		assertEquals(20, ((MaskedValues.MaskedInt) gs("attemptWindow")).getValue());
		// Kind 2 comes first among the revives, and the fail below shows it is logged as
		// revive_daily.
		assertEquals(2, ((int[]) gs("reviveKinds"))[0]);

		failRound();
		until(1, () -> (int) gs("menuMode") == 5);
		host.tap(600, 960);
		assertTrue(logged("event start param=revive_daily"));
		assertEquals(2, (int) gs("menuMode"));
	}
}
