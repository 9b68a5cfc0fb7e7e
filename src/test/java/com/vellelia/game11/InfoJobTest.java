/*
 * Opens the INFO page from the settings column and taps its three list rows and two icons. Each
 * tap must start one view intent with the expected address, in tap order, and log its event. A tap
 * elsewhere then returns to state 5 with the menu in mode 1 and opens no further page.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 8: the INFO page opens the site, privacy policy, more games, Facebook and Twitter; a tap elsewhere returns. */
public class InfoJobTest extends ScreenRun {
	@Test
	public void rowsAndIconsOpenTheirPagesAndATapElsewhereReturns() {
		toGame();
		tapButton("aboutBounds"); // INFO, from the open settings column
		assertEquals(7, (int) gs("state"));

		tapButton("listRow1Bounds");
		tapButton("listRow2Bounds");
		tapButton("listRow3Bounds");
		tapButton("facebookBounds");
		tapButton("twitterBounds");
		List<String> opened = new ArrayList<>();
		// The intents are compared in the order they were started, so a row that opened the wrong
		// page or opened in the wrong order fails the list compare below.
		for (Intent intent : host.started) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			opened.add(intent.getDataString());
		}
		assertEquals(List.of(App.websiteUrls[0], App.privacyUrls[0], App.storeSearchUrls[0],
				"fb://page/100000000001/", "https://twitter.com/acmegames"), opened);
		assertTrue(logged("event visit_site place_id=1"));
		assertTrue(logged("event visit_privacy"));
		assertTrue(logged("event more_games place=1"));
		assertTrue(logged("event facebook"));
		assertTrue(logged("event twitter"));
		assertEquals(7, (int) gs("state"));

		host.tap(600, 1400);
		assertEquals(5, (int) gs("state"));
		assertEquals(1, (int) gs("menuMode")); // ready, not playing
		assertEquals(5, host.started.size());
	}
}
