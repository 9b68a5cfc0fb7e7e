/*
 * Runs the game's top-level libGDX application object, keeping configuration, ad, purchase,
 * analytics and break-timer state in static fields that every screen and bridge callback reads.
 * The constructor must run first: it stores the bridge, sets the platform and allocates both
 * cameras that create() then configures for a 1200x1920 design space. create() reads device memory
 * and GPU strings, posts them to the bridge, fills a fresh GameState when loadState is negative
 * and starts on an IntroScreen. After that, render() ticks and draws the active screen each frame
 * and crossfades to any screen queued by pushScreen. Most other static methods forward events to
 * the bridge as named launcher calls or numbered handler messages, and purchaseState equal to 1920
 * gates ad display.
 */
package com.vellelia.game11;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.WindowedMean;

import app.graphics.Scene;
import app.graphics.SafeInputMultiplexer;
import screens.ScreenSetup;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.Gdx;
import framework.GameBase;

import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * All state is static, so a second App instance shares the same screens and counters; the
 * constructor disposes screens left over from an earlier instance.
 */
public class App extends GameBase
{
    /**
     * Seconds left in the current crossfade; render subtracts each smoothed delta and swaps
     * screens once this is no longer positive.
     */
    private static float transitionTime = 0.0f;
    private static AndroidBridge bridge;
    /**
     * activeScreen receives ticks, input callbacks and lifecycle events. nextScreen is non-null
     * only while a transition is queued; pushScreen sets it and render promotes it.
     */
    private static Scene activeScreen = null;
    private static Scene nextScreen = null;

    public static OrthographicCamera orthoCamera;
    public static PerspectiveCamera perspCamera;
    public static SpriteBatch spriteBatch;
    public static Vector3 scratchVector;

    /**
     * When true, render sleeps out the rest of the frame whenever the active screen's onTick
     * returns false.
     */
    public static boolean frameLimitEnabled = true;

    /**
     * Held while the constructor creates inputMultiplexer.
     */
    public static final Object lock = new Object();
    /**
     * Reset in onGameStart and read by the complete and fail events, so its value covers one
     * round.
     */
    public static RandomSource.SmoothedValue fpsSmoother = new RandomSource.SmoothedValue(0.035f);

    /**
     * Shared across frames; render calls it only when no transition is queued.
     */
    private static final FrameLimiter frameLimiter = new FrameLimiter(30);

    public static class FrameLimiter
    {
        /**
         * Timing starts when the limiter is built, so the first wait measures from static
         * initialisation of App.
         */
        public FrameLimiter(int fps) {
            lastFrameTime = System.currentTimeMillis();
        }

        private long lastFrameTime;

        // Sleeps out the rest of a 33 ms frame and returns a small time carry-over
        public float waitForFrame()
        {
            float sleepDelta = 0.0f;
            // Example: if 20 ms passed since the last frame, sleepTime is 13 and the method
            // returns 0.0013, which render adds to the next frame's delta. If the frame already
            // took 33 ms or more, it neither sleeps nor carries anything.
            long sleepTime = 33 - (System.currentTimeMillis() - lastFrameTime);

            if (sleepTime > 0)
            {
                sleepDelta = sleepTime * 0.0001f;

                try {
                    // An interrupt only ends the sleep early; the timestamp below is still
                    // refreshed.
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e) { }
            }

            // The timestamp is taken after sleeping, so the next frame's 33 ms budget starts from
            // the end of this wait.
            lastFrameTime = System.currentTimeMillis();
            return sleepDelta;
        }
    }

    public static SafeInputMultiplexer inputMultiplexer;
    /**
     * Filled by create() from /proc/meminfo on every platform except 1; create() also compares it
     * against 700 to choose GameState.uiLimit.
     */
    public static volatile int memoryMb = 0;
    public static volatile int cpuCores = 1;
    public static volatile int performanceTier = 1;
    public static volatile int renderMode = 0;
    public static volatile boolean adsDisabled = false;
    /**
     * Recomputed in create() from the GL renderer and vendor strings; it forces uiLimit to 0 on a
     * first load.
     */
    public static volatile boolean lowEndGpu = false;
    /**
     * Indexes the URL arrays: shareUrls and reviewUrls have two entries and websiteUrls and
     * privacyUrls have three, so any value outside those ranges, including the initial -1, throws
     * ArrayIndexOutOfBoundsException where they are read. isIos treats 1 as iOS.
     */
    public static int platform = -1;
    /**
     * Averages the last 20 clamped frame deltas; pushScreen clears it when a screen is installed
     * with nothing active.
     */
    private static WindowedMean frameTimes = new WindowedMean(20);

    /**
     * accumulatedTime sums deltas before clamping. pauseStartTime stays -1 until the first pause.
     */
    static float accumulatedTime = 0.0f;
    static long pauseStartTime = -1;
    public static int gameStarts = 0;
    public static int gameCompletes = 0;
    public static int gameFails = 0;
    public static int interstitialCount = 0;
    public static int rewardsEarned = 0;
    public static volatile long lastCheckTime = 0;
    public static volatile String pendingUrl = "";
    /**
     * Holds -1 until a no-ads purchase is recorded by unlockNoAds; showAd, showBreakIfDue and
     * onPurchaseFailed all compare it with 1920.
     */
    public static volatile MaskedValues.MaskedInt purchaseState = new MaskedValues.MaskedInt(-1);
    /**
     * prices, priceWhole and priceCents all hold nine entries.
     */
    public static volatile String[] prices = {"2.99USD", "1.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD"};
    public static volatile int[] priceWhole = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static volatile int[] priceCents = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * startPurchase reports id 1 when this equals 1920 and 0 otherwise.
     */
    public static volatile MaskedValues.MaskedInt noAdsState = new MaskedValues.MaskedInt(-1);
    public static volatile boolean iapReady = false;
    /**
     * Set by startPurchase or onPurchasePending and cleared by onPurchaseFailed or
     * onPurchaseComplete, so a second startPurchase is ignored until the first one ends.
     */
    public static volatile boolean purchaseInProgress = false;
    public static volatile int startPurchaseCount = 0;
    public static volatile int completePurchaseCount = 0;
    public static volatile int failedPurchaseCount = 0;
    public static volatile int lastSkuId = -1;
    public static volatile boolean russianLocale = false;
    public static volatile boolean paused = false;
    public static volatile boolean shouldShowAds = false;

