/*
 * Runs as a one-second polling task on the given Handler and falls back to starting ads directly
 * if the SDK's completion callback has not done so. Each run increments attempts and, while the
 * count is below 20, reposts itself with a 1000 ms delay. The 20th run stops the chain. If
 * AdManager.initialized is still false at that point, it logs an ads_init event with stage -1 and
 * calls AdManager.initAds with the stored delays.
 */
package com.vellelia.game11;

import android.os.Handler;

class InitRetryTask implements Runnable {
    final AdManager owner;
    final Handler handler;
    final int bannerDelay, interstitialDelay, rewardedDelay;
    int attempts;

    InitRetryTask(AdManager owner, Handler handler, int bannerDelay, int interstitialDelay, int rewardedDelay) {
        this.owner = owner;
        this.handler = handler;
        this.bannerDelay = bannerDelay;
        this.interstitialDelay = interstitialDelay;
        this.rewardedDelay = rewardedDelay;
        attempts = 0;
    }

    @Override
    public void run() {
        ++attempts;
        // Reposting does not look at initialized, so the chain always lasts 20 runs.
        if (attempts < 20) {
            handler.postDelayed(this, 1000L);
        } else if (!AdManager.initialized.get()) {
            owner.launcher.logEventWithParam("ads_init", "stage", -1);
            AdManager.initAds(owner, bannerDelay, interstitialDelay, rewardedDelay);
        }
    }
}
