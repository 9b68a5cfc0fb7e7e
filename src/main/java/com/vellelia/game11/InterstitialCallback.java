/*
 * Reacts to the full-screen events of an interstitial ad owned by an AdManager. On dismissal it
 * marks the ad not ready, works out a reload delay and schedules the next interstitial before
 * telling App the ad closed. A failed show is logged when logInterstitialErrors is set, and for
 * some error codes it drops the ad and retries after three seconds.
 */
package com.vellelia.game11;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialCallback extends FullScreenContentCallback
{
    final AdManager owner;

    InterstitialCallback(AdManager adManager)
    {
        owner = adManager;
    }

    // Ad dismissed fullscreen content.
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Called when fullscreen content has been dismissed.
        App.interstitialReady = false;

        // The delay is in seconds and stays 0 when no branch applies, for instance when
        // GameState.getDays() is below 1. An interstitialLoadDelay of -1 uses half the break
        // interval for the current day tier, so with breakIntervalMid at 90 on day 2 the delay is
        // 45 s. Below -1, the value is added to the full interval, so 90 with -10 gives 80 s. A
        // value of zero or above is used as is.
        int delaySeconds = 0;

        if (AndroidLauncher.interstitialLoadDelay == -1)
        {
            if (GameState.getDays() == 1)
            {
                delaySeconds = (App.breakIntervalLow.getValue() / 2);
            }
            else
            {
                if (GameState.getDays() == 2)
                {
                    delaySeconds = (App.breakIntervalMid.getValue() / 2);
                }
                else
                {
                    if (GameState.getDays() > 2)
                    {
                        delaySeconds = (App.breakIntervalHigh.getValue() / 2);
                    }
                }
            }
        }
        else
        {
            if (AndroidLauncher.interstitialLoadDelay < -1)
            {
                if (GameState.getDays() == 1)
                {
                    delaySeconds = App.breakIntervalLow.getValue() + AndroidLauncher.interstitialLoadDelay;
                }
                else
                {
                    if (GameState.getDays() == 2)
                    {
                        delaySeconds = App.breakIntervalMid.getValue() + AndroidLauncher.interstitialLoadDelay;
                    }
                    else
                    {
                        if (GameState.getDays() > 2)
                        {
                            delaySeconds = App.breakIntervalHigh.getValue() + AndroidLauncher.interstitialLoadDelay;
                        }
                    }
                }
            }
            else
            {
                delaySeconds = AndroidLauncher.interstitialLoadDelay;
            }
        }

        // The scheduler takes milliseconds, so 45 seconds becomes 45000.
        owner.scheduleInterstitial(delaySeconds * 1000);
        App.onAdClosed();
    }

    // Ad failed to show fullscreen content.
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
        if (LauncherMessageHandler.logInterstitialErrors)
        {
            try
            {
                owner.launcher.logEventWithParams("ads_interstitial_failed",
                    new String[]{"errorCode", "description"},
                    new Object[]{adError.getCode(), adError.getMessage()});
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Codes 0, 1 and 4 drop the ad, mark it not ready and schedule a new one after 3000 ms.
        // Every other code leaves the ad and its ready flag as they were.
        switch (adError.getCode())
        {
        case 1:
        case 4:
        case 0:
            owner.interstitialAd = null;
            App.interstitialReady = false;
            owner.scheduleInterstitial(3000L);
            break;

        case 2:
        case 3:
        case 5:
        default:
            break;
        }
    }

    @Override
    public void onAdImpression()
    {
        // Called when an impression is recorded for an ad.
        super.onAdImpression();
    }

    // Ad showed fullscreen content.
    @Override
    public void onAdShowedFullScreenContent()
    {
        // Called when the ad is shown.
        // Set the ad reference to null so you don't show the ad a second time.
        owner.interstitialAd = null;
        App.onAdShown();
    }
}
