/*
 * Connects an AndroidLauncher to the AndroidBridge base, passing 1 to the base constructor and
 * keeping the launcher. Each banner, interstitial and rewarded-ad method it overrides throws
 * NullPointerException when called, so none of them returns normally.
 */
package com.vellelia.game11;

import android.os.Message;

public class LauncherMessageHandler extends AndroidBridge {
    AndroidLauncher launcher;
    /**
     * Static flags shared by every instance, each starting false.
     */
    protected static boolean logBannerErrors = false;
    protected static boolean logInterstitialErrors = false;
    protected static boolean logRewardedErrors = false;

    LauncherMessageHandler(AndroidLauncher launcher) {
        super(1);
        this.launcher = launcher;
    }


    @Override
    boolean showRewarded(final int id) {
        throw new NullPointerException();
    }


    @Override
    boolean showBanner(Message msg) {
        throw new NullPointerException();
    }

    @Override
    void loadBannerAfter(int delay) {
        throw new NullPointerException();
    }

    @Override
    void loadInterstitialAfter(int delay) {
        throw new NullPointerException();
    }

    @Override
    void pauseAds() {
        throw new NullPointerException();
    }

    @Override
    void resumeAds() {
        throw new NullPointerException();
    }

    @Override
    void reloadRewardedIfNone() {
        throw new NullPointerException();
    }

    @Override
    void loadRewardedAfter(int delay) {
        throw new NullPointerException();
    }

}
