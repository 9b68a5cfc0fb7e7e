/*
 * Tracks banner 1 in the static AdManager.banner1Enabled; each failure also reloads banner 0 if it
 * isn't loaded and schedules another banner 1 attempt.
 */
package com.vellelia.game11;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class BannerRetryListener extends AdListener
{
	final AdManager adManager;

	BannerRetryListener(AdManager manager)
	{
		adManager = manager;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError error)
	{
		super.onAdFailedToLoad(error);
		AdManager.banner1Enabled = false;
		// Banner 0 is reloaded only when it exists and isn't marked loaded.
		if (this.adManager.banner0 != null && !AdManager.banner0Enabled)
			this.adManager.banner0.loadAd(this.adManager.createAdRequest("BANNER B0"));
		// Only failures reschedule, so a successful load ends the retry cycle.
		this.adManager.scheduleBanner1(20000L);
	}

	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		AdManager.banner1Enabled = true;
	}
}
