package com.microsoft.appcenter.crashes;

import android.app.Application;

/** Stand-in for App Center Crashes (not served here): started by the app, reports nothing anywhere. */
public final class Crashes {
    public Crashes(Application app) {
    }
}