    /**
     * Read by shareGame at the platform index.
     */
    public static final String[] shareUrls = new String[]{
            "https://play.google.com/store/apps/details?id=com.acmegames.ball.smash.tower.bricks&utm_source=android&utm_medium=ms&utm_campaign=share",
            "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID?pt=YOUR_PROVIDER_TOKEN&ct=share&mt=8"};

    /**
     * Only index 0 is read, by openMoreGames on platforms other than 1.
     */
    public static final String[] storeSearchUrls = new String[]
            {"market://search?q=pub:Acme+Games",
            "itms-apps://itunes.com/apps/acmegames" };

    public static final String[] websiteUrls = new String[] {
            "https://www.acmegames.example/?utm_source=inapp-android&utm_medium=main-screen&utm_campaign=game11",
            "https://www.acmegames.example/?utm_source=inapp-ios&utm_medium=main-screen&utm_campaign=game11",
            "https://www.acmegames.example/?utm_source=inapp-windows&utm_medium=main-screen&utm_campaign=game11"};

    /**
     * Used by rateApp only when rateUrl is not longer than four characters.
     */
    public static final String[] reviewUrls = new String[]{
            "market://details?id=com.acmegames.ball.smash.tower.bricks",
            "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID?action=write-review&mt=8"
    };

    public static final String[] privacyUrls = new String[] {
        "https://www.acmegames.example/privacy.php?src=game11&platform=android",
        "https://www.acmegames.example/privacy.php?src=game11&platform=ios",
        "https://www.acmegames.example/privacy.php?src=game11&platform=windows"};

    public static float guiScale = 0.625f;

    /**
     * Built once in create() and posted to the bridge with message 102.
     */
    static class DeviceInfo
    {
        int memoryMb;
        String glVersion;
        String glVendor;
        String glRenderer;

        DeviceInfo() {}

        DeviceInfo(int mb, String version, String vendor, String renderer)
        {
            memoryMb = mb;
            glVersion = version != null ? version : "empty";
            glVendor = vendor != null ? vendor : "empty";
            glRenderer = renderer != null ? renderer : "empty";
        }
    }

    /**
     * The paused flag makes repeated calls no-ops, so pauseStartTime keeps the time of the first
     * pause. render() also returns immediately while this flag is set.
     */
    public void pause()
    {
        System.out.println("Game.pause() - set game paused. Game." + this);

        if (!paused)
        {
            paused = true;
            pauseStartTime = System.currentTimeMillis();

            // Kept so resume() calls Assets.resumeSounds only when this value was false.
            soundSuppressedOnPause = Assets.suppressSound();

            if (GameState.musicOn)
            { }

            if (activeScreen != null)
                activeScreen.pause();

            Gdx.graphics.setContinuousRendering(false);

            // With IntroScreen or GameScreen active the method returns here, skipping both the
            // save and the closing log line.
            if (activeScreen instanceof IntroScreen || activeScreen instanceof com.vellelia.game11.GameScreen)
                return;

            System.out.println("Save game on pause");
            GameState.save();

            System.out.println("Game.pause() - end");
        }
    }

    /**
     * Filled by create() in portrait order, so screenWidth is always the shorter back-buffer side.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float viewAspect = 1.0f;
    public static float viewScaleX = 1.0f;
    public static float viewScaleY = 1.0f;
    /**
     * Both pairs are ratios between the physical buffer and the 1200x1920 design space and are
     * inverses of each other per axis.
     */
    public static float screenToDesignX = 1.0f;
    public static float screenToDesignY = 1.0f;
    public static float designToScreenX = 1.0f;
    public static float designToScreenY = 1.0f;
    public static volatile int adRequestState = 0;
    public static volatile String rateUrl = "";
    public static volatile int vibroState = -1;
    public static volatile int vibroShortMs = 12;
    public static volatile int vibroMediumMs = 18;
    public static volatile int vibroLongMs = 50;
    public static volatile long[] stageSeeds = new long[]{
            1610026008681L, 1610026835400L, 1610027070549L, 1610020146802L,
            1609940770185L, 1609940865328L, 1609940560055L, 1609941110230L,
            1609941140698L, 1610026008681L, 1610023551560L, 1610107548133L,
            1609943073489L, 1610108162054L, 1609941490462L, 1609941542533L,
            1609941594035L, 1610028299443L, 1609940652136L, 1609940245992L,
            1610026008681L};
    public static volatile int waitBaseSeconds = 45;
    public static volatile int firstWaitSeconds = 255;
    public static volatile int giftWaitSeconds = 255;
    public static volatile int secondWaitSeconds = 375;
    public static volatile int laterWaitSeconds = 555;
    public static volatile int skinPriceBase = 20;
    public static volatile int skinPrice1 = 480;
    public static volatile int skinPrice2 = 980;
    public static volatile int skinPrice3 = 1480;
    public static volatile int skinPrice4 = 1980;
    public static volatile int skinPrice5 = 2980;
    public static volatile int skinPrice6 = 4480;
    public static volatile int skinPrice7 = 5980;
    public static volatile int skinVideosBase = -10;

