// Stand-in for Google Mobile Ads SDK: SDK start-up and settings. Everything answers on the main looper, like the SDK.
// Set failLoads to make every ad load fail with "no fill" (the "ad not ready" paths).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** When true, every banner, interstitial and rewarded load fails with code 3 (no fill). */
    public static volatile boolean failLoads = false;

    private static final int ERROR_CODE_NO_FILL = 3;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Completes at once, with an empty status.
        post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /**
     * Ignored; the SDK applies it to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.");
    }
}
