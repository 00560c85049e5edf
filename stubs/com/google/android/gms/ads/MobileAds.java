package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads (not served by the registries here): no ad network is reached;
 * initialize marks the SDK started and reports completion at once.
 */
public final class MobileAds {
    private static volatile boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        // Completes at once and synchronously, whereas Google Mobile Ads calls the listener
        // asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
