/*
 * Restarts the game as a new process over the same local files to check what the save keeps. One
 * test writes progress, settings and day counters, restarts and reads them back. The other saves
 * twice to create a .bak and deletes the main file to see the backup used. It then overwrites the
 * file with zeros to see a fresh start logged as day 1.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.vellelia.game11.host.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 15: stage, scores, coins, skins, settings and day counters survive a restart; a missing save falls back to the
 * .bak copy, a corrupt one to a fresh start.
 */
public class SaveLoadJobTest extends JobRun {
	@Override
	@Before
	public void startGame() throws Exception {
		super.startGame();
		host.realTime = true;
	}

	/** Quits, then starts the game again as a new process would (the files stay). */
	private void restart() throws Exception {
		host.quit();
		newProcess();
		// Set before the new host starts, so a false sound setting after the restart can only come
		// from the file.
		GameState.soundOn = true;
		// Cleared so that logged checks see only this run's events.
		ShadowLog.clear();
		host = GameHost.start(AndroidLauncher.class, 1080, 1920);
		host.realTime = true;
		toGame();
	}

	private static void save(int stage) {
		GameState.stage.setValue(stage);
		// Marked dirty, since save writes nothing otherwise.
		GameState.dirty = true;
		GameState.save();
	}

	@Test
	public void progressAndSettingsSurviveARestart() throws Exception {
		toGame();
		GameState.bestScore.setValue(4321L);
		GameState.coins.setValue(250);
		GameState.skinBits.setValue(0b101);
		GameState.currentSkin.setValue(2);
		GameState.soundOn = false;
		GameState.daysCounter.setValue(3);
		GameState.dayInRowCounter.setValue(2);
		save(7);

		restart();
		assertEquals(7, GameState.stage.getValue());
		assertEquals(4321L, GameState.bestScore.getValue());
		assertEquals(250, GameState.coins.getValue());
		assertEquals(0b101, GameState.skinBits.getValue());
		assertEquals(2, GameState.currentSkin.getValue());
		assertFalse(GameState.soundOn);
		assertEquals(3, GameState.daysCounter.getValue());
		assertEquals(2, GameState.dayInRowCounter.getValue());
	}

	@Test
	public void missingSaveFallsBackToTheBackupAndACorruptOneToAFreshStart() throws Exception {
		toGame();
		save(3);
		save(4); // the stage-3 file becomes the .bak
		FileHandle file = Gdx.files.local("data/VelleLia-Game.properties");

		file.delete();
		restart();
		assertTrue(events().toString(), logged("event load cloud.null=true file.null=false length=-1 backup=true"));
		assertEquals(3, GameState.stage.getValue());

		file = Gdx.files.local("data/VelleLia-Game.properties");
		// 64 zero bytes are long enough that the backup is not tried (backup=false), so load falls
		// to a fresh start.
		file.writeBytes(new byte[64], false);
		restart();
		assertTrue(events().toString(), logged("event load cloud.null=true file.null=false length=64 backup=false"));
		assertEquals(0, GameState.stage.getValue());
		assertTrue(logged("event day_1"));
	}
}
