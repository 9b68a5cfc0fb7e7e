package com.vellelia.game11;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Basic ad listener.
 */
class BannerLoadListener extends AdListener
{
	final AdManager outer;

	BannerLoadListener(AdManager v)
	{
		outer = v;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError errorCode)
	{
		super.onAdFailedToLoad(errorCode);
		// Cleared on every failure; the failure is logged only when analytics are enabled.
		AdManager.banner0Enabled = false;
		OrthographicCamera camera = App.orthoCamera;
		errorCode.getCode();
		if (LauncherMessageHandler.flagOne)
		this.outer.launcher.logEventWithParam("ads_banner_failed", "errorCode", errorCode.getCode());
	}

	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		AdManager.banner0Enabled = true;
		OrthographicCamera camera = App.orthoCamera;
	}
}
