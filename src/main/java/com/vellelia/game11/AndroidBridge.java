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
	 * These are shared by all instances and must be set before use. The three launcherCall methods
	 * cast context to AndroidLauncher.
	 */
	static Context context;
	static Handler handler;

	public AndroidBridge(int numAds) {
	}


	public void openUri(String u) {
		try {
			Uri uri = Uri.parse(u);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Log.w("WARLOCK TAG11", "openUri: Activity Not Found");
		}
	}

	public void launcherCall(final String mtdName) {
		((AndroidLauncher)context).logEvent(mtdName);
	}
	public void launcherCallWithData(final String mtdName, final String key, final Object value) {
		((AndroidLauncher)context).logEventWithParam(mtdName, key, value);
	}
	public void launcherCallWithArray(final String mtdName, final String[] keyArr, final Object[] valueArr) {
		((AndroidLauncher)context).logEventWithParams(mtdName, keyArr, valueArr);
	}

	public void postMessage(int what, int arg1, Object obj) {
		Message m = new Message();
		m.what = what;
		m.arg1 = arg1;
		m.obj = obj;
		// The message is queued and runs later on the handler's thread, not inside this call.
		handler.sendMessage(m);
	}

	// The launcher's message switch and lifecycle reach these; AdManager implements them.
	abstract boolean isReady(int id);
	abstract boolean handleMessage(Message msg);
	abstract void onRequest(int delay);
	abstract void onResult(int delay);
	abstract void onStart();
	abstract void onStop();
	abstract void onPause();
	abstract void onError(int delay);
}