    public static volatile int skinVideos8 = 12;
    public static volatile int skinVideos9 = 14;
    public static volatile int skinVideos10 = 13;
    public static volatile int skinVideos11 = 12;
    public static volatile int defaultLikeInterval = 3;
    public static volatile int dontLikeInterval = 4;
    public static volatile int rateLaterInterval = 3;
    public static volatile int pendingRewardType = 0;
    public static volatile int pendingRewardId = 0;
    public static volatile boolean rewardPending = false;
    /**
     * System.nanoTime reference from which the break interval is measured; scheduleBreak can place
     * it in the future to delay the next break.
     */
    public static long breakTimerNanos = 0L;
    public static volatile int roundCount = 0;
    public static volatile boolean appLaunched = false;
    public static volatile boolean audioEnabled = true;
    public static volatile int breakLevel = 0;
    /**
     * getBreakIntervalSeconds picks one of these three by GameState.daysCounter; all three start
     * at 90 seconds.
     */
    public static volatile MaskedValues.MaskedInt breakIntervalLow = new MaskedValues.MaskedInt(90);
    public static volatile MaskedValues.MaskedInt breakIntervalMid = new MaskedValues.MaskedInt(90);
    public static volatile MaskedValues.MaskedInt breakIntervalHigh = new MaskedValues.MaskedInt(90);
    public static volatile boolean interstitialReady = false;
    public static volatile boolean rewardedReady = false;
    public static volatile boolean bannerReady = false;
    public static volatile MaskedValues.MaskedInt breakAfterStage = new MaskedValues.MaskedInt(0);
    public static volatile boolean interstitialRequestPending = false;
    public static volatile boolean rewardedAvailable = false;
    /**
     * Timestamps of the last interstitial and rewarded requests, used for the 20-second throttle.
     */
    private static volatile long lastInterstitialRequest = 0L;
    private static volatile long lastRewardedRequest = 0L;
    public static volatile boolean interstitialRequested = false;
    public static volatile boolean rewardedRequested = false;
    /**
     * Both codes start at -1111 and are reported as stateCode by logAdNotReady.
     */
    public static volatile int interstitialStateCode = -1111;
    public static volatile int rewardedStateCode = -1111;
    public static volatile long interstitialRequestTime = 0L;
    public static volatile long rewardedRequestTime = 0L;
    public static volatile int interstitialWaitTimer = -1;
    public static volatile int rewardedWaitTimer = -1;
    public static Object[] pendingArgs = null;
    /**
     * Sleep carry returned by the frame limiter, added to the next frame's delta and then zeroed.
     */
    private static float frameCarry = 0.0f;
    static boolean soundSuppressedOnPause = false;
    public static volatile boolean bannerShown = false;
    public static volatile int bannerHeight = 0;
    public static volatile int bannerWidth = 0;
    public static volatile boolean gameActive = false;
    public static volatile boolean externalStorage = false;
    public static volatile boolean adShowing = false;
    public static volatile boolean pendingFlag = false;
    public static long startMillis = 0L;
    public static int launchMode = 0;
    public static float progress = 0.0f;
    public static float gameScale = 1.0f;
    public static boolean debugMode = false;
    public static boolean inputLocked = false;
    public static boolean restartPending = false;
    public static boolean randomPromo = false;
    public static boolean startBreakDay1 = false;
    public static boolean startBreakDay2 = false;
    public static boolean startBreakLater = false;
    public static boolean shortBreakMode = false;
    public static int sessionCount = 0;
    public static int lastAdFormat = 0;
    public static int seriesCount = 0;
    public static int seriesStep = 0;

    /**
     * Example: daysCounter 0 or 1 selects breakIntervalLow, 2 selects breakIntervalMid, and 3 or
     * more selects breakIntervalHigh.
     */
    private static int getBreakIntervalSeconds()
    {
        if (GameState.daysCounter.getValue() < 2)
            return breakIntervalLow.getValue();
        else if (GameState.daysCounter.getValue() < 3)
            return breakIntervalMid.getValue();
        else
            return breakIntervalHigh.getValue();
    }

    /**
     * Factor 0 restarts the timer now, so a break is due after one full interval. A nonzero factor
     * moves the reference forward by interval times factor seconds; that product is truncated to
     * whole seconds before the conversion to nanoseconds. Example: interval 90 and factor 0.5 move
     * it 45 s ahead, so isBreakDue turns true after 136 s.
     */
    public static void scheduleBreak(float factor)
    {
        breakTimerNanos = System.nanoTime();

        if (factor != 0.0f)
            breakTimerNanos = (long)(getBreakIntervalSeconds() * factor) * 1000000000L + breakTimerNanos;
    }

    public static void showBreakIfDue()
    {
        // Integer division floors the elapsed seconds and the test is strict, so with a 90 s
        // interval the message goes out from 91 s on. A reference still in the future gives a
        // negative difference and never fires.
        if (purchaseState.getValue() != 1920 && (System.nanoTime() - breakTimerNanos) / 1000000000L > getBreakIntervalSeconds())
            AndroidBridge.handler.sendEmptyMessage(4);
    }

    /**
     * Same test as showBreakIfDue, but it ignores purchaseState and sends nothing.
     */
    public static boolean isBreakDue()
    {
        return (System.nanoTime() - breakTimerNanos) / 1000000000L > getBreakIntervalSeconds();
    }

    public static boolean isLongSession()
    {
        return false;
    }

    public boolean handleBackPressed()
    {
        try
        {
            // A missing active screen, or any exception from onBackPressed, reads as not handled.
            return activeScreen.onBackPressed();
        }
        catch(Exception e)
        {
            return false; }
    }

    /**
     * breakLevel 1 restarts the break timer, 2 or more delays it by half an interval, and 0 leaves
     * it untouched; then the active screen is told about the reward.
     */
    public static void onRewardEarned()
    {
        rewardsEarned++;

        if (breakLevel == 1)
            scheduleBreak(0.0f);
        else if (breakLevel >= 2)
            scheduleBreak(0.5f);

        if (activeScreen != null)
            activeScreen.onRewardEarned();
    }

