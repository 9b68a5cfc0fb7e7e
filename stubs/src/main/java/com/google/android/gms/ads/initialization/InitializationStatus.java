// Stand-in for Google Mobile Ads SDK: the status handed to the initialization listener (nothing read from it).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
