package com.vellelia.game11;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class RewardedShowCallback extends FullScreenContentCallback
{
    final AdManager owner;

    RewardedShowCallback(AdManager adManager)
    {
        owner = adManager;
    }

    // Ad dismissed fullscreen content.
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Converts rewardedLoadDelay from seconds to milliseconds before scheduling the next load.
        owner.scheduleRewarded(AndroidLauncher.rewardedLoadDelay * 1000);
        App.onAdClosed();
    }

    // Ad failed to show fullscreen content.
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
        if (LauncherMessageHandler.logRewardedErrors)
        {
            try
            {
                owner.launcher.logEventWithParams("ads_rewarded_failed",
                    new String[]{"errorCode", "description"},
                    new Object[]{adError.getCode(), adError.getMessage()});
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Codes 0, 1 and 4 drop the ad, clear readiness and retry after 5 seconds. Other codes
        // keep the ad reference.
        switch (adError.getCode())
        {
        case 1:
        case 4:
        case 0:
            owner.rewardedAd = null;
            App.rewardedReady = false;
            owner.scheduleRewarded(5000L);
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
        owner.rewardedAd = null;
        // The screen is hidden only after the ad reference is cleared.
        App.onAdShown();
    }
}
