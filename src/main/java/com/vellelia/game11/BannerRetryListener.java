package com.vellelia.game11;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class BannerRetryListener extends AdListener
{
	final AdManager outer;

	BannerRetryListener(AdManager v)
	{
		outer = v;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError errorCode)
	{
		super.onAdFailedToLoad(errorCode);
		AdManager.banner1Enabled = false;
		errorCode.getCode();
		// Retries banner0 only if it exists and is not already showing, then always schedules
		// banner1 again.
		if (this.outer.banner0 != null && !AdManager.banner0Enabled)
			this.outer.banner0.loadAd(this.outer.createAdRequest("BANNER B0"));
		this.outer.scheduleBanner1(20000L);
	}

	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		AdManager.banner1Enabled = true;
	}
}
