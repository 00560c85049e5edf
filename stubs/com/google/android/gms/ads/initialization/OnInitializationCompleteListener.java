package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' init listener (see MobileAds in stubs/). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
