/*
 * Toggles each control in the gear column and checks its effect: the column itself, sound, and
 * vibration through its mode and the Robolectric vibrator's recorded duration. Restore must log a
 * failed purchase, and INFO must open state 7. With the vibrator removed, the same tap closes the
 * column instead, which shows the vibration row is gone.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

/** Job 7: the settings column under the gear: sound, vibration (hidden without a vibrator), restore, INFO. */
public class SettingsJobTest extends ScreenRun {
	@Test
	public void gearColumnTogglesSoundAndVibrationRestoresAndOpensInfo() {
		toGame();
		assertTrue("the column starts open", gs("settingsOpen"));
		tapButton("backButtonBounds");
		assertFalse(gs("settingsOpen"));
		tapButton("backButtonBounds");
		assertTrue(gs("settingsOpen"));

		tapButton("soundBounds");
		assertFalse(GameState.soundOn);
		tapButton("soundBounds");
		assertTrue(GameState.soundOn);

		ShadowVibrator vibrator = shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(1, GameState.vibroMode);
		tapButton("vibrationBounds"); // off: silent
		assertEquals(0, GameState.vibroMode);
		// Turning vibration off must not buzz, so the recorded duration stays 0.
		assertEquals(0, vibrator.getMilliseconds());
		tapButton("vibrationBounds"); // on: one short vibration
		assertEquals(1, GameState.vibroMode);
		assertTrue(vibrator.getMilliseconds() > 0);

		tapButton("restoreBounds"); // restore purchases: the store has none to give back
		until(2, () -> logged("event iap:failed"));
		assertFalse(App.purchaseInProgress);
		assertTrue(App.purchaseState.getValue() != 1920);

		vibrator.setHasVibrator(false); // no vibrator: no row there, the tap goes to the game and closes the column
		tapButton("vibrationBounds");
		assertEquals(1, GameState.vibroMode);
		assertFalse(gs("settingsOpen"));
		// Reopens the column so that the INFO button can be tapped.
		tapButton("backButtonBounds");

		tapButton("aboutBounds");
		assertEquals(7, (int) gs("state"));
		assertTrue(logged("event about"));
	}
}
