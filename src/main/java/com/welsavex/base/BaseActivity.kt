/*
 * Gives activities helpers that turn window insets into padding. The top view gets the status bar
 * height as top padding and the bottom view gets the navigation bar height as bottom padding.
 */
package com.welsavex.base

import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.view.updatePadding
import com.google.android.material.appbar.AppBarLayout

open class BaseActivity : AppCompatActivity() {

    /** Pads [top] by the status bar and [bottom] by the navigation bar. */
    fun applyInsetsPadding(top: View, bottom: View, extra: View?) = padByInsets(top, bottom) {}

    /** Pads the app bar by the status bar and the scroll view by the navigation bar, then calls [onInsets]. */
    fun setupAppBar(appBar: AppBarLayout, scroll: ScrollView, onInsets: () -> Unit) = padByInsets(appBar, scroll, onInsets)

    private fun padByInsets(top: View, bottom: View, onInsets: () -> Unit) {
        // Each listener replaces any earlier one on its view and returns the insets unchanged, so
        // they are not consumed here.
        ViewCompat.setOnApplyWindowInsetsListener(top) { v, insets ->
            v.updatePadding(top = insets.getInsets(Type.statusBars()).top)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(bottom) { v, insets ->
            v.updatePadding(bottom = insets.getInsets(Type.navigationBars()).bottom)
            // Runs on every inset pass of the bottom view, after its padding is updated, so it may
            // run many times.
            onInsets()
            insets
        }
    }
}
