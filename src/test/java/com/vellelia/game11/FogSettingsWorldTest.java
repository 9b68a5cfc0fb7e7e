/*
 * Builds levels at chosen stages through the game screen's rebuild and checks the object list
 * FogSettings keeps: four fixed objects at indices 0 to 3, then one TubeSegment per plate. The
 * same list then drives a lost ball, first with a spare and then without one. It also walks the
 * current plate past the last one by emptying each plate's hits. Last, it checks that quitting
 * empties the list and that no update thread is left alive.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** FogSettings on the real assets in the running game: the level build per stage, the win and fail checks, clearWorld. */
public class FogSettingsWorldTest extends RuleRun {
	/** The game screen's rebuild for the next level ("next"), at the given stage. */
	private void rebuild(int stage) {
		GameState.stage.setValue(stage);
		// Setting state 1 and running one frame starts the rebuild, and the helper waits for state
		// 5, when the new level is ready.
		setGs("state", 1);
		host.frame();
		until(20, () -> (int) gs("state") == 5);
	}

	/** Ball, trail, tube and coin first, then the plates: each with its slots, forbidden slots and breakable count. */
	private static void assertLevel(int plates, int slots, int forbidden) {
		List<SceneModelBase> objects = FogSettings.m3DObjects;
		assertEquals(4, FogSettings.m_firstSegmentIdx);
		assertEquals(4, FogSettings.playerSegmentBase);
		assertEquals(4 + plates, objects.size());
		int breakable = 0;
		// The plates start at index 4, right after the fixed objects, so the sublist holds plates
		// only and each cast succeeds.
		for (SceneModelBase o : objects.subList(4, objects.size())) {
			TubeSegment plate = (TubeSegment) o;
			assertEquals(slots, plate.slotCount);
			assertEquals(forbidden, plate.solidSlots.length);
			breakable += plate.remainingHits;
		}
		// The level's breakable count must equal the sum of remainingHits over all its plates.
		assertEquals(breakable, FogSettings.m_breakableCount);
	}

	@Test
	public void levelBuildWinFailAndClear() {
		toGame(); // a fresh save: stage 0, a new session
		List<SceneModelBase> objects = FogSettings.m3DObjects;
		assertTrue(objects.get(0) instanceof BobbingActor);
		assertTrue(objects.get(1) instanceof AfterburnerObject);
		assertTrue(objects.get(2) instanceof TubeObject);
		assertTrue(objects.get(3) instanceof Coin);
		assertLevel(2, 8, 5);
		// The list is copied because the rebuild changes the list in place; comparing with the
		// copy shows the same fixed objects stay at the front.
		List<SceneModelBase> kept = new ArrayList<>(objects.subList(0, 4));

		rebuild(4); // the fixed objects stay; stage 4 has 3 plates of tube 0
		assertEquals(kept, objects.subList(0, 4));
		assertLevel(3, 8, 5);

		GameState.diskDifficulty.setValue(0f); // level 2: stage 5 draws 6 plates, stage 12 draws 5
		rebuild(5);
		assertEquals(8, objects.size()); // stages 5 to 9 keep at most 4
		rebuild(12);
		assertEquals(9, objects.size());
		rebuild(8);
		assertEquals(1, FogSettings.m_tubeVariant);
		BobbingActor ball = (BobbingActor) objects.get(0);

		// a lost ball with a spare left takes the spare and comes back
		GameState.spareCounter.setValue(1);
		ball.state = 6;
		host.seconds(1.5);
		assertTrue(ball.state <= 3);
		assertEquals(0, GameState.spareCounter.getValue());
		// without one it ends the run: the game screen's fail check is state > 7
		ball.state = 6;
		until(3, () -> ball.state > 7);

		// each plate whose last breakable slot goes makes the next one current; past the last is the win check
		for (int i = 4; i < objects.size(); i++) {
			TubeSegment plate = (TubeSegment) objects.get(i);
			assertSame(plate, objects.get(FogSettings.playerSegmentBase));
			// Setting the current plate's hits to 0 and running one frame moves playerSegmentBase
			// to the next index, so after the loop it equals the list size.
			plate.remainingHits = 0;
			host.frame();
		}
		assertEquals(objects.size(), FogSettings.playerSegmentBase);

		// leaving the game clears the world and stops its worker threads
		host.quit();
		host = null;
		// objects is still the reference read before the quit, so finding it empty shows the list
		// itself was cleared, not replaced.
		assertTrue(objects.isEmpty());
		for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getName(), t.getName().startsWith("UpdateThread") && t.isAlive());
	}
}
