/*
 * Tests the settings dialog, the pro purchase, the resume check that hides pro, the one-time
 * rating prompt and the update check, all through MainActivity. State lives in static objects
 * (HapticSettings, NightModeConfig, ResumeFlags, PromptFlags, PlayBilling) and in the preferences,
 * so each test sets the flags it depends on before opening a screen. PlayBilling's flag is reset
 * in a finally block so later tests do not see pro as bought. Dialogs are read from ShadowDialog's
 * latest dialog, so a test sees only the newest one.
 */
package com.welsavex.roundphotomaker

import android.content.DialogInterface
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.welsavex.base.HapticSettings
import com.welsavex.base.NightModeConfig
import com.welsavex.base.PreferencesManager
import com.welsavex.base.PromptFlags
import com.welsavex.base.ResumeFlags
import com.welsavex.roundphotomaker.activity.MainActivity
import com.welsavex.stubs.PlayBilling
import com.welsavex.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, pro, the resume check, the rating prompt and the update check. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The preferences the app persists its settings and dates in. The tests read them directly to
     * check what was written.
     */
    private val prefs = PreferencesManager.get("").prefs
    /**
     * Null until a dialog has been shown, and read anew on each access.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun settingsDialog() {
        // With no photo open, the action button opens the settings dialog.
        open().get().binding.actionBtn.performClick()
        val settings = dialog!!
        (settings.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as SwitchCompat).performClick()
        assertFalse(HapticSettings.vibrateEnabled)
        // The default passed here is true, so reading false proves that the app wrote the setting.
        assertFalse(prefs.getBoolean("is_enable_vibrate", true))

        // Tapping list row 2 sets night mode 2, which AppCompat applies as MODE_NIGHT_YES.
        settings.listView.performItemClick(null, 2, 2)
        assertEquals(2, NightModeConfig.mode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * The purchase returns false, so the app shows a toast and keeps the pro icon visible.
     */
    @Test
    fun proIsNotBoughtThroughTheStandIn() {
        val activity = open().get()
        activity.binding.proIv.performClick()
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance(0) // the dialog posts its button clicks
        assertEquals("The purchase did not complete.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.binding.proIv.isShown)
    }

    @Test
    fun laterResumesHideProOnceBought() {
        // Reset to null so that opening the screen sets it to true again.
        ResumeFlags.checkEnabled = null
        PlayBilling.setProBoughtForTest(true)
        try {
            val controller = open()
            val pro = controller.get().binding.proIv
            assertEquals(true, ResumeFlags.checkEnabled)
            advance(20)
            assertTrue("the first resume only marks", pro.isShown)
            // After pause, resume, pause, the check scheduled by the second resume is cancelled by
            // the pause before the 20 ms pass.
            controller.pause().resume().pause()
            advance(20)
            assertTrue("a pause cancels the check", pro.isShown)
            controller.resume()
            // A resume that is not followed by a pause lets the check run and hide the icon.
            idleUntil("pro hidden") { !pro.isShown }
        } finally {
            PlayBilling.setProBoughtForTest(false)
        }
    }

    /**
     * The prompt appears between 1.9 s and 2.1 s after opening. Its positive button opens a store
     * page whose URI ends in ?id= and the package name, and clears PromptFlags.pending.
     */
    @Test
    fun ratingPromptOnce() {
        val activity = open().get()
        advance(1900)
        assertNull(dialog)
        advance(200)
        val prompt = dialog!!
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance(0) // the dialog posts its button clicks
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("?id=" + activity.packageName))
        assertFalse(PromptFlags.pending)

        // This screen opens while pending is false. The next one opens with pending set but is
        // destroyed before its timer fires, so after 3 s the latest dialog is still the first
        // prompt.
        open()
        PromptFlags.pending = true
        open().pause().stop().destroy()
        advance(3000)
        assertSame("shown once; a destroyed screen shows none", prompt, dialog)
    }

    /** Opens the main screen and lets the update check (1 s after opening) run. */
    private fun check(): Long {
        open()
        advance(1000)
        // The reply comes back on another thread, so ten rounds of idling with 30 ms real sleeps
        // give it time to post to the main looper.
        repeat(10) { advance(0); Thread.sleep(30) }
        return prefs.getLong("lib_new_version_req_date", -1L)
    }

    /**
     * With no server, nothing is stored. A server at version code 1 gets a date stored but no
     * dialog. At code 2, once the stored date is removed, the update dialog names the new version.
     */
    @Test
    fun updateCheck() {
        // Clearing pending keeps the rating prompt out of the latest dialog while the repeated
        // opens advance the clock.
        PromptFlags.pending = false
        assertEquals("no service: nothing changes", -1L, check())
        assertNull(dialog)

        var server = UpdateServer.start(UpdateServer.PORT, 1, "1.0")
        try {
            // Each retry opens another screen and checks again until a date is stored.
            idleUntil("same version checked") { check() > 0 }
            assertNull(dialog)
            server.stop(0)
            server = UpdateServer.start(UpdateServer.PORT, 2, "2.0")
            // commit writes synchronously, so the removal is done before check() opens the next
            // screen.
            prefs.edit().remove("lib_new_version_req_date").commit()
            check()
            idleUntil("update dialog") { dialog != null }
            assertEquals("Version 2.0 is available.", dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        } finally {
            // Stopping the server in finally frees the port for later runs.
            server.stop(0)
        }
    }
}
