package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' init status (see MobileAds in stubs/): there are no adapters. */
public interface InitializationStatus {
}
