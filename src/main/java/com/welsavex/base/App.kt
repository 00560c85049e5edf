/*
 * Process-wide holders and small Application helpers: a static application context, a process-name
 * lookup, a bounded list of live activities fed by lifecycle callbacks, an Rx error handler that
 * logs, and a singleton that builds each service class once. AppModule.context is lateinit, so it
 * must be assigned before anything reads it. The lifecycle adapter adds an activity on create and
 * removes it on destroy, so LifecycleHandler holds at most max of the newest ones.
 */
package com.welsavex.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.io.File

/** Holds the application context. */
object AppModule {
    @JvmStatic
    lateinit var context: Context
}

object ProcessUtils {
    /**
     * From API 28 the platform call gives the name. Before that, /proc/self/cmdline is read, and
     * the NUL bytes it ends with are trimmed off.
     */
    @JvmStatic
    fun getProcessName(): String =
        if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else File("/proc/self/cmdline").readText().trimEnd('\u0000')
}

/** The live activities, at most [max]. */
class LifecycleHandler(private val max: Int) {
    val activities = ArrayDeque<Activity>()

    fun add(activity: Activity) {
        activities.addLast(activity)
        // Oldest first: with max 3, adding a fourth activity drops the first one added.
        if (activities.size > max) activities.removeFirst()
    }
}

class ActivityLifecycleAdapter(private val handler: LifecycleHandler) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = handler.add(activity)
    override fun onActivityDestroyed(activity: Activity) {
        // Removes by equality; an activity that add already evicted is simply not found.
        handler.activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/**
 * The args parameter is not read. Once installed, undeliverable Rx errors are logged under the tag
 * instead of being rethrown.
 */
object ErrorLogger {
    /** Rx errors that reach no observer are logged, not thrown. */
    @JvmStatic
    fun install(args: Array<Any>) = RxJavaPlugins.setErrorHandler { Log.e("ErrorLogger", "undeliverable", it) }
}

object AppState {
    @JvmField var ready = false
}

class AdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        Log.d("AdsInitListener", "ads initialized")
    }
}

object AppHooks {
    @JvmField var hook: DefaultHook? = null
}

class DefaultHook(val kind: Int)

/** Starts each analytics or crash service once. */
class ServiceStarter private constructor() {
    val services = LinkedHashMap<Class<*>, Any>()

    fun start(app: Application, classes: Array<Class<*>>) {
        // getOrPut keys by class, so a class repeated in the array or passed again later is built
        // only once. Each class needs a public constructor taking Application, else getConstructor
        // throws and the classes after it are not started.
        for (cls in classes) services.getOrPut(cls) { cls.getConstructor(Application::class.java).newInstance(app) }
    }

    companion object {
        /**
         * The one instance getInstance returns; the private constructor allows no other.
         */
        private val instance = ServiceStarter()

        @JvmStatic
        fun getInstance() = instance
    }
}

class AppListener

object ListenerHub {
    @JvmField val listeners = mutableListOf<AppListener>()
}
