/*
 * Starts the game on Android. onCreate wires AndroidBridge (this activity as the context, and a
 * main-looper handler that forwards every message to dispatchMessage), builds AdManager and App,
 * lays the libGDX view under a centred spinner, starts the ad SDK with a one-second retry, and
 * connects billing. After that, the game and ad code drive the activity only through message
 * codes: dispatchMessage maps each code to an AdManager call, a banner toggle, a
 * StoreBillingHelper purchase or restore, or an analytics line written to the log. Lifecycle hooks
 * pause and resume the ads and disconnect billing, and the back key goes through the render thread
 * first.
 */
package com.vellelia.game11;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import analytics.RevenueEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

/**
 * The program's start: the Android activity that runs the game, the ads and the store, and handles the
 * messages the game and AdManager send through AndroidBridge.handler.
 */
public class AndroidLauncher extends AndroidApplication {
	/**
	 * Tag for every analytics line that the log* methods write to logcat.
	 */
	private static final String ANALYTICS_TAG = "Analytics";

	/** Holds the game view, the two banners and the progress spinner. */
	static RelativeLayout rootLayout;
	/** Seconds before the next interstitial loads after one closes; -1 = half the day's break interval, below -1 = the interval plus this. */
	static int interstitialLoadDelay = -1;
	/** Seconds before the next rewarded ad loads after one closes. */
	static int rewardedLoadDelay = 0;
	/**
	 * Set in onCreate; getAppContext returns null before that.
	 */
	private static Context appContext;

	/** 1 asks for personalised ads; no consent is collected, so ads are non-personalised. */
	int consentStatus = 0;

	private App app;
	private AdManager adManager;
	private StoreBillingHelper storeBillingHelper;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidBridge.context = this;
		appContext = getApplicationContext();
		// Every message posted to the bridge handler runs dispatchMessage on the main thread;
		// returning true marks it as handled, so Handler.handleMessage is not called as well.
		AndroidBridge.handler = new Handler(Looper.getMainLooper(), msg -> {
			dispatchMessage(msg);
			return true;
		});

		// AdManager has to exist before App, because App takes it in its constructor.
		adManager = new AdManager(this);
		// Read before App starts: its constructor sets the default locale to en-US.
		boolean russian = "ru".equals(Locale.getDefault().getLanguage());
		app = new App(adManager, 0, russian);
		App.cpuCores = Runtime.getRuntime().availableProcessors();
		// the game's switches for the promo bar and the ad break between levels
		App.shouldShowAds = true;
		App.restartPending = true;

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useGL30 = true;
		rootLayout = new RelativeLayout(this);
		// initializeForView builds the GL surface for App; it is added first, so the spinner added
		// next draws above it.
		rootLayout.addView(initializeForView(app, config));
		progress = new ProgressBar(this);
		// Hidden until showLoading(true) is called.
		progress.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(progress, params);
		setContentView(rootLayout);

		// Banner, interstitial and rewarded ads all load at once; InitRetryTask starts them if the SDK never answers.
		MobileAds.initialize(this, new InitCallback(adManager, 0, 0, 0));
		AndroidBridge.handler.postDelayed(new InitRetryTask(adManager, AndroidBridge.handler, 0, 0, 0), 1000);

		storeBillingHelper = new StoreBillingHelper();
		// Billing connects here and is closed in onDestroy, so it spans the activity's whole life.
		storeBillingHelper.initBilling(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with resumeAds in onResume.
		adManager.pauseAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adManager.resumeAds();
	}

	@Override
	protected void onDestroy() {
		// Billing is closed before super.onDestroy tears the activity down.
		storeBillingHelper.disconnect();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The screen answers on the render thread (closing the shop reloads the ball); a screen that
		// does not take the key (the intro) leaves it to the activity.
		postRunnable(() -> {
			if (!app.handleBackPressed()) {
				// Posted back to the UI thread, where the activity's default back handling
				// belongs; the super:: reference skips this override, so the call cannot loop back
				// into it.
				runOnUiThread(AndroidLauncher.super::onBackPressed);
			}
		});
	}

	static Context getAppContext() {
		return appContext;
	}

	AdSize getBannerAdSize() {
		// AdSize.BANNER is the fixed 320 by 50 dp size, whatever the screen width.
		return AdSize.BANNER;
	}

