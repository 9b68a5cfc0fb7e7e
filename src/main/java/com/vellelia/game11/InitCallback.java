package com.vellelia.game11;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Once the ads SDK reports initialization complete, this passes the stored mode, count and flag to
 * AdManager.initAds unchanged.
 */
class InitCallback implements OnInitializationCompleteListener {
    final int mode, count, flag;
    final AdManager owner;

    InitCallback(AdManager owner, int mode, int count, int flag) {
        this.owner = owner;
        this.mode = mode;
        this.count = count;
        this.flag = flag;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        AdManager.initAds(owner, mode, count, flag);
    }
}
