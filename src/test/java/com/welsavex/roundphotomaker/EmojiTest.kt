/*
 * Robolectric tests of the emoji laid over the photo, run with native graphics. Each test first
 * taps the first emoji on panel 3, where item 0 opens the editor and item 1 is the first emoji. It
 * then edits the emoji through the editor screen, drags it by dispatching touch events to the
 * emoji layout, or taps its delete corner. Positions are checked in activity.data as fractions of
 * the layout's size.
 */
package com.welsavex.roundphotomaker

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.welsavex.base.HapticSettings
import com.welsavex.emojilib.EmojiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** An emoji on the photo: choose, edit as text, drag, delete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmojiTest {
    private val activity = openShared().get()
    private val layout = activity.binding.emojiLayout
    private val emojiView = activity.binding.emojiView

    private fun chooseFirstEmoji() {
        activity.panel(3).item(0, 1).performClick()
        advance(20)
    }

    private fun touch(action: Int, x: Float, y: Float) =
        layout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun chooseAnEmoji() {
        chooseFirstEmoji()
        assertEquals("😀", activity.data.emoji)
        assertTrue(emojiView.isShown)
        assertEquals("😀", emojiView.emoji)
        // The emoji view takes the chosen background colour and is centred across the layout to
        // within 1 pixel.
        assertEquals(activity.data.backgroundColorItem.color, emojiView.bgColor)
        assertEquals(layout.width / 2f, (emojiView.left + emojiView.right) / 2f, 1f)
    }

    /** Taps Edit; the emoji editor returns [result]. */
    private fun edit(resultCode: Int, result: Intent?): Intent {
        activity.panel(3).item(0, 0).performClick()
        val editor = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(editor, resultCode, result)
        return editor
    }

    @Test
    fun editAsText() {
        chooseFirstEmoji()
        // A cancelled edit leaves the emoji unchanged. The launched intent carries the current
        // emoji and turns on both history and the new-features marker.
        val editor = edit(Activity.RESULT_CANCELED, null)
        assertEquals(EmojiActivity::class.java.name, editor.component!!.className)
        assertEquals("😀", editor.getStringExtra("DATA"))
        assertTrue(editor.getBooleanExtra("support_history_data", false) && editor.getBooleanExtra("show_emoji_new_features", false))
        assertEquals("😀", activity.data.emoji)

        val emojiSize = emojiView.textSize
        // Any text is accepted as the emoji, not only an emoji character.
        edit(Activity.RESULT_OK, Intent().putExtra("DATA", "hi there!"))
        advance(20)
        assertEquals("hi there!", emojiView.emoji)
        assertTrue(emojiView.textSize < emojiSize) // the wider text is measured again and shrunk to fit
        // An empty result clears the emoji, since EmojiPanelBinder turns "" into null, and the
        // view hides.
        edit(Activity.RESULT_OK, Intent().putExtra("DATA", ""))
        assertNull(activity.data.emoji)
        assertFalse(emojiView.isShown)
    }

    @Test
    fun dragSnapsAndStaysInside() {
        chooseFirstEmoji()
        val x = layout.width / 2f
        val y = layout.height / 2f
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + 1, y + 40) // a slow step on the centre line snaps x, y moves on
        // Worked numbers: from the centre, a move of (1, 40) snaps x to 0.5 and shows guide 0 with
        // a vibration, while y becomes 0.5 + 40 / height.
        assertNotNull(layout.guides[0])
        assertTrue(shadowOf(HapticSettings.vibratorService.value).isVibrating)
        assertEquals(0.5f, activity.data.emojiX)
        assertEquals(0.5f + 40f / layout.height, activity.data.emojiY, 0.001f)

        // Moving to 60 left of centre is a step of 61 from the last touch at x + 1, applied to the
        // snapped 0.5. So x becomes 0.5 − 61 / width, and the guide goes away.
        touch(MotionEvent.ACTION_MOVE, x - 60, y + 40)
        assertNull(layout.guides[0])
        assertEquals(0.5f - 61f / layout.width, activity.data.emojiX, 0.001f)
        touch(MotionEvent.ACTION_MOVE, -500f, y + 40) // out of the view: held at the edge
        touch(MotionEvent.ACTION_UP, -500f, y + 40)
        // Both the stored x and the layout's positionX stop at 0, the left edge, however far the
        // finger went.
        assertEquals(0f, activity.data.emojiX)
        assertEquals(0f, layout.positionX)
    }

    @Test
    fun deleteIconRemovesTheEmoji() {
        chooseFirstEmoji()
        // A tap 2 pixels inside the view's top-right corner hits the delete icon.
        touch(MotionEvent.ACTION_DOWN, emojiView.right - 2f, emojiView.top + 2f)
        touch(MotionEvent.ACTION_UP, emojiView.right - 2f, emojiView.top + 2f)
        assertNull(activity.data.emoji)
        assertFalse(emojiView.isShown)
    }
}