	/** The bridge's messages (AndroidBridge.handler), on the main thread. */
	void dispatchMessage(Message msg) {
		// msg.what picks the action; arg1 carries seconds or a reward id, and obj carries a
		// DeviceInfo or a URL. Codes that are not listed fall to default and are ignored.
		switch (msg.what) {
			case -1: // an ad was not ready: reload the rewarded ad if none is held
				adManager.reloadRewardedIfNone();
				break;
			case 0: // show a banner (rewritten to 2 when none has loaded)
				adManager.showBanner(msg);
				break;
			case 1: // hide the banners
				// Either banner may still be null before its first load; each one is paused as
				// well as hidden.
				if (adManager.banner0 != null) {
					adManager.banner0.setVisibility(View.GONE);
					adManager.banner0.pause();
				}
				if (adManager.banner1 != null) {
					adManager.banner1.setVisibility(View.GONE);
					adManager.banner1.pause();
				}
				// Cleared so that the game knows no banner is on screen.
				App.bannerShown = false;
				break;
			case 2: // no banner loaded: load one after arg1 seconds
				adManager.loadBannerAfter(msg.arg1);
				break;
			case 3: // measure the shown banner
				// A new poller is started for each request, on the main thread.
				new BannerHeightPoller(adManager).start();
				break;
			case 4: // the interstitial break
				// When no interstitial has loaded, nothing is shown and nothing is reported from
				// here.
				if (adManager.interstitialAd != null) {
					adManager.interstitialAd.show(this);
				}
				break;
			case 5: // load the interstitial after arg1 seconds
				adManager.loadInterstitialAfter(msg.arg1);
				break;
			case 6: // show the rewarded ad for reward id arg1
				adManager.showRewarded(msg.arg1);
				break;
			case 7: // load the rewarded ad after arg1 seconds
				adManager.loadRewardedAfter(msg.arg1);
				break;
			case 100: // buy no-ads (the discount product while the discount is on)
				// Only the exact value 1920 chooses the discount product; any other value buys the
				// full-price one.
				storeBillingHelper.beginPurchase(App.noAdsState.getValue() == 1920 ? "sku.game11.no_ads_discount" : "sku.game11.no_ads");
				break;
			case 101: // restore purchases
				storeBillingHelper.restorePurchases();
				break;
			case 102: {
				// obj must be an App.DeviceInfo, or the cast throws on the main thread.
				App.DeviceInfo info = (App.DeviceInfo) msg.obj;
				logEventWithParams("device", new String[]{"memory_mb", "gl_version", "gl_vendor", "gl_renderer"},
						new Object[]{info.memoryMb, info.glVersion, info.glVendor, info.glRenderer});
				break;
			}
			case 104:
				logEventWithParam("promo_impression", "promo", "new_game");
				break;
			case 105:
				logEventWithParam("promo_click", "promo", "new_game");
				break;
			case 106:
				logEventWithParam("promo_impression", "promo", "cross_promo");
				break;
			case 107:
				// obj is appended as it is, so a null URL is logged as url=null.
				logEventWithParams("promo_click", new String[]{"promo", "url"}, new Object[]{"cross_promo", msg.obj});
				break;
			case 109:
				logEventWithParam("milestone_day", "day", msg.arg1);
				break;
			case 110:
				logEventWithParam("milestone_days_row", "row", msg.arg1);
				break;
			case 111:
				logEventWithParam("milestone_stage", "stage", msg.arg1);
				break;
			case 150:
				logEvent("round_complete");
				break;
			case 151:
				logEvent("round_start");
				break;
			case 152:
				logEvent("round_fail");
				break;
			default: // 112-116 are iOS only (review, store page by id, haptics)
				break;
		}
	}

	void logEvent(String name) {
		Log.i(ANALYTICS_TAG, "event " + name);
	}

	void logEventWithParam(String name, String key, Object value) {
		Log.i(ANALYTICS_TAG, "event " + name + " " + key + "=" + value);
	}

	void logEventWithParams(String name, String[] keys, Object[] values) {
		// Keys and values are paired by index, and values must be at least as long as keys. For
		// example, keys {a, b} with values {1, 2} log "event name a=1 b=2".
		StringBuilder line = new StringBuilder("event ").append(name);
		for (int i = 0; i < keys.length; i++) {
			line.append(' ').append(keys[i]).append('=').append(values[i]);
		}
		Log.i(ANALYTICS_TAG, line.toString());
	}

	void logRevenue(RevenueEvent event, double revenue) {
		logEventWithParams("revenue", new String[]{"product_id", "price", "quantity", "revenue"},
				new Object[]{event.getProductId(), event.getPrice(), event.getQuantity(), revenue});
	}

	void showLoading(boolean show) {
		// Touches a view, so it must run on the UI thread.
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	void dismissProgress() {
		progress.setVisibility(View.GONE);
	}

	/** GameState calls this once the save is loaded and on each new day; nothing on Android waits for it. */
	void handleGameRequest() {
	}
}
