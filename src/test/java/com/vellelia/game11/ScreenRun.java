/*
 * Helpers for job tests that play through the game screen's buttons. tapButton taps the centre of
 * a named button rectangle. playUntil holds the finger and reacts frame by frame until a target
 * menuMode shows in state 5. untilPlaying steps through ad breaks and the promo page, and
 * toLikeQuestion combines these to reach the like dialog.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.math.Rectangle;

/** Job tests that play: taps on the game screen's buttons and a level played until a result. */
public abstract class ScreenRun extends JobRun {
	/** Taps the centre of one of the game screen's button rectangles (design space). */
	protected void tapButton(String field) {
		Rectangle r = gs(field);
		host.tap(r.x + r.width / 2, r.y + r.height / 2);
	}

	/**
	 * From the ready game screen: holds at the centre (smashing down) until menuMode is one of the targets. A fail
	 * is revived (free revive tapped, second chance watched, game over restarted) and a completed level not wanted
	 * is left for the next one, so play goes on until a target shows; the finger is then lifted.
	 */
	protected void playUntil(int... targets) {
		host.tap(600, 960); // the first tap only closes the settings column and starts play
		for (int i = 0; i < 90 * 60; i++) {
			host.frame();
			int mode = gs("menuMode"), state = gs("state");
			// A target counts only while the game screen itself is in state 5, not while another
			// screen covers it.
			if (state == 5) for (int t : targets) if (mode == t) { host.release(); return; }
			// Any other screen, or menuMode 0 or 1, is stepped back to play, and the tap starts
			// the next round.
			if (state != 5 || mode == 0 || mode == 1) {
				host.release();
				untilPlaying();
				host.tap(600, 960);
			} else if (mode == 2 && !(boolean) gs("actionQueued")) {
				host.release();
				host.hold(600, 960);
			} else if (mode == 5 || mode == 6 || mode == 7 || mode == 9) {
				host.release();
				// A short pause before the tap that revives, restarts or moves on.
				host.frames(10);
				host.tap(600, 960);
			}
		}
		throw new AssertionError("no result in 90 s, menuMode " + (int) gs("menuMode"));
	}

	/**
	 * Frames until the game screen is back in state 5. An ad break (states 3-4, timed on the wall clock) runs in real
	 * time; the own promo page (state 10) is closed with its close icon once that shows.
	 */
	protected void untilPlaying() {
		// A wall-clock limit of 15 s, since real-time breaks make frame counts useless as a bound.
		long end = System.nanoTime() + 15_000_000_000L;
		for (int s; (s = gs("state")) != 5; ) {
			if (System.nanoTime() > end) throw new AssertionError("still in state " + s);
			host.realTime = s == 3 || s == 4;
			if (s == 10 && (float) gs("promoCloseDelay") < 0) tapButton("backButtonBounds");
			else host.frame();
		}
		host.realTime = false;
	}

	/** From the start to "Do you like this game?" (state 8): the first level's result is the one due for the question. */
	protected void toLikeQuestion() {
		toGame();
		// Zero makes the first result due for the question.
		GameState.likeInterval = 0;
		playUntil(9);
		host.tap(600, 960);
		assertEquals(8, (int) gs("state"));
	}
}
