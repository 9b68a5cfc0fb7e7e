/*
 * Loads and shows AdMob banners, interstitials and rewarded ads for the launcher, driven through
 * the LauncherMessageHandler hooks it overrides (showBanner, pauseAds, resumeAds and the
 * load-after methods). initAds must run first, and it runs only once per process: it creates both
 * banner views, installs the load and full-screen callbacks and attaches the banners to the root
 * layout. Until then loadInterstitial and loadRewarded do nothing. Delayed loads run on background
 * threads that sleep in one-second steps and then hand the load to the UI thread. Static
 * AtomicBoolean flags allow one pending wait per ad kind, and progress goes out through static App
 * fields: state codes, request times and wait timers.
 */
package com.vellelia.game11;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager extends LauncherMessageHandler {

    // banner
    protected  AdView banner0 = null;
    protected  AdView banner1 = null;

    // interstitial
    protected volatile InterstitialAd interstitialAd = null;
    /**
     * Installed by initAds together with the full-screen callback below; loadInterstitial skips
     * the load while either one is null.
     */
    protected InterstitialAdLoadCallback interstitialCallback = null;
    protected FullScreenContentCallback interstitialFullScreenCallback = null;

    // rewarded
    protected volatile RewardedAd rewardedAd = null;
    protected RewardedAdLoadCallback rewardedCallback = null;
    protected FullScreenContentCallback rewardedFullScreenCallback = null;

    // params
    static volatile boolean rewardedFirstUnit = false;
    /**
     * Static, so it is shared by every AdManager instance; loadInterstitial stores here which of
     * its two ad units it last requested.
     */
    static volatile boolean interstitialFirstUnit = false;
    /**
     * showBanner reads these flags to choose which banner to display, giving banner1 priority.
     */
    static volatile boolean banner0Enabled = false;
    static volatile boolean banner1Enabled = false;

    // timers
    private static volatile long lastPauseTime = 0;

    /**
     * Id passed to the pending showRewarded, which the reward listener logs; it is set back to -1
     * once the reward arrives.
     */
    private int rewardId = -1;

    public static final int ZERO = 0;

    /**
     * Allows one pending delayed banner load at a time: the compareAndSet that starts the wait
     * thread sets it, and it is cleared on the UI thread after the load.
     */
    private volatile static AtomicBoolean bannerScheduled = new AtomicBoolean(false);
    /**
     * For interstitials and rewarded ads the flag also cancels: clearing it makes a waiting thread
     * stop sleeping and skip its load.
     */
    private volatile static AtomicBoolean interstitialScheduled = new AtomicBoolean(false);
    private volatile static AtomicBoolean rewardedScheduled = new AtomicBoolean(false);

    /**
     * Guards initAds so its setup runs once per process, even across AdManager instances.
     */
    static volatile AtomicBoolean initialized = new AtomicBoolean(false);

    AdManager(AndroidLauncher launcher) {
        super(launcher);
    }

    final AdRequest createAdRequest(String label) {
        AdRequest request = null;
        // A consentStatus of 1 gets a default request; any other value adds the npa=1 extra to the
        // AdMob adapter, which asks for non-personalized ads.
        if (launcher.consentStatus == 1) {
            request = new AdRequest.Builder().build();
        } else {
            // request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        return request;
    }

    final void scheduleBanner1(final long delay) {
        if (delay > ZERO) {
            // The thread is built on every call but started only if no banner wait is pending, so
            // a second call during a wait is dropped rather than queued.
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    long start = System.currentTimeMillis();
                    // Sleeps in whole seconds, so the load comes at the first check past the
                    // deadline: a 2500 ms delay loads after about 3000 ms. This loop never reads
                    // the flag, so the wait cannot be cancelled.
                    while (delay + start > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The load is handed to the UI thread, and the flag is cleared only after it,
                    // so no new wait can start before this one finishes.
                    launcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (banner1 != null) {
                                banner1.loadAd(createAdRequest("BANNER B1"));
                            }
                            bannerScheduled.set(false);
                        }
                    });
                }
            };
            if (bannerScheduled.compareAndSet(false, true)) {
                thread.start();
            }
        } else {
            // A zero or negative delay loads at once on the calling thread and leaves
            // bannerScheduled untouched, so a pending delayed load still fires later.
            if (banner1 != null) {
                banner1.loadAd(createAdRequest("BANNER B1"));
            }
        }
    }

    final void scheduleInterstitial(final long delay) {
        if (delay > ZERO) {
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    final long start = System.currentTimeMillis();
                    // Because the flag is checked once a second, a call with zero delay can cancel
                    // this wait by clearing it.
                    while (delay + start > System.currentTimeMillis() && interstitialScheduled.get()) {
                        try {
                            Thread.sleep(1000);
                            // Stores the remaining whole seconds: with a 5000 ms delay the first
                            // pass, after about 1000 ms, stores 4, and the count goes down toward
                            // 0.
                            App.interstitialWaitTimer = (int) ((start + delay - System.currentTimeMillis()) / 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Checked again because a cancel may land just as the deadline passes; a
                    // cancelled wait loads nothing.
                    if (interstitialScheduled.get()) {
                        launcher.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadInterstitial(true);
                                interstitialScheduled.set(false);
                            }
                        });
                    }
                }
            };
            // Only the call that wins the flag records -550 with the request time and starts the
            // thread; later calls during the wait change nothing.
            if (interstitialScheduled.compareAndSet(false, true)) {
                App.interstitialStateCode = -550;
                App.interstitialRequestTime = System.currentTimeMillis();
                App.interstitialWaitTimer = -1;
                thread.start();
            }
        } else {
            // Clearing the flag first makes any waiting thread give up instead of loading again
            // after this load.
            interstitialScheduled.set(false);
            loadInterstitial(true);
        }
    }

    /**
     * Works the same way as scheduleInterstitial but uses the rewardedScheduled flag and App's
     * rewarded fields, and ends in loadRewarded.
     */
    final void scheduleRewarded(final long delay) {
        if (delay > ZERO) {
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    final long start = System.currentTimeMillis();
                    while (delay + start > System.currentTimeMillis() && rewardedScheduled.get()) {
                        try {
                            Thread.sleep(1000);
                            App.rewardedWaitTimer = (int) ((start + delay - System.currentTimeMillis()) / 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (rewardedScheduled.get()) {
                        launcher.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadRewarded(true);
                                rewardedScheduled.set(false);
                            }
                        });
                    }
                }
            };
            if (rewardedScheduled.compareAndSet(false, true)) {
                App.rewardedStateCode = -550;
                App.rewardedRequestTime = System.currentTimeMillis();
                App.rewardedWaitTimer = -1;
                thread.start();
            }
        } else {
            rewardedScheduled.set(false);
            loadRewarded(true);
        }
    }

    /**
     * Starts an asynchronous load whose result goes to interstitialCallback. Until initAds has
     * installed both callbacks it does nothing, not even the state update. firstUnit picks which
     * of the two ad unit ids is requested.
     */
    final void loadInterstitial(boolean firstUnit) {
        if (interstitialCallback != null && interstitialFullScreenCallback != null) {
            // -800 replaces any -550 left from the waiting phase, along with a fresh request time.
            App.interstitialStateCode = -800;
            App.interstitialRequestTime = System.currentTimeMillis();
            this.interstitialFirstUnit = firstUnit;
            if (this.interstitialFirstUnit) {
                InterstitialAd.load(launcher, "YOUR_INTERSTITIAL_AD_UNIT_ID_1", createAdRequest("INTERSTITIAL [" + firstUnit + "]"), interstitialCallback);
            } else {
                InterstitialAd.load(launcher, "YOUR_INTERSTITIAL_AD_UNIT_ID_2", createAdRequest("INTERSTITIAL [" + firstUnit + "]"), interstitialCallback);
            }
        }
    }

    /**
     * Works the same way as loadInterstitial, but for rewarded ads and rewardedCallback.
     */
    final void loadRewarded(boolean firstUnit) {
        if (rewardedCallback != null && rewardedFullScreenCallback != null) {
            App.rewardedStateCode = -800;
            App.rewardedRequestTime = System.currentTimeMillis();
            this.rewardedFirstUnit = firstUnit;
            if (this.rewardedFirstUnit) {
                RewardedAd.load(launcher, "YOUR_REWARDED_AD_UNIT_ID_1", createAdRequest("REWARDED [" + firstUnit + "]"), rewardedCallback);
            } else {
                RewardedAd.load(launcher, "YOUR_REWARDED_AD_UNIT_ID_2", createAdRequest("REWARDED [" + firstUnit + "]"), rewardedCallback);
            }
        }
    }

    /**
     * The delays are in seconds. A negative delay skips that initial schedule and zero loads at
     * once. bannerDelay schedules banner1. This creates and attaches views, so it must run on the UI
     * thread.
     */
    static void initAds(final AdManager adManager, final int bannerDelay, final int interstitialDelay, final int rewardedDelay) {
        // Later calls, even with other delays, are ignored because the flag stays set.
        if (initialized.compareAndSet(false, true)) {
            adManager.launcher.logEventWithParam("ads_init", "stage", 1);
            // test
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList(
                    "YOUR_TEST_DEVICE_ID_1",
                    "YOUR_TEST_DEVICE_ID_2",
                    "YOUR_TEST_DEVICE_ID_3",
                    "YOUR_TEST_DEVICE_ID_4")).build());
            // banners
            adManager.banner0 = new AdView(adManager.launcher);
            adManager.banner0.setAdUnitId("YOUR_BANNER_B0_AD_UNIT_ID");
            adManager.banner0.setAdSize(adManager.launcher.getBannerAdSize());
            adManager.banner0.setContentDescription("Ads Banner B0");
            adManager.banner0.setAdListener(new BannerLoadListener(adManager));

            adManager.banner1 = new AdView(adManager.launcher);
            adManager.banner1.setAdUnitId("YOUR_BANNER_B1_AD_UNIT_ID");
            adManager.banner1.setAdSize(adManager.launcher.getBannerAdSize());
            adManager.banner1.setContentDescription("Ads Banner B1");
            // The two banners get different listener classes, so their load results are handled
            // differently.
            adManager.banner1.setAdListener(new BannerRetryListener(adManager));

            // Delays arrive in seconds and are turned into milliseconds, so bannerDelay 3 waits
            // 3000 ms. Only banner1 is scheduled here, and a negative value schedules nothing.
            if (bannerDelay >= ZERO) {
                adManager.scheduleBanner1(bannerDelay * 1000);
            }

            // interstitials
            adManager.interstitialCallback = new InterstitialLoadHandler(adManager);

            // Both interstitial callbacks must be set before scheduleInterstitial below, because a
            // zero delay calls loadInterstitial straight away, and it skips the load while either
            // callback is null.
            adManager.interstitialFullScreenCallback = new InterstitialCallback(adManager);

            // Starting state code and time; scheduling below overwrites them with -550 or -800.
            App.interstitialStateCode = -900;
            App.interstitialRequestTime = System.currentTimeMillis();

            if (interstitialDelay >= ZERO) {
                adManager.scheduleInterstitial(interstitialDelay * 1000);
            }

            // rewarded
            adManager.rewardedCallback = new RewardedLoadCallback(adManager);

            adManager.rewardedFullScreenCallback = new RewardedShowCallback(adManager);
            App.rewardedStateCode = -900;
            App.rewardedRequestTime = System.currentTimeMillis();

            if (rewardedDelay >= ZERO) {
                adManager.scheduleRewarded(rewardedDelay * 1000);
            }

            // One params object serves both banners, so both sit bottom-centre on top of each
            // other. showBanner keeps at most one visible.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            if (adManager.banner0 != null) {
                // ViewGroup.addView throws if the child already has a parent, so any old parent
                // gives up the view first.
                if (adManager.banner0.getParent() != null) {
                    ((ViewGroup) adManager.banner0.getParent()).removeView(adManager.banner0);
                }
                AndroidLauncher.rootLayout.addView(adManager.banner0, params);
                // Added hidden. showBanner decides which banner appears.
                adManager.banner0.setVisibility(View.GONE);
            }
            if (adManager.banner1 != null) {
                if (adManager.banner1.getParent() != null) {
                    ((ViewGroup) adManager.banner1.getParent()).removeView(adManager.banner1);
                }
                AndroidLauncher.rootLayout.addView(adManager.banner1, params);
                adManager.banner1.setVisibility(View.GONE);
            }
            App.bannerShown = false;
        }
    }

    @Override
    void loadBannerAfter(int delay) {
        // Converts seconds to milliseconds; a zero or negative delay loads banner1 at once.
        scheduleBanner1(delay * 1000);
    }

    @Override
    boolean showBanner(Message msg) {
        // The banner not chosen is hidden and paused, so only one banner is visible and refreshing
        // at a time.
        if (banner1 != null && banner1Enabled) {
            if (banner0 != null) {
                banner0.setVisibility(View.GONE);
                banner0.pause();
            }
            // b1
            banner1.resume();
            banner1.setVisibility(View.VISIBLE);
            App.bannerShown = true;
            // Zeroing the size makes BannerHeightPoller measure the newly shown banner again,
            // since it fills the size only while the height is 0.
            App.bannerHeight = 0;
            App.bannerWidth = 0;
        } else if (banner0 != null && banner0Enabled) {
            // b0
            if (banner1 != null) {
                banner1.setVisibility(View.GONE);
                banner1.pause();
            }
            banner0.resume();
            banner0.setVisibility(View.VISIBLE);
            App.bannerShown = true;
            App.bannerHeight = 0;
            App.bannerWidth = 0;
            // While banner0 is on screen, a banner1 load is requested straight away.
            if (banner1 != null) {
                banner1.loadAd(createAdRequest("BANNER B1"));
            }
        } else {
            // With neither banner enabled, the message is reused with what 2 and arg1 0, sent back
            // through the launcher, and false is returned.
            App.bannerShown = false;
            msg.what = 2;
            msg.arg1 = 0;
            launcher.dispatchMessage(msg);
            return false;
        }
        return true;
    }

    @Override
    void loadInterstitialAfter(int delay) {
        // When neither banner is enabled, a banner1 load is also scheduled with the same delay.
        if (!banner0Enabled && !banner1Enabled) {
            scheduleBanner1(delay * 1000);
        }
        scheduleInterstitial(delay * 1000);
    }

    @Override
    void pauseAds() {
        // resumeAds compares against this time to decide whether to reload everything.
        lastPauseTime = System.currentTimeMillis();
        if (banner0 != null) {
            banner0.pause();
        }
        if (banner1 != null) {
            banner1.pause();
        }
    }

    @Override
    void resumeAds() {
        // banners
        if (banner0 != null) {
            banner0.resume();
        }
        if (banner1 != null) {
            banner1.resume();
        }

        // reload ads if paused for more than 1 hour
        long now = System.currentTimeMillis();
        // One hour is 3,600,000 ms. lastPauseTime starts at 0, so a resumeAds before any pauseAds
        // always reloads.
        if (lastPauseTime + 1 * 60 * 60 * 1000L < now) {
            // Zero delays load at once, and for interstitial and rewarded ads they also cancel any
            // pending wait.
            scheduleBanner1(0);
            scheduleInterstitial(0);
            scheduleRewarded(0);
        }
    }

    @Override
    void reloadRewardedIfNone() {
        // An already loaded rewarded ad is kept; only a missing one triggers a new load.
        if (rewardedAd == null) {
            scheduleRewarded(0);
        }
    }

    @Override
    void loadRewardedAfter(int delay) {
        scheduleRewarded(delay * 1000);
    }

    @Override
    boolean showRewarded(int id) {
        boolean result = false;
        // Without a loaded ad nothing happens and false is returned; true only means show was
        // called, not that the reward was earned.
        if (rewardedAd != null) {
            Assets.suppressSound();
            // The game is marked inactive and state -600 is recorded with its time before the ad
            // takes the screen.
            App.gameActive = false;
            App.rewardedStateCode = -600;
            App.rewardedRequestTime = System.currentTimeMillis();
            // Stored so the reward listener can log which request was rewarded.
            rewardId = id;
            rewardedAd.show(launcher, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    App.onRewardEarned();
                    launcher.logEventWithParam("ads_rewarded_shown", "id", rewardId);
                    rewardId = -1;
                }
            });
            launcher.logEventWithParam("ads_rewarded_show", "id", id);
            result = true;
        }
        return result;
    }
}
