/*
 * Serves one small PNG from a local HTTP server that counts its requests, then checks the promo
 * flow. register must fill both textures and both local image files. Two failed rounds make a
 * break due, and with interstitial loads failing, the restart shows the new-game promo page. Its
 * tap logs a click, opens the store link with a referrer and unregisters the promo. A second
 * registration with the same URLs must leave the request count at two, so the cache served it.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.ads.MobileAds;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 14: AdManager2.register downloads the promo's two images (from a server on 127.0.0.1) and caches them; the
 * new-game promo page is shown and tracked, and its link unregisters it; a cross promo with the same images comes
 * from the cache; unregister removes it.
 */
public class PromoJobTest extends JobRun {
	private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.newgame";
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	@Override
	@Before
	public void startGame() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4x4 ARGB image is enough, since only its bytes are served, for every path under
		// /promo/.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		// Port 0 lets the system pick a free port, which is read back when the image URLs are
		// built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/promo/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				png.writeTo(out);
			}
		});
		server.start();
		MobileAds.failLoads = true; // no interstitial: the promo takes the break
		App.breakAfterStage.setValue(-1); // breaks from the first level on, due 1 s after the last one
		App.breakIntervalLow.setValue(1);
		super.startGame();
		// Breaks are timed on the wall clock, so frames run in real time for the one-second
		// interval to fall due.
		host.realTime = true;
	}

	@After
	public void stopServer() {
		// Stopped after each test with no delay, which frees the port.
		server.stop(0);
	}

	@Test
	public void newGamePromoIsDownloadedShownTrackedAndCached() {
		toGame();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/promo/12/";
		AdManager2.register(1, "New Game", STORE, base + "banner.png", base + "icon.png");
		AdManager2.PromoEntry promo = AdManager2.findByType(1);
		until(5, () -> promo.primaryImage.texture != null && promo.secondaryImage.texture != null);
		// Exactly two requests, one per image.
		assertEquals(2, requests.get());
		until(2, () -> Gdx.files.local("com.example/img/12-banner.png").length() > 0 && Gdx.files.local("com.example/img/12-icon.png").length() > 0);
		// The registered promo waits on the game screen as the content of the next break.
		assertSame(promo, gs("pendingPromo"));

		failRound(); // first day: a free revive, then game over (no video)
		until(1, () -> (int) gs("menuMode") == 5);
		host.tap(600, 960);
		failRound();
		until(1, () -> (int) gs("menuMode") == 7);
		host.tap(600, 960); // restart: the break is due: the new-game promo page
		until(1, () -> (int) gs("state") == 10);
		assertEquals(2, (int) gs("promoKind"));
		assertTrue(logged("event promo_impression promo=new_game"));
		host.tap(600, 960);
		assertTrue(logged("event promo_click promo=new_game"));
		// The referrer is URL-encoded, so its inner = and & appear as %3D and %26.
		assertEquals(STORE + "&referrer=utm_source%3Dgame11%26utm_medium%3Dcrosspromo-new",
				host.started.get(host.started.size() - 1).getDataString());
		assertNull(AdManager2.findByType(1));
		assertFalse(AdManager2.isPromoActive());

		AdManager2.register(2, "Cross", STORE, base + "banner.png", base + "icon.png"); // the same images: from the cache
		AdManager2.PromoEntry cross = AdManager2.findByType(2);
		until(2, () -> cross.primaryImage.texture != null && cross.secondaryImage.texture != null);
		// Still two requests, so the cache supplied both images.
		assertEquals(2, requests.get());
		AdManager2.unregister(2, STORE);
		assertNull(AdManager2.findByType(2));
	}
}
