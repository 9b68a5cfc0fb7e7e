/*
 * Drives App's ad-break, URL, share and purchase rules through a running AndroidLauncher, checking
 * what reaches AndroidBridge's handler and which intents the host starts. startGame installs a
 * recording handler before each test, so every bridge message lands in sent as [what, obj]. The
 * helpers sent(what) and lastStarted() run one host frame first, so posted messages and started
 * activities are there to inspect. App and GameState fields are statics shared between tests, so
 * tests that change the platform or the store price put them back.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** App's break timing, URL and share rules, and the purchase flow's flags and prices. */
public class ShellRulesTest extends RuleRun {
	private final List<Object[]> sent = new ArrayList<>();

	@Before
	@Override
	public void startGame() throws Exception {
		// Set before super.startGame, because the game it starts reads the store price; 1,050,000
		// micros is 1.05 USD, the case pricesKeepTwoDecimals checks.
		BillingClient.setPriceForTest("sku.game11.skin.01", 1_050_000L, "USD");
		super.startGame();
		AndroidLauncher launcher = (AndroidLauncher) host.activity;
		// Each message is recorded before it is passed on, so a test also sees the message the
		// launcher skips.
		AndroidBridge.handler = new Handler(Looper.getMainLooper(), m -> {
			sent.add(new Object[] {m.what, m.obj});
			if (m.what != 4) launcher.dispatchMessage(m); // the break's interstitial is not shown here
			return true;
		});
	}

	@After
	public void defaultPrice() {
		// The stub's price map is static, so the 0.99 USD default is put back for the next test.
		BillingClient.setPriceForTest("sku.game11.skin.01", 990_000L, "USD");
	}

	/**
	 * Searches everything recorded since the last sent.clear(), not just this frame's messages, so
	 * a test clears sent before checking that something was not sent.
	 */
	private boolean sent(int what) {
		host.frame();
		for (Object[] m : sent) if ((int) m[0] == what) return true;
		return false;
	}

	private Intent lastStarted() {
		host.frame();
		// With nothing started yet, get(-1) throws.
		return host.started.get(host.started.size() - 1);
	}

	@Test
	public void breakFollowsTheDaysIntervalAndSkipsNoAds() {
		App.breakIntervalLow.setValue(2);
		App.breakIntervalMid.setValue(100);
		App.breakIntervalHigh.setValue(1000);
		App.purchaseState.setValue(0);
		GameState.daysCounter.setValue(1);
		// Day 1 uses the low interval of 2 s: just after scheduling the break is not due, and
		// moving the timer 3 s back makes it due; day 2 needs the mid 100 s, met once the timer is
		// 203 s back; day 3's 1000 s is not met.
		App.scheduleBreak(0f);
		assertFalse(App.isBreakDue());
		App.showBreakIfDue();
		assertFalse(sent(4));
		App.breakTimerNanos -= 3_000_000_000L; // 3 s ago
		assertTrue(App.isBreakDue());
		App.showBreakIfDue();
		assertTrue(sent(4));
		GameState.daysCounter.setValue(2);
		assertFalse(App.isBreakDue());
		App.breakTimerNanos -= 200_000_000_000L;
		assertTrue(App.isBreakDue());
		GameState.daysCounter.setValue(3);
		assertFalse(App.isBreakDue());
		GameState.daysCounter.setValue(1);
		sent.clear();
		App.purchaseState.setValue(1920); // no-ads bought: due, but no break
		assertTrue(App.isBreakDue());
		App.showBreakIfDue();
		assertFalse(sent(4));
		GameState.daysCounter.setValue(2);
		App.scheduleBreak(0.5f); // half the interval of grace
		// Grace 0.5 of day 2's 100 s interval puts breakTimerNanos 50 s ahead of now.
		assertEquals(50, Math.round((App.breakTimerNanos - System.nanoTime()) / 1e9));
	}

	@Test
	public void leadingDigitsAreAStoreIdOffAndroidOnly() {
		App.openUrl("12345abc");
		assertEquals("12345abc", lastStarted().getDataString()); // platform 0: every URL is opened
		// On platform 1 a URL starting with digits is not opened: its leading digits go to the
		// bridge as message 113 with 12345 as a long, while a URL without digits is still opened.
		App.platform = 1;
		App.openUrl("12345abc");
		App.openUrl("https://www.acmegames.example/x");
		// Reset before the asserts, so a failing assert cannot leave platform 1 for later tests.
		App.platform = 0;
		assertTrue(sent(113));
		// The last message comes from the "12345abc" call, since the https URL sends none.
		assertEquals(12345L, sent.get(sent.size() - 1)[1]);
		assertEquals("https://www.acmegames.example/x", lastStarted().getDataString());
	}

	private String shared(String message) {
		App.shareGame(message);
		// Reset before reading, for the same reason; the started intent is a chooser whose
		// EXTRA_INTENT holds the share intent with the text.
		App.platform = 0;
		return ((Intent) lastStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareAddsTheHashtagsThatFitIn140() {
		assertEquals("Hi " + App.shareUrls[0] + " ", shared("Hi")); // the Play URL leaves no room
		App.platform = 1;
		String message = "x".repeat(125 - App.shareUrls[1].length()); // room 10: "#iosgames " no, "#games " yes, then none
		assertEquals(message + " " + App.shareUrls[1] + " #games ", shared(message));
	}

	@Test
	public void onePurchaseAtATimeAndItsOutcomeSetTheFlags() {
		// Waits until GameState.loadState reaches 1 before buying.
		until(20, () -> GameState.loadState == 1);
		App.noAdsState.setValue(0);
		int starts = App.startPurchaseCount;
		App.startPurchase();
		App.startPurchase();
		// The second call is ignored while the first purchase is in progress.
		assertEquals(starts + 1, App.startPurchaseCount);
		until(2, () -> !App.purchaseInProgress); // the store stand-in cancels
		// reason_id=1 is the stub's USER_CANCELED code.
		assertTrue(logged("event iap:failed sku_type_id=0 reason_id=1"));
		assertTrue(sent(0)); // ads back

		// This call sets bit 3 of skinBits.
		App.onPurchaseComplete(2, 3);
		assertEquals(1 << 3, GameState.skinBits.bitAnd(1 << 3));
		// Cleared first, so the next assert shows onPurchaseComplete(1, 0) itself marks the state
		// dirty.
		GameState.dirty = false;
		App.onPurchaseComplete(1, 0);
		assertEquals(1920, App.purchaseState.getValue());
		assertTrue(GameState.noAds && GameState.dirty);
		sent.clear();
		App.startPurchase();
		until(2, () -> !App.purchaseInProgress);
		assertFalse(sent(0)); // no-ads bought: ads stay off
	}

	/** Issue 9 item 1: 1.05 showed as "1.5". */
	@Test
	public void pricesKeepTwoDecimals() {
		// 1,050,000 micros gives whole 1 and cents 5, printed with two decimals.
		assertEquals("1.05 USD", App.prices[2]);
		assertEquals(1, App.priceWhole[2]);
		assertEquals(5, App.priceCents[2]);
	}

	/** Issue 9 item 2: the failure reported the sku index (0) for the discount product's type (1). */
	@Test
	public void failedDiscountPurchaseReportsItsType() {
		until(20, () -> GameState.loadState == 1);
		// With noAdsState 1920 the purchase takes product type 1, as the two logged lines show.
		App.noAdsState.setValue(1920);
		App.startPurchase();
		until(2, () -> !App.purchaseInProgress);
		assertTrue(logged("event iap:start what=no_ads id=1"));
		assertTrue(logged("event iap:failed sku_type_id=1"));
	}
}
