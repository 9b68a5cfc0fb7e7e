/*
 * Marks no ads as bought before the first level and expects the first revive to be the premium
 * one.
 */
package com.vellelia.game11;

import org.junit.Test;

/** Job 4: a premium (no-ads) player's first revive is the premium one. */
public class RevivePremiumJobTest extends PlayRun {
	@Test
	public void freeRevive() {
		toGame(() -> {
			App.purchaseState.setValue(1920); // no ads bought
		});
		failAndRevive("revive_premium"); // "TAP TO REVIVE (Premium User)"
	}
}
