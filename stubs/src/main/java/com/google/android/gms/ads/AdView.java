// Stand-in for Google Mobile Ads SDK: the banner view. loadAd answers on the main looper: onAdLoaded, or onAdFailedToLoad (no fill) when
// MobileAds.failLoads is set. The view measures to its ad size, so the banner has a height once laid out.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The unit ID is ignored, so any value works here.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            if (adListener == null) {
                return;
            }
            if (MobileAds.failLoads) {
                adListener.onAdFailedToLoad(MobileAds.noFill());
            } else {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * pause and resume do nothing in this stub.
     */
    public void pause() {
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }
}
