/*
 * Receives the result of a rewarded ad load for an AdManager. A failure records its code and time
 * in App, may log it, and asks the owner to load again. A success attaches the owner's full-screen
 * callback, stores the ad and marks it ready.
 */
package com.vellelia.game11;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

class RewardedLoadCallback extends RewardedAdLoadCallback
{
    final AdManager owner;

    RewardedLoadCallback(AdManager adManager)
    {
        owner = adManager;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
        super.onAdFailedToLoad(loadAdError);
        // App keeps the error code and the time of this failed attempt.
        App.rewardedStateCode = loadAdError.getCode();
        App.rewardedRequestTime = System.currentTimeMillis();

        // A failure is logged only when rewardedFirstUnit is off.
        if (LauncherMessageHandler.logRewardedErrors)
        {
            if (!AdManager.rewardedFirstUnit)
            {
                try
                {
                    owner.launcher.logEventWithParams("ads_rewarded_failed",
                        new String[]{"errorCode", "description"},
                        new Object[]{loadAdError.getCode(), loadAdError.getMessage()});
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // With rewardedFirstUnit set, loading is retried at once. Otherwise it is retried after 10
        // seconds.
        if (AdManager.rewardedFirstUnit)
        {
            owner.loadRewarded(false);
        }
        else
        {
            owner.scheduleRewarded(10000L);
        }
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd)
    {
        // The show callback is attached before the ad is stored and flagged ready. The state code
        // is set to -700 along with the time of the load.
        rewardedAd.setFullScreenContentCallback(owner.rewardedFullScreenCallback);
        owner.rewardedAd = rewardedAd;
        App.rewardedReady = true;
        App.rewardedStateCode = -700;

        App.rewardedRequestTime = System.currentTimeMillis();
    }
}
