/*
 * Application subclass. Its initServices starts the Analytics and Crashes services and adds an
 * AppListener to the shared ListenerHub. Its onCreate first runs the base class setup and then,
 * only in the main process, installs lifecycle tracking and error logging, marks the app ready,
 * starts the ads SDK, loads the saved vibration setting and sets a default hook.
 */
package com.welsavex.roundphotomaker.app;

import com.google.android.gms.ads.MobileAds;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.welsavex.base.ActivityLifecycleAdapter;
import com.welsavex.base.AdsInitListener;
import com.welsavex.base.AppHooks;
import com.welsavex.base.AppListener;
import com.welsavex.base.AppModule;
import com.welsavex.base.AppState;
import com.welsavex.base.DefaultHook;
import com.welsavex.base.ErrorLogger;
import com.welsavex.base.HapticSettings;
import com.welsavex.base.LifecycleHandler;
import com.welsavex.base.ListenerHub;
import com.welsavex.base.PreferencesManager;
import com.welsavex.base.ProcessUtils;
import com.welsavex.base.ServiceStarter;
import com.welsavex.base.app.BaseApp;

public final class MakerApp extends BaseApp {

    @Override
    public final void initServices() {
        Class[] services = new Class[]{Analytics.class, Crashes.class};
        ServiceStarter starter = ServiceStarter.getInstance();
        // The start call runs while holding the starter's monitor, so it cannot overlap other code
        // that synchronizes on the same instance.
        synchronized (starter) {
            starter.start(this, services);
        }
        ListenerHub.INSTANCE.listeners.add(new AppListener());
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // 仅在主进程中初始化
        if (AppModule.getContext().getPackageName().equals(ProcessUtils.getProcessName())) {
            // The main process is the one whose name equals the package name, and every other
            // process of the app skips this whole block.
            final LifecycleHandler instance = new LifecycleHandler(20);
            registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter(instance));
            ErrorLogger.install(new Object[0]);
            AppState.ready = true;

            MobileAds.initialize(AppModule.getContext(), new AdsInitListener());

            // Vibration counts as enabled when the preference has never been saved.
            HapticSettings.vibrateEnabled = PreferencesManager.get("").prefs.getBoolean("is_enable_vibrate", true);
            AppHooks.hook = new DefaultHook(22);
        }
    }

}
