// Stand-in for Google Mobile Ads SDK: the error value handed to the load callbacks.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
