/*
 * Walks one session through the skins shop by tapping bounds the GameScreen exposes and reading
 * its state through gs, GameState's statics and the logged events. The helpers turn a cell index
 * into a tap at its centre, count events by prefix and test a skin's bit in skinBits. The single
 * test runs in a fixed order: each step depends on the coins, ownership and ad cooldowns the
 * earlier ones left.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Rectangle;
import org.junit.Test;

/**
 * Job 12: the skins shop: the grid with its previews; a locked coin skin shakes the coin box; "+500 coins" for a
 * video unlocks the 500-coin skin, then cools down; an owned skin is selected; a video skin unlocks after its videos
 * and is equipped; the back icon returns and the ball reloads; the back key returns too.
 */
public class ShopJobTest extends ScreenRun {
	private void tapCell(int i) {
		// Taps the centre of cell i, so the tap lands inside it whatever the cell's size.
		Rectangle r = ((Rectangle[]) gs("shopCellBounds"))[i];
		host.tap(r.x + r.width / 2, r.y + r.height / 2);
	}

	private static long count(String prefix) {
		// Counts over every event logged so far, so the test compares counts taken before and
		// after a step.
		return events().stream().filter(e -> e.startsWith(prefix)).count();
	}

	private static boolean owned(int skin) {
		// Skin i is owned when bit i of skinBits is set.
		return GameState.skinBits.bitAnd(1 << skin) != 0;
	}

	@Test
	public void gridUnlocksSelectsAndReturns() {
		toGame();
		tapButton("shopBounds");
		assertEquals(11, (int) gs("state"));
		assertTrue(logged("event skins"));
		assertEquals(12, ((Rectangle[]) gs("shopCellBounds")).length);
		for (StencilSceneView preview : (StencilSceneView[]) get(GameScreen.class, null, "skinPreviews")) assertNotNull(preview);
		assertEquals(0, GameState.currentSkin.getValue());
		for (int i = 1; i < 12; i++) assertTrue(!owned(i)); // the first skin is the one in use, no other is owned
		assertEquals(6, GameState.skinSlots[1].mode); // coins
		assertEquals(7, GameState.skinSlots[8].mode); // videos

		tapCell(1); // locked: preview only
		assertEquals(1, (int) gs("activeSlot"));
		assertEquals(0, GameState.currentSkin.getValue());
		tapButton("listRow3Bounds"); // not enough coins: the coin box shakes
		assertTrue((float) gs("shakeTimer") > 2);

		long coins = GameState.coins.getValue();
		// Waits for a rewarded ad to be ready before tapping a video button.
		until(5, () -> App.rewardedReady);
		tapButton("listRow4Bounds"); // +500 coins for a video
		until(3, () -> GameState.coins.getValue() == coins + 500);
		assertTrue(owned(1));
		assertTrue(logged("event skin_ready id=1"));
		until(5, () -> App.rewardedReady);
		// Shows are counted before the tap; 30 frames later the count and the coins must be
		// unchanged.
		long shows = count("event ads_rewarded_show");
		tapButton("listRow4Bounds"); // cooling down
		host.frames(30);
		assertEquals(shows, count("event ads_rewarded_show"));
		assertEquals(coins + 500, GameState.coins.getValue());

		tapCell(1); // owned: selected
		assertEquals(1, GameState.currentSkin.getValue());

		tapCell(8);
		tapButton("listRow3Bounds"); // first of two videos
		// progress counts the videos watched; one of two leaves skin 8 locked.
		until(3, () -> GameState.skinSlots[8].progress.getValue() == 1);
		assertTrue(!owned(8));
		until(5, () -> App.rewardedReady);
		shows = count("event ads_rewarded_show");
		tapButton("listRow3Bounds"); // the next video only after a wait
		host.frames(30);
		assertEquals(shows, count("event ads_rewarded_show"));
		GameState.skinSlots[8].waitStartTime.setValue(0L); // the wait (wall clock) is over
		tapButton("listRow3Bounds");
		until(3, () -> owned(8));
		// The video skin is equipped as soon as it unlocks, and the save is marked dirty.
		assertEquals(8, GameState.currentSkin.getValue());
		assertTrue(GameState.dirty);

		tapButton("backButtonBounds");
		assertEquals(5, (int) gs("state"));
		assertTrue(logged("event skin_select"));
		assertEquals(8, ((BobbingActor) gs("player")).skinIndex);

		tapButton("shopBounds");
		assertEquals(11, (int) gs("state"));
		host.back();
		assertEquals(5, (int) gs("state"));
		assertEquals(1, count("event skin_select")); // unchanged: no reload
	}
}
