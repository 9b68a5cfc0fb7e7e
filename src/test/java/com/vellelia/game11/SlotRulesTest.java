/*
 * Checks Slot's unlock rules against GameState's static metrics and App's series and wait
 * settings, then that the string table's two language rows hold the same ids with matching format
 * conversions. Each test builds fresh Slot objects, but the metrics, series, language and platform
 * are statics shared with other tests, so the tests that change them set them back at the end.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.graphics.StringTable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The skin slots' unlock rules and ad timers, and the two language rows of the string table. */
public class SlotRulesTest {
	/**
	 * Sets every metric a mode can read to v, except score, which is 0, so only best score carries
	 * v there; the score case is set separately.
	 */
	private static void metrics(int v) {
		GameState.daysCounter.setValue(v);
		GameState.dayInRowCounter.setValue(v);
		GameState.stage.setValue(v);
		GameState.runCount = v;
		GameState.score.setValue(0);
		GameState.bestScore.setValue(v);
		GameState.winStreak.setValue(v);
		GameState.coins.setValue(v);
	}

	/**
	 * Builds a slot with goal 7 in the given mode, runs update twice and returns whether it
	 * unlocked; the first update must report exactly that change and the second none.
	 */
	private static boolean ready(int mode) {
		Slot s = new Slot();
		s.setMode(mode, 40); // goal 47 - 40 = 7
		boolean changed = s.update();
		assertEquals(s.isReady(), changed); // reports a change only
		assertFalse(s.update());
		return s.isReady();
	}

	@Test
	public void eachModeUnlocksWhenItsMetricReachesTheGoal() {
		// Series count and step at 0 are the early case.
		App.seriesCount = 0;
		App.seriesStep = 0;
		metrics(7); // early in a series days and days in a row count one less, runs one more later
		boolean[] early = {false, false, true, true, true, true, true};
		// With every metric at 7, modes 0 and 1 read 6 and stay locked.
		for (int m = 0; m <= 6; m++) assertEquals("mode " + m, early[m], ready(m));
		metrics(6);
		GameState.score.setValue(7); // the larger of score and best
		// Score 7 beats best score 6, so goal 7 is met.
		assertTrue(ready(4));
		App.seriesCount = 1;
		metrics(7);
		GameState.runCount = 6;
		// Later in a series the 7 days count in full and runCount 6 is read as 7, so every mode
		// unlocks.
		for (int m = 0; m <= 6; m++) assertTrue("mode " + m, ready(m));
		App.seriesCount = 0;
	}

	@Test
	public void getGoalFreezesTheGateAndUnlockOpensIt() {
		metrics(0);
		Slot s = new Slot();
		s.setMode(2, 40);
		// Reading the goal freezes the gate: raising stage to 100 afterwards does not unlock the
		// slot on update.
		assertEquals(7, s.getGoal());
		GameState.stage.setValue(100);
		s.update();
		assertFalse(s.isReady());
		s.unlock();
		assertTrue(s.isReady() && s.isFrozen());
		// setMode clears both flags, and the next update sees stage 100 against goal 7.
		s.setMode(2, 40);
		assertFalse(s.isReady() || s.isFrozen());
		s.update();
		assertTrue(s.isReady());
	}

	@Test
	public void watchedAdsLengthenTheWaitInThreeStages() {
		Slot s = new Slot();
		s.setMode(7, 40);
		// One second in the past, so with no videos watched the slot is already expired and its
		// next time is the start itself.
		long start = System.currentTimeMillis() - 1000;
		s.waitStartTime.setValue(start);
		assertTrue(s.isExpired());
		assertEquals(start, s.getNextTime());
		// The wait grows with videos watched: the first wait, then the second, then the later wait
		// for every video after that.
		int[] stage = {App.firstWaitSeconds, App.secondWaitSeconds, App.laterWaitSeconds, App.laterWaitSeconds};
		for (int watched = 1; watched <= 4; watched++) {
			s.progress.increment();
			// Next time is start plus (stage wait + base) seconds, in milliseconds.
			assertEquals("watched " + watched, start + (stage[watched - 1] + App.waitBaseSeconds) * 1000L, s.getNextTime());
			assertFalse(s.isExpired());
		}
		// Moving the start back by the longest wait plus base puts the next time 1 s in the past
		// again.
		s.waitStartTime.setValue(start - (App.laterWaitSeconds + App.waitBaseSeconds) * 1000L);
		assertTrue(s.isExpired());
	}

	private static List<String> conversions(String s) {
		List<String> out = new ArrayList<>();
		// Matches printf-style conversions (flags, width, precision, then a type letter or %),
		// kept in order, so two strings compare equal only with the same conversions in the same
		// order.
		Matcher m = Pattern.compile("%[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]").matcher(s);
		while (m.find()) out.add(m.group());
		return out;
	}

	@Test
	public void bothRowsHoldEveryIdWithTheSameFormatArguments() {
		App.platform = 0;
		// Loaded for platform 0, whose English id 31 names Google Play.
		StringTable.loadStrings();
		List<String> english = new ArrayList<>();
		GameState.language = 0;
		// Ids 0 to 76 are read with language 0 first, then compared against language 1.
		for (int id = 0; id <= 76; id++) english.add(StringTable.getString(id));
		assertEquals("TAP TO START", english.get(1));
		assertTrue(english.get(31).contains("Google Play"));
		GameState.language = 1;
		assertEquals("НАЖМИ ДЛЯ НАЧАЛА ИГРЫ", StringTable.getString(1));
		for (int id = 0; id <= 76; id++) {
			assertNotNull("id " + id, english.get(id));
			assertNotNull("id " + id, StringTable.getString(id));
			assertEquals("id " + id, conversions(english.get(id)), conversions(StringTable.getString(id)));
		}
		// Both statics are set back for other tests.
		GameState.language = 0;
		App.platform = -1;
	}
}
