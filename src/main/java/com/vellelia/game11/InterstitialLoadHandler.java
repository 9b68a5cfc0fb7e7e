/*
 * Takes the result of an interstitial ad load from the Google Mobile Ads SDK and copies it into
 * the shared AdManager and the static App status fields. On success the ad is stored with
 * AdManager's full-screen callback attached and marked ready. On failure readiness is cleared, the
 * error code and time are recorded, and another load is requested.
 */
package com.vellelia.game11;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Receives interstitial load results and mirrors them into AdManager and the App status
 * fields.
 */
class InterstitialLoadHandler extends InterstitialAdLoadCallback {
  final AdManager adManager;

  InterstitialLoadHandler(AdManager adManager) {
    super();
    this.adManager = adManager;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError adError) {
    this.adManager.interstitialAd = null;
    App.interstitialReady = false;

    App.interstitialStateCode = adError.getCode();
    App.interstitialRequestTime = System.currentTimeMillis();

    // Logging runs only when the launcher flag is set and the first unit is not in use. A logging
    // exception is printed and not rethrown, so the retry below still runs.
    if (LauncherMessageHandler.logInterstitialErrors && !AdManager.interstitialFirstUnit) {
      try {
        String[] keys = {"errorCode", "description"};
        Object[] values = {Integer.valueOf(adError.getCode()), adError.getMessage()};
        this.adManager.launcher.logEventWithParams("ads_interstitial_failed", keys, values);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // With the first unit flag set, loadInterstitial(false) starts the next load at once;
    // otherwise scheduleInterstitial is called with 10000.
    if (AdManager.interstitialFirstUnit) {
      this.adManager.loadInterstitial(false);
    } else {
      this.adManager.scheduleInterstitial(10000L);
    }
  }

  @Override
  public void onAdLoaded(InterstitialAd interstitialAd) {
    interstitialAd.setFullScreenContentCallback(this.adManager.interstitialFullScreenCallback);
    this.adManager.interstitialAd = interstitialAd;
    App.interstitialReady = true;

    App.interstitialStateCode = -700;
    App.interstitialRequestTime = System.currentTimeMillis();
  }
}