    public void render()
    {
        if (paused)
            return;

        if (activeScreen == null)
            return;

        // The limiter's carry is added to the measured delta, and accumulatedTime is updated
        // before the clamp, so it keeps the full elapsed time.
        float deltaTime = Gdx.graphics.getDeltaTime() + frameCarry;
        accumulatedTime += deltaTime;
        frameCarry = 0.0f;

        // Clamp deltaTime
        deltaTime = (deltaTime > 0.1f) ? 0.1f : deltaTime;

        // Update the windowed mean of frame times:
        frameTimes.addValue(deltaTime);
        // Example: a 0.5 s hitch is clamped to 0.1; with 19 earlier samples of 0.016 the mean
        // becomes about 0.020, and that value drives both tick and render.
        deltaTime = frameTimes.getMean();

        // No overlapping screens - tick immediately
        if (nextScreen == null)
        {
            // The limiter sleeps only after onTick returns false. onTick itself may call
            // pushScreen, so nextScreen must be read again below.
            if (!activeScreen.onTick(deltaTime) && frameLimitEnabled)
                frameCarry = frameLimiter.waitForFrame();

            // If onTick just queued a screen, this frame already draws it. A positive animation
            // time draws both screens; otherwise only the new one is drawn, and the swap happens
            // on the next frame.
            if (nextScreen == null)
            {
                activeScreen.render(deltaTime, true);
            }
            else
            {
                if (transitionTime > 0.0f)
                {
                    activeScreen.render(deltaTime, true);
                    nextScreen.render(deltaTime, false);
                }
                else
                {
                    nextScreen.render(deltaTime, true);
                }
            }

            return;
        }

        // Transition still running: update both screens
        if (transitionTime > 0.0f)
        {
            // During the crossfade the outgoing screen is drawn but not ticked, while the incoming
            // one is both ticked and drawn.
            transitionTime -= deltaTime;

            activeScreen.render(deltaTime, true);
            nextScreen.onTick(deltaTime);
            nextScreen.render(deltaTime, false);

            return;
        }

        // Transition finished: release the active screen and switch to the next one
        activeScreen.pause();

        if (activeScreen != null)
        {
            activeScreen.dispose();
            activeScreen = null;
        }

        // Clearing nextScreen sends the following frames through the first branch again.
        activeScreen = nextScreen;
        nextScreen = null;

        // Tick the new screen this frame:
        activeScreen.onTick(deltaTime);

        activeScreen.render(deltaTime, true);
    }

    /**
     * With a screen already active, the new one is only queued with its countdown and render
     * performs the swap. Otherwise it becomes active immediately, and frame-time averaging
     * restarts so old deltas do not carry over.
     */
    public static void pushScreen(Scene screen, float animationTime)
    {
        if (activeScreen != null)
        {
            transitionTime = animationTime;
            nextScreen = screen;
        }
        else
        {
            activeScreen = screen;
            transitionTime = 0.0f;
            frameTimes.clear();
        }
    }

    /**
     * Posts message 107 with the URL, opens it, then logs the button press.
     */
    public static void onCrossPromoButton(String url)
    {
        bridge.postMessage(107, 0, url);
        openUrl(url);
        bridge.launcherCallWithData("cross_promo_button", "url", url);
    }

    public static void onNewGameButton(String url)
    {
        AndroidBridge.handler.sendEmptyMessage(105);
        openUrl(url);
        bridge.launcherCallWithData("new_game_button", "url", url);
    }

    /**
     * Platform 0 always hands the URL to the bridge. Elsewhere, a URL starting with a digit is
     * read as a numeric id, for example "12345abc" gives p=5 and appId 12345, posted with message
     * 113; any other URL goes to Gdx.net. An empty URL throws StringIndexOutOfBoundsException on
     * those platforms.
     */
    public static void openUrl(String url)
    {
        if (platform == 0)
        {
            bridge.openUri(url);
            return;
        }

        if (Character.isDigit(url.charAt(0)))
        {
            // Leading digits are a store app id
            int p = 0;
            while ((p < url.length()) && Character.isDigit(url.charAt(p)))
                p++;
            long appId = Long.parseLong(url.substring(0, p));
            bridge.postMessage(113, 0, appId);
        }
        else
        {
            Gdx.net.openURI(url);
        }
    }

    public static void onCrossPromoScreen(String url)
    {
        AndroidBridge.handler.sendEmptyMessage(106);
        bridge.launcherCallWithData("cross_promo_screen", "url", url);
    }

    public static void onNewGameScreen(String url)
    {
        AndroidBridge.handler.sendEmptyMessage(104);
        bridge.launcherCallWithData("new_game_screen", "url", url);
    }

    /**
     * adType 0 reports the interstitial and any other value the rewarded ad, each only after a
     * request was made. Message -1 is sent in every case.
     */
    public static void logAdNotReady(int adType)
    {
        if (adType == 0)
        {
            if (interstitialRequested)
            {
                // Whole seconds since the request; for example, 12500 ms gives 12.
                int stateTimer = (int)((System.currentTimeMillis() - interstitialRequestTime) / 1000L);

                bridge.launcherCallWithArray("ads_interstitial_not_ready",
                        new String[]{"stateCode", "wait_timer", "state_timer"},
                        new Object[]{interstitialStateCode, interstitialWaitTimer, stateTimer});
            }
        }
        else if (rewardedRequested)
        {
            int stateTimer = (int)((System.currentTimeMillis() - rewardedRequestTime) / 1000L);

            bridge.launcherCallWithArray("ads_rewarded_not_ready",
                    new String[]{"stateCode", "wait_timer", "state_timer"},
                    new Object[]{rewardedStateCode, rewardedWaitTimer, stateTimer});
        }

        AndroidBridge.handler.sendEmptyMessage(-1);
    }

    /**
     * Both day loggers send a launcher event whose name ends in the number and post the same
     * number as the message argument.
     */
    public static void logDaysRow(int row)
    {
        bridge.launcherCall("days.row_" + row);
        bridge.postMessage(110, row, null);
    }

