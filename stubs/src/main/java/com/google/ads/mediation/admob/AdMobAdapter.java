// Stand-in for Google Mobile Ads SDK: the AdMob mediation adapter class, named as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
