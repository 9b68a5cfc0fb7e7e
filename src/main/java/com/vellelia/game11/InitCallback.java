package com.vellelia.game11;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Once the ads SDK reports initialization complete, this passes the stored bannerDelay, interstitialDelay and rewardedDelay to
 * AdManager.initAds unchanged.
 */
class InitCallback implements OnInitializationCompleteListener {
    final int bannerDelay, interstitialDelay, rewardedDelay;
    final AdManager owner;

    InitCallback(AdManager owner, int bannerDelay, int interstitialDelay, int rewardedDelay) {
        this.owner = owner;
        this.bannerDelay = bannerDelay;
        this.interstitialDelay = interstitialDelay;
        this.rewardedDelay = rewardedDelay;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        AdManager.initAds(owner, bannerDelay, interstitialDelay, rewardedDelay);
    }
}
