/*
 * Application base: on start it stores itself as AppModule.context, applies the current theme,
 * then has the subclass start its services.
 */
package com.welsavex.base.app

import android.app.Application
import com.welsavex.base.AppModule
import com.welsavex.base.ThemeState

abstract class BaseApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppModule.context = this
        ThemeState.apply(ThemeState.current)
        initServices()
    }

    abstract fun initServices()
}