    public static void logDay(int day)
    {
        bridge.launcherCall("day_" + day);
        bridge.postMessage(109, day, null);
    }

    public static void logDebug(String[] keys, Object[] values)
    {
        bridge.launcherCallWithArray("debug", keys, values);
    }

    public static void logEvent(String name, String[] keys, Object[] values)
    {
        bridge.launcherCallWithArray(name, keys, values);
    }

    /**
     * The event is logged before the stage increases, so it carries the current streaks. The stage
     * is then incremented and saved, and its new value is posted with message 111.
     */
    public static void onGameComplete(float playSeconds)
    {
        GameState.changed = true;
        GameState.dirty = true;

        bridge.launcherCallWithArray("complete",
                new String[]{"win_streak", "lost_streak", "win_lost", "fps", "win_lost5", "play.sec"},
                new Object[]{GameState.winStreak.getValue(), GameState.lostStreak.getValue(), GameState.winLostFactor.getValue(), fpsSmoother.getValue(), GameState.fpsMean.getMean(), (int)playSeconds});

        GameState.stage.increment();
        GameState.save();
        bridge.postMessage(111, GameState.stage.getValue(), null);
        gameCompletes++;
        AndroidBridge.handler.sendEmptyMessage(150);
    }

    /**
     * Unlike onGameComplete, nothing is saved here; the raised gameFails makes dispose() save.
     */
    public static void onGameFail(int progress, int disk, float playSeconds)
    {
        bridge.launcherCallWithArray("fail",
                new String[]{"win_streak", "lost_streak", "win_lost", "progress", "disk", "fps", "win_lost5", "play.sec"},
                new Object[]{GameState.winStreak.getValue(), GameState.lostStreak.getValue(), GameState.winLostFactor.getValue(), progress, disk, fpsSmoother.getValue(), GameState.fpsMean.getMean(), (int)playSeconds});

        gameFails++;
        AndroidBridge.handler.sendEmptyMessage(152);
    }

    public static void logSecondChance()
    {
        bridge.launcherCall("second_chance");
    }

    public static void onGameStart(String description)
    {
        // "next", "second chance" and "restart" send no start event, but the counters and flags
        // below still update for them.
        if (!description.equals("next") && !description.equals("second chance") && !description.equals("restart"))
            bridge.launcherCallWithData("start", "param", description);

        gameStarts++;
        GameState.actionCount += 1L;
        GameState.changed = true;
        GameState.dirty = true;
        fpsSmoother.reset();
        AndroidBridge.handler.sendEmptyMessage(151);
    }

    public static void logLoad(boolean cloudNull, boolean fileNull, boolean backup, int length)
    {
        // Values follow the key order, so length comes before backup even though the parameters
        // list backup first.
        bridge.launcherCallWithArray("load",
                new String[]{"cloud.null", "file.null", "length", "backup"},
                new Object[]{cloudNull, fileNull, length, backup});
    }

    public static void logAbout()
    {
        bridge.launcherCall("about");
    }

    public static void logDontLike()
    {
        bridge.launcherCall("dont_like");
    }

    public static void logLike()
    {
        bridge.launcherCall("like");
    }

    public static void logNoAds()
    {
        bridge.launcherCall("no_ads");
    }

    public static void logSkins()
    {
        bridge.launcherCall("skins");
    }

    public static void logShaderError(String name, String log, String vertexSource, String fragmentSource)
    {
        bridge.launcherCallWithArray("error_shader",
                new String[]{"name", "log", "vertex", "fragment"},
                new Object[]{name, log, vertexSource, fragmentSource});
    }

    public static void logSkinReady(int id)
    {
        bridge.launcherCallWithData("skin_ready", "id", id);
    }

    public static void logSkinSelect()
    {
        bridge.launcherCall("skin_select");
    }

