/*
 * Drives the premium page from a result reached in mode 7 or 9. The no-ads disc must open state 6
 * and BUY NOW must log a failed purchase while ads stay shown. A purchase completed through the
 * billing test hook must also fail and leave noAds false. Maybe later must return to the same
 * result mode.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import org.junit.Test;

/**
 * Job 9: the no-ads disc on the result panel opens PREMIUM; BUY NOW starts the purchase, which the store stand-in
 * answers unpaid, and ads stay; a purchase completed by the stand-in carries no valid signature, so the licence
 * check refuses it too (no purchase can pass it here); "Maybe later" returns to the result.
 */
public class PremiumJobTest extends ScreenRun {
	@Test
	public void buyNowFailsUnpaidAndMaybeLaterReturns() {
		toGame();
		playUntil(7, 9);
		// Kept so that the last check can show Maybe later returns to the very result it left.
		int result = gs("menuMode");
		tapButton("noAdsBounds");
		assertEquals(6, (int) gs("state"));
		assertTrue(logged("event no_ads"));
		assertEquals("0.99 USD", App.prices[0]); // the price the store stand-in gives, shown on BUY NOW

		tapButton("listRow1Bounds"); // BUY NOW
		until(2, () -> logged("event iap:failed"));
		assertTrue(events().toString(), logged("event iap:start what=no_ads id=0"));
		assertTrue(events().toString(), logged("event iap:failed sku_type_id=0"));
		assertFalse(App.purchaseInProgress);
		// 1920 is the purchase value RevivePremiumJobTest sets for a bought no-ads, so here it
		// must stay unset.
		assertNotEquals(1920, App.purchaseState.getValue());
		assertTrue("ads stay", App.bannerShown);
		assertEquals(6, (int) gs("state"));

		BillingClient.completePurchaseForTest("sku.game11.no_ads");
		until(2, () -> logged("event iap:failed sku_type_id=0 reason_id=6"));
		assertNotEquals(1920, App.purchaseState.getValue());
		assertFalse(GameState.noAds);
		assertEquals(6, (int) gs("state"));

		tapButton("listRow2Bounds"); // Maybe later
		assertEquals(5, (int) gs("state"));
		assertEquals(result, (int) gs("menuMode"));
	}
}
