/*
 * Forwards requests from shared game code to Android: it opens URLs through a view intent, passes
 * analytics events to AndroidLauncher by casting the static context, and queues messages on the
 * static handler. Both static fields must be set before these methods run, and subclasses supply
 * the ad operations.
 */
package com.vellelia.game11;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class AndroidBridge {
	/**
	 * Shared by every instance, and the event methods cast it to AndroidLauncher, so it must be
	 * that activity.
	 */
	static Context context;
	static Handler handler;

	public AndroidBridge(int numAds) {
	}


	public void openUri(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			// Only a URL with no app to handle it is caught here, and it just logs a warning.
			Log.w("WARLOCK TAG11", "openUri: Activity Not Found");
		}
	}

	public void launcherCall(final String eventName) {
		((AndroidLauncher)context).logEvent(eventName);
	}
	public void launcherCallWithData(final String eventName, final String key, final Object value) {
		((AndroidLauncher)context).logEventWithParam(eventName, key, value);
	}
	public void launcherCallWithArray(final String eventName, final String[] keys, final Object[] values) {
		((AndroidLauncher)context).logEventWithParams(eventName, keys, values);
	}

	/**
	 * Each call builds a new Message, which the shared handler then processes on its own looper's
	 * thread.
	 */
	public void postMessage(int what, int arg1, Object obj) {
		Message m = new Message();
		m.what = what;
		m.arg1 = arg1;
		m.obj = obj;
		handler.sendMessage(m);
	}

	// The launcher's message switch and lifecycle reach these; AdManager implements them.
	abstract boolean showRewarded(int id);
	abstract boolean showBanner(Message msg);
	abstract void loadBannerAfter(int delay);
	abstract void loadInterstitialAfter(int delay);
	abstract void pauseAds();
	abstract void resumeAds();
	abstract void reloadRewardedIfNone();
	abstract void loadRewardedAfter(int delay);
}
