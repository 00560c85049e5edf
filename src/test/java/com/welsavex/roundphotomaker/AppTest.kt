/*
 * Robolectric tests that the application starts with its services, settings and listeners ready.
 * They also check that the main screen opens empty with the pro icon depending on locale, and that
 * the emoji editor takes its text from the DATA extra.
 */
package com.welsavex.roundphotomaker

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.MobileAds
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.welsavex.base.AppState
import com.welsavex.base.HapticSettings
import com.welsavex.base.ListenerHub
import com.welsavex.base.PreferencesManager
import com.welsavex.base.ServiceStarter
import com.welsavex.emojilib.EmojiActivity
import com.welsavex.roundphotomaker.activity.MainActivity
import com.welsavex.roundphotomaker.app.MakerApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app starts, and both screens open. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsInMainProcess() {
        // Robolectric has already run the application's onCreate before the test body, so the
        // checks below see its start-up state.
        val app = ApplicationProvider.getApplicationContext<MakerApp>()
        assertTrue(AppState.ready)
        assertTrue("vibration defaults to on", HapticSettings.vibrateEnabled)
        assertTrue(MobileAds.isInitialized())
        // The registered services are exactly these two, no more.
        assertEquals(setOf(Analytics::class.java, Crashes::class.java), ServiceStarter.getInstance().services.keys)
        assertTrue(ListenerHub.listeners.isNotEmpty())

        // Turning the stored vibrate setting off and running onCreate again shows that the setting
        // is read back from preferences at start-up.
        PreferencesManager.get("").prefs.edit().putBoolean("is_enable_vibrate", false).commit()
        app.onCreate()
        assertFalse(HapticSettings.vibrateEnabled)
    }

    @Test
    fun mainScreenOpensEmpty() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.assertEmpty()
        assertTrue(activity.binding.proIv.isShown)
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    fun proHiddenInBrazilianPortuguese() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.assertEmpty()
        // Only the locale qualifier differs from the test above, and it alone hides the pro icon.
        assertFalse(activity.binding.proIv.isShown)
    }

    @Test
    fun emojiEditorOpensWithText() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), EmojiActivity::class.java).putExtra("DATA", "hi 😀")
        val activity = Robolectric.buildActivity(EmojiActivity::class.java, intent).setup().get()
        assertEquals("hi 😀", activity.binding.editText.text.toString())
    }
}
