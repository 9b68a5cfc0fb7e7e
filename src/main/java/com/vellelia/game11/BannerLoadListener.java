/*
 * Tracks whether banner 0 loaded by setting the shared static AdManager.banner0Enabled from the ad
 * callbacks, and on failure logs the error code when banner error logging is on.
 */
package com.vellelia.game11;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Basic ad listener.
 */
class BannerLoadListener extends AdListener
{
	final AdManager adManager;

	BannerLoadListener(AdManager manager)
	{
		adManager = manager;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError error)
	{
		super.onAdFailedToLoad(error);
		// Cleared on failure so the banner 1 retry path sees that banner 0 needs reloading.
		AdManager.banner0Enabled = false;
		if (LauncherMessageHandler.logBannerErrors)
		this.adManager.launcher.logEventWithParam("ads_banner_failed", "errorCode", error.getCode());
	}

	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		AdManager.banner0Enabled = true;
	}
}
