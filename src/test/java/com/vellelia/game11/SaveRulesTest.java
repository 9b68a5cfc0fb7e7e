/*
 * Unit checks of GameState.save and load on the local save file and its .bak, with statics put
 * back by RuleRun. save must write only when dirty and after load, with a fixed header and an
 * enciphered payload. load must restore a file only when it is newer than memory by actionCount,
 * and must reject a changed CRC or header version. It must read the .bak when the file is too
 * short, and start the day counters on a first run.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import java.util.Arrays;
import org.junit.Test;

/** GameState.save and load (issue 3): round trip, the header and CRC checks, the .bak fallback, a first run. */
public class SaveRulesTest extends RuleRun {
	private static FileHandle main() { return Gdx.files.local("data/VelleLia-Game.properties"); }

	private static FileHandle bak() { return Gdx.files.local("data/VelleLia-Game.properties.bak"); }

	private void loaded() {
		// Tests begin only after the startup load has finished, since save writes nothing before
		// then.
		until(20, () -> GameState.loadState == 1);
	}

	private static void save(int stage, int coins, long actions) {
		GameState.stage.setValue(stage);
		GameState.coins.setValue(coins);
		GameState.actionCount = actions;
		GameState.dirty = true;
		GameState.save();
	}

	/** What a new run holds before load: nothing played. */
	private static void forget() {
		// Stage 1, skin bits 1 and zero actions differ from every value the tests save, so a
		// skipped restore stays visible.
		GameState.stage.setValue(1);
		GameState.coins.setValue(0);
		GameState.skinBits.setValue(1);
		GameState.actionCount = 0;
	}

	@Test
	public void saveRoundTripsThroughLoadOnlyWhenDirtyAfterLoadAndNewer() {
		loaded();
		GameState.skinBits.setValue(0b1000_0101);
		GameState.currentSkin.setValue(7);
		GameState.soundOn = false;
		save(9, 321, 40);
		assertFalse(GameState.dirty);
		byte[] written = main().readBytes();
		// The header bytes are fixed, and changing the first of them is what the version check
		// rejects below.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0}, Arrays.copyOf(written, 8));
		assertFalse(new String(written).contains("stage")); // the payload is enciphered

		forget();
		GameState.currentSkin.setValue(0);
		GameState.soundOn = true;
		GameState.load(null);
		assertEquals(9, GameState.stage.getValue());
		assertEquals(321, GameState.coins.getValue());
		assertEquals(0b1000_0101, GameState.skinBits.getValue());
		assertEquals(7, GameState.currentSkin.getValue());
		assertFalse(GameState.soundOn);
		// 0b1000_0101 has bit 7 set and bit 1 clear, so slot 7 is unlocked and slot 1 is not.
		assertTrue(GameState.skinSlots[7].isFrozen()); // owned skins unlocked
		assertFalse(GameState.skinSlots[1].isFrozen());

		GameState.dirty = false; // not dirty: nothing written
		GameState.stage.setValue(10);
		GameState.save();
		GameState.loadState = 0; // before load: nothing written
		GameState.dirty = true;
		GameState.save();
		// Neither save wrote anything, so the file still holds stage 9.
		assertArrayEquals(written, main().readBytes());
		GameState.loadState = 1;

		// 41 actions in memory against 40 in the file makes the file the older one.
		GameState.actionCount = 41; // the file is older than memory: nothing restored
		GameState.load(null);
		assertEquals(10, GameState.stage.getValue());
	}

	@Test
	public void damagedFileFallsBackToTheBakOrToDefaults() {
		loaded();
		save(5, 50, 10);
		save(6, 60, 11); // the first file becomes the .bak
		assertTrue(bak().exists());

		byte[] b = main().readBytes();
		// Flipping bits near the end changes the payload while the header stays valid.
		b[b.length - 3] ^= 0x55; // payload changed: the CRC no longer matches
		main().writeBytes(b, false);
		forget();
		GameState.load(null);
		// Still the forgotten stage 1, so a CRC mismatch restores nothing and does not fall back
		// to the .bak.
		assertEquals(1, GameState.stage.getValue());
		assertTrue(logged("event debug where=s.load.2"));

		b[0] = 2; // another header version
		main().writeBytes(b, false);
		GameState.load(null);
		assertEquals(1, GameState.stage.getValue());
		assertTrue(logged("event debug where=s.load.1"));

		// Ten bytes is too short for a save, so the .bak with stage 5 and 50 coins is loaded.
		main().writeBytes(new byte[10], false); // too short: the .bak is read
		GameState.load(null);
		assertEquals(5, GameState.stage.getValue());
		assertEquals(50, GameState.coins.getValue());
		assertTrue(logged("event load cloud.null=true file.null=false length=10 backup=true"));
	}

	@Test
	public void firstRunStartsTheDayCountersAndInstallDate() {
		loaded();
		main().delete();
		bak().delete();
		forget();
		// runCount, installDay and both day counters at zero make this load look like a first
		// install.
		GameState.runCount = 0;
		GameState.installDay = 0;
		GameState.daysCounter.reset();
		GameState.dayInRowCounter.reset();
		GameState.load(null);
		assertEquals(1, GameState.daysCounter.getValue());
		assertEquals(1, GameState.dayInRowCounter.getValue());
		assertEquals(GameState.todayDay, GameState.installDay);
		assertEquals(GameState.todayYear, GameState.lastLoadYear);
		assertEquals(1, GameState.stage.getValue());
		assertEquals(1, GameState.loadState);
		assertTrue(GameState.ready.get());
	}
}
