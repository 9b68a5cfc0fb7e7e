/*
 * Reaches a completed level and taps share, then unpacks the started chooser intent. The inner
 * intent must be a plain-text send whose message holds the level, the score and the first share
 * URL. The panel must stay on mode 9.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;

/** Job 11: the share button on the result panel opens the share chooser with the level, the score and the store link. */
public class ShareJobTest extends ScreenRun {
	@Test
	public void shareOpensTheChooserWithLevelScoreAndStoreLink() {
		toGame();
		playUntil(9);
		long level = GameState.stage.getValue();
		// The message carries the higher of the round score and the best score.
		long score = Math.max(GameState.score.getValue(), GameState.bestScore.getValue());
		assertTrue(level > 0 && score > 0);

		tapButton("shareBounds");
		assertTrue(GameState.sharePressed);
		assertTrue(logged("event share"));
		assertEquals(1, host.started.size());
		Intent chooser = host.started.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Hey look! I passed lvl " + level + " and got " + score
				+ " scores in Hit Ball. Try to beat me. ;) " + App.shareUrls[0]));
		assertEquals(9, (int) gs("menuMode"));
	}
}