    /**
     * The native app's page URI is tried first; any exception, such as no activity handling it,
     * falls back to the web page through the bridge.
     */
    public static void openFacebook()
    {
        bridge.launcherCall("facebook");
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000001/"));
            AndroidBridge.context.startActivity(intent);
        }
        catch (Exception e)
        {
            bridge.openUri("https://www.facebook.com/acmegames");
        }
    }

    public static void openTwitter()
    {
        bridge.launcherCall("twitter");
        Gdx.net.openURI("https://twitter.com/acmegames");
    }

    /**
     * The failure is always logged, with skuId under reason_id and description under reason_text.
     * Only a purchase that was in progress re-enables ads (unless no-ads is owned) and is counted
     * as a failure; the flag is cleared either way.
     */
    public static void onPurchaseFailed(int purchaseType, int skuId, String description)
    {
        bridge.launcherCallWithArray("iap:failed",
                new String[]{"sku_type_id", "reason_id", "reason_text"},
                new Object[]{purchaseType, skuId, description});

        if (purchaseInProgress)
        {
            if (purchaseState.getValue() != 1920)
                showAd(true);

            failedPurchaseCount++;
        }

        purchaseInProgress = false;
    }

    /**
     * Types 0 and 1 unlock no-ads and send the hide message through showAd(false). Type 2 sets the
     * skin bit, for example sku 3 gives mask 8, and Java masks the shift to five bits, so sku 32
     * sets bit 0. Any other type is only logged and counted.
     */
    public static void onPurchaseComplete(int purchaseType, int sku)
    {
        if (purchaseType == 0 || purchaseType == 1)
        {
            unlockNoAds();
            showAd(false);
        }
        else if (purchaseType == 2)
        {
            GameState.skinBits.setBits(1 << sku);
        }

        bridge.launcherCallWithArray("iap:complete",
                new String[]{"sku_type_id", "sku_product_id"},
                new Object[]{purchaseType, sku});

        completePurchaseCount++;
        purchaseInProgress = false;
    }

    /**
     * Does nothing while a purchase is in progress; otherwise it logs the start and posts message
     * 100.
     */
    public static void startPurchase()
    {
        if (!purchaseInProgress)
        {
            purchaseInProgress = true;
            int isSubscription = (noAdsState.getValue() != 1920) ? 0 : 1;
            bridge.launcherCallWithArray("iap:start",
                    new String[]{"what", "id"},
                    new Object[]{"no_ads", isSubscription});

            AndroidBridge.handler.sendEmptyMessage(100);
            startPurchaseCount++;
        }
    }

    /**
     * Marks a purchase as in progress, so startPurchase is ignored until completion or failure;
     * message 101 is posted every time.
     */
    public static void onPurchasePending()
    {
        if (!purchaseInProgress)
            purchaseInProgress = true;

        AndroidBridge.handler.sendEmptyMessage(101);
    }

    /**
     * Only the first unlock changes state and notifies the screen; repeated calls do nothing.
     */
    public static void unlockNoAds()
    {
        // 1920 marks the no-ads purchase
        if (purchaseState.getValue() != 1920)
        {
            purchaseState.setValue(1920);
            GameState.noAds = true;
            GameState.dirty = true;

            if (activeScreen != null)
                activeScreen.onNoAdsPurchased();
        }
    }

    public static boolean isIos() { return platform == 1; }

    /**
     * A vibroState of 100 turns vibration off even when the device has a vibrator.
     */
    public static boolean canVibrate()
    {
        return vibroState != 100 && Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator);
    }

    /**
     * Platform 1 posts a fixed numeric id with message 113, the same message openUrl uses for URLs
     * that start with digits; every other platform opens the store search URI.
     */
    public static void openMoreGames(int place)
    {
        bridge.launcherCallWithData("more_games", "place", place);

        if (platform != 1)
        {
            bridge.openUri(storeSearchUrls[0]);
        }
        else
        {
            long appId = 974683094L;
            bridge.postMessage(113, 0, appId);
        }
    }

    /**
     * Indexed by platform, so values outside 0..2 throw ArrayIndexOutOfBoundsException.
     */
    public static void openPrivacy()
    {
        bridge.launcherCall("visit_privacy");
        Gdx.net.openURI(privacyUrls[platform]);
    }

    public static void openSite(int placeId)
    {
        bridge.launcherCallWithData("visit_site", "place_id", placeId);
        Gdx.net.openURI(websiteUrls[platform]);
    }

    /**
     * Without no-ads, true sends messages 0 then 3 in that order and false sends 1. Once
     * purchaseState is 1920, message 1 is sent whatever show says.
     */
    public static void showAd(boolean show)
    {
        if (purchaseState.getValue() != 1920)
        {
            if (show)
            {
                AndroidBridge.handler.sendEmptyMessage(0);
                AndroidBridge.handler.sendEmptyMessage(3);
            }
            else
            {
                AndroidBridge.handler.sendEmptyMessage(1);
            }

            return;
        }

        AndroidBridge.handler.sendEmptyMessage(1);
    }

    /**
     * Sounds are resumed every time, before the active screen is notified.
     */
    public static void onAdClosed()
    {
        Assets.resumeSounds();

        if (GameState.musicOn)
        {
        }

        {
            if (activeScreen != null )
                activeScreen.onAdClosed();
        }
    }

    /**
     * A rateUrl longer than four characters wins. Otherwise platform 0 opens its review URI,
     * platform 1 posts message 112, and any other platform only logs.
     */
    public static void rateApp()
    {
        bridge.launcherCall("rate");

        if (rateUrl != null && rateUrl.length() > 4)
        {
            Gdx.net.openURI(rateUrl);
        }
        else
        {
            int p = platform;
            if (p == 0)
                Gdx.net.openURI(reviewUrls[p]);
            else if (p == 1)
                bridge.postMessage(112, 0, null);
        }
    }

    public static void onAdShown()
    {
        if (activeScreen != null)
            activeScreen.onAdShown();

    }

    /**
     * Skipped while interstitialRequestPending is set, and at most once per 20 seconds. The
     * timestamp and flag are set on the calling thread, so a repeat call inside the window returns
     * at once; the post itself runs on a new thread.
     */
    public static void requestInterstitial(final int delaySeconds)
    {
        if (!interstitialRequestPending)
        {
            if (System.currentTimeMillis() - lastInterstitialRequest > 20000L)
            {
                lastInterstitialRequest = System.currentTimeMillis();
                interstitialRequested = true;
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bridge.postMessage(5, delaySeconds, null);
                    }
                })).start();
            }
        }
    }

    /**
     * AndroidBridge.context must be the AndroidLauncher activity; any other context throws
     * ClassCastException.
     */
    public static void requestLauncherAction()
    {
        ((AndroidLauncher) AndroidBridge.context).handleGameRequest();
    }

    public static void shareGame(String message)
    {
        bridge.launcherCall("share");

        int p = platform;
        // With two entries here, only platforms 0 and 1 get past this line.
        String url = shareUrls[p];
        String tags = "";
        String[] hashTags = {"", "#games ", "", "#acmegames "};

        // Slots 0 and 2 get platform tags; on other platforms they stay empty strings.
        if (p == 0)
        {
            hashTags[0] = "#androidgames ";
            hashTags[2] = "#android ";
        }
        else if (p == 1)
        {
            hashTags[0] = "#iosgames ";
            hashTags[2] = "#ios ";
        }

        // Add hash tags while the text stays within 140 characters
        // The +5 and the +1 per tag reserve room for separators within a 140-character budget.
        // Example: a 100-character url and a 20-character message give 125; "#androidgames " (14)
        // fits under the remaining 15, after which nothing else does.
        int totalLength = url.length() + message.length() + 5;

        // Each tag is tried even after an earlier one did not fit, so a shorter later tag can
        // still be added.
        for (int i = 0; i < 4; i++)
        {
            if (140 - totalLength > hashTags[i].length())
            {
                tags = tags + hashTags[i];
                totalLength = hashTags[i].length() + 1 + totalLength;
            }
        }

        // language 0 uses the English chooser title; any other value uses the alternative one.
        String title = GameState.language == 0 ? "Select app to share the game"
                : "\u0413\u0434\u0435 \u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0440\u0430\u0441\u0441\u043a\u0430\u0437\u0430\u0442\u044c \u043e\u0431 \u0438\u0433\u0440\u0435";

        // The shared text is the message, the URL and the tags, joined by spaces.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", message + " " + url + " " + tags);
        intent.setType("text/plain");

        try
        {
            AndroidBridge.context.startActivity(Intent.createChooser(intent, title));
        }
        catch (ActivityNotFoundException e)
        {
            // No handler for the share intent is only logged.
            Log.w("Acme Game5", "shareUs: Activity Not Found");
        }
    }

    /**
     * Runs only when vibroState is not 100 and GameState.vibroMode is positive. Platform 1 posts
     * message 114; other platforms vibrate for vibroShortMs and ignore any exception.
     */
    public static void vibrateShort()
    {
        if (vibroState != 100 && GameState.vibroMode > 0)
        {
            if (platform != 1)
            {
                try {
                    Gdx.input.vibrate(vibroShortMs);
                } catch (Exception e) {
                }
            }
            else
            {
                AndroidBridge.handler.sendEmptyMessage(114);
            }
        }
    }

    /**
     * Same gate as vibrateShort, using vibroMediumMs or message 115.
     */
    public static void vibrateMedium()
    {
        if (vibroState != 100 && GameState.vibroMode > 0)
        {
            if (platform != 1)
            {
                try {
                    Gdx.input.vibrate(vibroMediumMs);
                } catch (Exception e) {
                }
            }
            else
            {
                AndroidBridge.handler.sendEmptyMessage(115);
            }
        }
    }

    /**
     * Same gate as vibrateShort, using vibroLongMs or message 116.
     */
    public static void vibrateLong()
    {
        if (vibroState != 100 && GameState.vibroMode > 0)
        {
            if (platform != 1)
            {
                try {
                    Gdx.input.vibrate(vibroLongMs);
                } catch (Exception e) {
                }
            }
            else
            {
                AndroidBridge.handler.sendEmptyMessage(116);
            }
        }
    }

    /**
     * A throttled request is started when none is ready, but the flag is returned as it stands, so
     * this call's own request cannot change the result.
     */
    public static boolean isRewardedAvailable()
    {
        requestRewarded(0);
        return rewardedReady;
    }

    /**
     * Same 20-second throttle as requestInterstitial, but gated on rewardedReady instead of a
     * pending flag.
     */
    public static void requestRewarded(final int delaySeconds)
    {
        if (!rewardedReady)
        {
            if (System.currentTimeMillis() - lastRewardedRequest > 20000L)
            {
                lastRewardedRequest = System.currentTimeMillis();
                rewardedRequested = true;
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bridge.postMessage(7, delaySeconds, null);
                    }
                })).start();
            }
        }
    }

    /**
     * rewardId goes to the bridge as the argument of message 6.
     */
    public static void showRewarded(int rewardId)
    {
        bridge.postMessage(6, rewardId, null);
    }

    /**
     * Acts only after pause(); the screen resumes before continuous rendering is turned back on.
     */
    public void resume()
    {
        System.out.println("Game.resume() - set game resume. Game." + this);

        if (paused)
        {
            paused = false;

            long durationMs = 0L;
            if (pauseStartTime > 0L)
            {
                durationMs = System.currentTimeMillis() - pauseStartTime;
            }

            if (activeScreen != null)
                activeScreen.resume();

            Gdx.graphics.setContinuousRendering(true);

            if (GameState.musicOn)
            { }

            if (!soundSuppressedOnPause)
                Assets.resumeSounds();
        }
    }

    /**
     * The orthographic camera centred at (600, 960) shows the design rectangle 0..1200 by 0..1920.
     * The perspective camera sits at the origin looking along +z with y up.
     */
    public void create()
    {
        orthoCamera.viewportWidth = 1200;
        orthoCamera.viewportHeight = 1920;
        orthoCamera.position.set(600.0f, 960.0f, 0);
        orthoCamera.update();
        perspCamera.fieldOfView = 55;
        perspCamera.viewportWidth = 1200;
        perspCamera.viewportHeight = 1920;
        perspCamera.near = 0.1f;
        perspCamera.far = 2000.0f;
        perspCamera.position.set(0.0f, 0.0f, 0.0f);
        perspCamera.lookAt(0, 0, 1);
        perspCamera.up.x = 0;
        perspCamera.up.y = 1;
        perspCamera.up.z = 0;
        perspCamera.update();

        // Platform 1 skips the memory read, leaving memoryMb unchanged.
        if (platform != 1)
        {
            int mem = 0;
            // Total memory in MB from the first line of /proc/meminfo
            synchronized (RandomSource.class)
            {
                long res;
                try {
                    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                    String line = reader.readLine();
                    reader.close();
                    line = line.split(" kB")[0];
                    String[] tokens = line.split(" ");
                    // A first line such as "MemTotal:  3882000 kB" becomes "MemTotal:  3882000";
                    // the last space-separated token, 3882000 kB, is divided by 1024 below to give
                    // 3791 MB.
                    res = Long.parseLong(tokens[(tokens.length - 1)]);
                } catch (Exception e) {
                    e.printStackTrace();
                    res = 0;
                    res = Math.round(res / 1024);
                    mem = (int) res;
                }

                res = Math.round(res / 1024);
                mem = (int) res;
            }

            memoryMb = mem;
        }

        try
        {
            screenWidth = Gdx.app.getGraphics().getBackBufferWidth();
            screenHeight = Gdx.app.getGraphics().getBackBufferHeight();

            // Swapping keeps the portrait order whatever orientation the back buffer reports, so
            // viewAspect is at most 1.
            if (screenWidth > screenHeight)
            {
                int t = screenWidth;
                screenWidth = screenHeight;
                screenHeight = t;
            }

            viewAspect = (float)screenWidth / (float)screenHeight;

            // For a 1080x1920 buffer, screenToDesignX is 1200/1080, about 1.11, and
            // designToScreenX is its inverse, 0.9.
            screenToDesignX = 1200.0f / screenWidth;
            screenToDesignY = 1920.0f / screenHeight;
            designToScreenX = screenWidth / 1200.0f;
            designToScreenY = screenHeight / 1920.0f;

            lowEndGpu = false;

            // The match is case-insensitive on the upper-cased strings. An exception anywhere in
            // this block leaves the fields already assigned before it.
            if (Gdx.gl20 != null)
            {
                String renderer = Gdx.gl20.glGetString(GL20.GL_RENDERER);
                String vendor = Gdx.gl20.glGetString(GL20.GL_VENDOR);

                if ((renderer != null && renderer.toUpperCase().contains("GC1000")) ||
                    (vendor != null && vendor.toUpperCase().contains("VIVANTE")))
                {
                    lowEndGpu = true;
                }
            }

        } catch (Exception e) {
        }

        // Null GL strings become "empty" inside DeviceInfo. The order is version, vendor,
        // renderer, matching glVersion, glVendor, glRenderer.
        DeviceInfo deviceInfo = new DeviceInfo(memoryMb, Gdx.gl.glGetString(GL20.GL_VERSION),
                Gdx.gl.glGetString(GL20.GL_VENDOR),
                Gdx.gl.glGetString(GL20.GL_RENDERER));

        // Posted before GameState is filled, so the bridge receives only hardware data here.
        bridge.postMessage(102, 0, deviceInfo);

        // Any batch from an earlier create() is disposed before the new one replaces it.
        if (spriteBatch != null)
        {
            spriteBatch.dispose();
            spriteBatch = null;
        }

        spriteBatch = new SpriteBatch();
        scratchVector = new Vector3();

        // Defaults are written only when loadState is negative; a loaded state is left as it is.
        if (GameState.loadState < 0)
        {
            GameState.loadState = 0;
            GameState.runCount = 0L;
            GameState.actionCount = 0L;
            GameState.likeInterval = defaultLikeInterval;
            GameState.daysCounter.add(4);
            GameState.dayInRowCounter.add(5);
            GameState.stage.add(3);
            GameState.score.add(3L);
            GameState.bestScore.add(3L);
            GameState.bestDayScore.add(3L);
            GameState.lastScore.add(3L);
            GameState.spareCounter.add(3);
            GameState.initialSpareCounter.add(3);
            GameState.coins.add(3);
            GameState.winStreak.add(11);
            GameState.lostStreak.add(11);
            GameState.winLostFactor.add(11);

            GameState.currentSkin.reset();
            GameState.skinBits.reset();

            // An existing array is reused, but every slot up to skinCount is replaced with a new
            // Slot.
            if (GameState.skinSlots == null)
            {
                GameState.skinSlots = new Slot[GameState.skinCount];
            }

            for (int i = 0; i < GameState.skinCount; i++)
            {
                GameState.skinSlots[i] = new Slot();
            }

            // Cleared so the freshly defaulted state does not count as a change to save.
            GameState.changed = false;
            GameState.dirty = false;

            // Language 1 follows the russianLocale flag passed to the constructor; shareGame picks
            // its English chooser title only for language 0.
            if (!russianLocale)
                GameState.language = 0;
            else
                GameState.language = 1;

            // Example: 3791 MB with no GPU flag gives uiLimit 3, while a memory read of 0 gives 0.
            if (memoryMb < 700 || lowEndGpu)
                GameState.uiLimit = 0;
            else
                GameState.uiLimit = 3;
        }

        // ScreenSetup is initialised before the first screen is built. The intro screen is
        // assigned directly, not through pushScreen, so frameTimes is not cleared.
        ScreenSetup.initialize();

        activeScreen = new IntroScreen();
    }

    /**
     * Saves only when a round ended in this run, then disposes both screens, the assets and the
     * batch, in that order.
     */
    public void dispose()
    {
        if ((gameCompletes != 0) || (gameFails != 0))
            GameState.save();

        System.out.println("Game#11: Game.dispose() by system");

        if (activeScreen != null)
            activeScreen.dispose();

        if (nextScreen != null)
            nextScreen.dispose();

        activeScreen = null;
        nextScreen = null;

        Assets.disposeAll();

        if (spriteBatch != null)
        {
            spriteBatch.dispose();
            spriteBatch = null;
        }
    }

    /**
     * Stores the bridge and platform and creates both cameras, which create() depends on.
     */
    public App(AndroidBridge bridge, int platformId, boolean russian)
    {
        super(2);

        App.bridge = bridge;
        orthoCamera = new OrthographicCamera();
        perspCamera = new PerspectiveCamera();
        platform = platformId;
        russianLocale = russian;
        System.out.println("Default locale:" + Locale.getDefault().toString());
        System.out.println("\nSetting default locale to US");
        // A US default locale makes later locale-sensitive calls, such as the toUpperCase used for
        // the GPU strings in create(), follow US rules.
        Locale.setDefault(new Locale("en", "US"));
        System.out.println("New default locale:" + Locale.getDefault().toString());

        synchronized(lock)
        {
            inputMultiplexer = new SafeInputMultiplexer();
        }

        // Screens are static, so any left from a previous App instance are disposed here.
        if (activeScreen != null)
        {
            activeScreen.dispose();
            activeScreen = null;
        }

        if (nextScreen != null)
        {
            nextScreen.dispose();
            nextScreen = null;
        }
    }
}
