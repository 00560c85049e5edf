package com.microsoft.appcenter.analytics;

import android.app.Application;

/** Stand-in for App Center Analytics (not served here): started by the app, sends nothing anywhere. */
public final class Analytics {
    public Analytics(Application app) {
    }
}
