/*
 * Helpers for job tests that drive real play through the host; mode, state and ball are shorthands
 * for the named values. playRound keeps the finger down until the round leaves mode 2, and
 * playUntil chains rounds, level changes and waits until a wanted menuMode. Both nextLevel and
 * playRound pass through backToPlay, which taps away whatever screen a result opened, before the
 * finger goes down again. reloadSave resets the values the loader compares, so a saved file counts
 * as newer than memory.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.IntPredicate;

/** Job tests that play: the finger held at the centre of the screen shoots the ball until the round ends. */
public abstract class PlayRun extends JobRun {
	protected static int mode() {
		return gs("menuMode");
	}

	protected static int state() {
		return gs("state");
	}

	protected static BobbingActor ball() {
		return gs("player");
	}

	/** Like toGame, but the setting runs after the intro has loaded the save and before the first level is built. */
	protected void toGame(Runnable beforeFirstLevel) {
		until(20, () -> get(App.class, null, "nextScreen") instanceof GameScreen || screen() instanceof GameScreen);
		// The pending screen's state is read before that screen is shown, to confirm the level is
		// not built yet, so the setting applied next is what the first level sees.
		assertEquals("not built yet", 1, (int) get(GameScreen.class, get(App.class, null, "nextScreen"), "state"));
		beforeFirstLevel.run();
		until(20, () -> screen() instanceof GameScreen && state() == 5);
	}

	/** Plays until the first fail, which offers a free revive; a tap takes it with the given start event. */
	protected void failAndRevive(String revive) {
		playUntil(m -> m >= 5 && m <= 7);
		assertEquals("a free revive offered", 5, mode());
		host.tap(600, 960);
		assertEquals("revived", 2, mode());
		assertTrue(revive, logged("event start param=" + revive));
	}

	/** Reads the save file back with the game's own loader (it restores only a file newer than the memory). */
	protected static void reloadSave() {
		// Zero actions makes any saved file newer than memory, and with stage and score at -1 any
		// value load restores is visible.
		GameState.actionCount = 0;
		GameState.stage.setValue(-1);
		GameState.score.setValue(-1);
		GameState.load(null);
	}

	/** A tap (starts play, revives or restarts), then the finger held until the round leaves play (mode 2). */
	protected void playRound() {
		host.tap(600, 960);
		backToPlay();
		host.hold(600, 960);
		// At most 90*60 frames. Each pass steps one frame while a shot is queued, or presses again
		// so that a finished shot is followed by a new one.
		for (int i = 0; i < 90 * 60 && mode() == 2; i++) {
			if ((boolean) gs("actionQueued")) host.frame();
			else host.hold(600, 960); // the finger lifted and pressed again: a new shot
		}
		assertTrue("the round ended", mode() != 2);
		host.release();
	}

	/** From a completed level (mode 8 or 9) a tap to the next level, past the like dialog or a promo page on the way. */
	protected void nextLevel() {
		until(10, () -> mode() == 9);
		host.tap(600, 960);
		backToPlay();
	}

	/** Back to the game screen (state 5), past an ad break, the like dialog or a promo page a result may open. */
	protected void backToPlay() {
		// Up to four screens can be passed. Each pass waits for the game, the like dialog or a
		// promo page, then taps the dialog or page away.
		for (int i = 0; i < 4 && state() != 5; i++) {
			until(20, () -> state() == 5 || state() == 8 || state() == 10);
			if (state() == 8) host.tap(600, 775); // "Don't Like"
			if (state() == 10) host.tap(600, 960);
		}
		until(20, () -> state() == 5);
	}

	/** Plays rounds until menuMode is a wanted one; a completed level goes on to the next, a second chance runs out. */
	protected void playUntil(IntPredicate wanted) {
		// At most twelve rounds. Mode 6 is left to count down on its own, and a round is played
		// only if the level change did not already bring the wanted mode.
		for (int round = 0; round < 12 && !wanted.test(mode()); round++) {
			if (mode() == 6) until(10, () -> mode() != 6);
			else if (mode() == 8 || mode() == 9) nextLevel();
			if (!wanted.test(mode())) playRound();
		}
		if (!wanted.test(mode())) fail("menuMode not reached, now " + mode());
	}
}
