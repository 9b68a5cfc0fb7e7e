// Stand-in for Google Mobile Ads SDK: the banner listener (load succeeded / failed).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
