/*
 * Robolectric tests of the emoji editor screen, driven through its intent extras: DATA for the
 * text, plus flags for history and the new-features marker. Each test opens the screen through
 * open, acts on its views or menu, and reads the outcome back through save. save clicks Save and
 * returns the DATA extra the activity finishes with. The shared history list is emptied when the
 * test class is built, so tests do not see each other's saved texts.
 */
package com.welsavex.roundphotomaker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.welsavex.base.EmojiFragment
import com.welsavex.base.HapticSettings
import com.welsavex.base.HistoryStore
import com.welsavex.base.PreferencesManager
import com.welsavex.base.Utils
import com.welsavex.emojilib.EmojiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The emoji editor screen. */
@RunWith(RobolectricTestRunner::class)
class EmojiActivityTest {
    private val history = HistoryStore.instance.value.history.apply { clear() }

    private fun open(text: String?, history: Boolean = true, marker: Boolean = true, state: Bundle? = null): ActivityController<EmojiActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), EmojiActivity::class.java)
            .putExtra("DATA", text).putExtra("support_history_data", history).putExtra("show_emoji_new_features", marker)
        val controller = Robolectric.buildActivity(EmojiActivity::class.java, intent)
        // Given a saved state Bundle, the activity is set up from that state rather than started
        // fresh.
        return (if (state == null) controller.setup() else controller.setup(state)).also { advance(20) }
    }

    /** Saves as the user does, returning the "DATA" handed back. */
    private fun EmojiActivity.save(): String? {
        shadowOf(this).clickMenuItem(R.id.action_save)
        assertTrue(isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent.getStringExtra("DATA")
    }

    @Test
    fun editAndSave() {
        val activity = open("ab").get()
        // The cursor starts at the end of the text: after "ab", at 2.
        assertEquals(2, activity.binding.editText.selectionStart)
        activity.binding.editText.append("c")
        assertEquals("abc", activity.save())
        // Saving vibrates while vibration is on.
        val vibrator = shadowOf(HapticSettings.vibratorService.value)
        assertTrue(vibrator.isVibrating)

        advance(1000)
        // With vibration off, saving an empty text still hands back "" rather than null, and the
        // vibrator stays still.
        HapticSettings.vibrateEnabled = false
        assertEquals("", open("").get().save())
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun emojiPanelAndBack() {
        val activity = open("ab").get()
        val binding = activity.binding
        binding.emojiBtn.performClick()
        assertTrue(binding.emojiPanel.isShown)
        // The panel opens 260dp tall, and the button's tooltip now offers the keyboard.
        assertEquals(Utils.dp(260), binding.emojiPanel.layoutParams.height)
        assertEquals("Keyboard", binding.emojiBtn.tooltipText)

        // The first emoji of the first row is inserted at the cursor after "a", so "ab" becomes
        // "a😀b".
        binding.editText.setSelection(1)
        val fragment = activity.supportFragmentManager.findFragmentByTag("EmojiFragment")!!
        ((fragment.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("a😀b", binding.editText.text.toString())

        // Back first closes the emoji panel, and only a second back finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(binding.emojiPanel.isShown || activity.isFinishing)
        assertEquals("Emoji", binding.emojiBtn.tooltipText)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun history() {
        open("").get().binding.historyBtn.performClick()
        assertNull("no dialog for an empty history", ShadowDialog.getLatestDialog())

        // Trace with 30 old texts. Saving "first", "second" and then "first" again moves "first"
        // to the front instead of adding it twice. The empty save adds nothing. Each new text
        // pushes the oldest out, so the list stays at 30 with "first", "second", "old 1" on top.
        history.addAll((1..30).map { "old $it" })
        open("first").get().save()
        open("second").get().save()
        open("first").get().save()
        open("").get().save()
        assertEquals(listOf("first", "second", "old 1"), history.take(3))
        assertEquals(30, history.size)
        // A fresh store reads back the same list, so the history outlives the store instance.
        assertEquals(history, HistoryStore().history)

        val activity = open("")
        activity.get().binding.historyBtn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals("second", activity.get().binding.editText.text.toString())

        // Without history support the button is hidden and the save is not recorded, so "first"
        // stays on top.
        val without = open("not kept", history = false).get()
        assertFalse(without.binding.historyBtn.isShown)
        without.save()
        assertEquals("first", history[0])
    }

    @Test
    fun newFeaturesMarker() {
        // The marker shows by default. Either the extra or a false stored preference hides it.
        assertTrue(open("").get().binding.emojiNewFeaturesIv.isShown)
        assertFalse(open("", marker = false).get().binding.emojiNewFeaturesIv.isShown)
        PreferencesManager.get("").prefs.edit().putBoolean("emoji_lib_new_features", false).commit()
        assertFalse(open("").get().binding.emojiNewFeaturesIv.isShown)
    }

    @Test
    fun recreationKeepsExtrasAndOneFragment() {
        // The state saved from a screen opened with both flags on wins over the new intent's false
        // flags. Restoring also adds no second EmojiFragment.
        val state = Bundle().also { open("kept").saveInstanceState(it) }
        val activity = open(null, history = false, marker = false, state = state).get()
        assertTrue(activity.binding.historyBtn.isShown && activity.binding.emojiNewFeaturesIv.isShown)
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is EmojiFragment })
    }
}
