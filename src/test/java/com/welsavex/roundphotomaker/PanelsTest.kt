/*
 * Checks the Background, Shape and Stroke panels by clicking their own views and reading the
 * results from the activity's views and its data. JUnit builds a new test instance for each test,
 * so every test gets a fresh activity opened on a shared photo. Native graphics mode gives real
 * drawing, so the photo view can be rendered and its pixels read. panel(n) swipes the pager to a
 * page and returns that page's rows, and item(row, index) picks one view within a row.
 */
package com.welsavex.roundphotomaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.RoundedCornerTreatment
import com.welsavex.base.CheckerboardDrawable
import com.welsavex.roundphotomaker.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Background, Shape and Stroke panels, used through their own views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelsTest {
    private val activity = openShared().get()
    private val binding = activity.binding

    /**
     * Infix and binds tighter than !=, so the flags are masked first and then compared with 0. The
     * result is true when the status bar asks for dark icons.
     */
    private fun MainActivity.lightStatusBar() = window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS != 0

    /** Background row: 0 Photo, then the colours; colour 2 is black, 1 white, 0 transparent. */
    private fun tapBackground(index: Int) = activity.panel(0).item(0, index).performClick()

    /**
     * A black background must flip the button text and the status bar to contrast, set the emoji
     * background, and put a ✓ in front of the tapped item's text.
     */
    @Test
    fun backgroundColours() {
        assertEquals(listOf("Background", "Shape", "Stroke", "Emoji"), (0..3).map { binding.tabLayout.getTabAt(it)!!.text })
        activity.data.emoji = "😀"
        tapBackground(3)
        assertEquals(Color.BLACK, (binding.root.background as ColorDrawable).color)
        assertEquals(Color.WHITE, binding.actionBtn.currentTextColor)
        assertFalse(activity.lightStatusBar())
        assertEquals(Color.BLACK, binding.emojiView.bgColor)
        assertTrue((activity.panel(0).item(0, 3) as TextView).text.startsWith("✓"))

        // Item 2 is white: the text turns black and the status bar turns light.
        tapBackground(2)
        assertEquals(Color.BLACK, binding.saveBtn.currentTextColor)
        assertTrue(activity.lightStatusBar())

        // Item 1 is transparent and is shown on screen as a checkerboard.
        tapBackground(1)
        assertTrue(binding.root.background is CheckerboardDrawable)
        assertEquals(Color.BLACK, binding.actionBtn.currentTextColor)
    }

    /**
     * Photo mode draws the photo behind the editor and sets the background colour to 0, including
     * for the emoji. Tapping a colour leaves photo mode and clears bgIv.
     */
    @Test
    fun photoAsBackground() {
        activity.data.emoji = "😀"
        // A colour is chosen first, so the later 0 is a real change.
        tapBackground(4)
        tapBackground(0)
        assertTrue(activity.data.photoMode)
        idleUntil("photo behind") { binding.bgIv.drawable != null }
        assertEquals(0, activity.data.backgroundColorItem.color)
        assertEquals(0, binding.emojiView.bgColor)

        tapBackground(3)
        assertFalse(activity.data.photoMode)
        assertNull(binding.bgIv.drawable)
        assertEquals(Color.BLACK, (binding.root.background as ColorDrawable).color)
    }

    @Test
    fun cornerShapes() {
        val model = { binding.photoIv.shapeAppearanceModel }
        val half = minOf(binding.photoIv.width, binding.photoIv.height) / 2f
        // getCornerSize with an empty RectF gives the right answer only when sizes are absolute
        // pixels. For example, a 600x400 view must give 200 on every corner.
        assertEquals("a new photo starts round", half, model().bottomRightCornerSize.getCornerSize(RectF()))

        // Item 0 of shape row 0 cuts the top-left corner only, and the top-right stays rounded.
        activity.panel(1).item(0, 0).performClick()
        assertTrue(model().topLeftCorner is CutCornerTreatment)
        assertTrue(model().topRightCorner is RoundedCornerTreatment)
        (activity.panel(1).item(3, 1) as SeekBar).progress = 30
        // Moving the seekbar at row 3, index 1 to 30 sets the bottom-left corner to 30 px, while
        // the top-left keeps its half size.
        assertEquals(30f, model().bottomLeftCornerSize.getCornerSize(RectF()))
        assertEquals(half, model().topLeftCornerSize.getCornerSize(RectF()))
    }

    @Test
    fun strokeColourWidthAndStyle() {
        val photo = binding.photoIv
        // Choosing stroke colour item 2 also sets a width of 100 and moves the panel's seekbar
        // (child 2) to match.
        activity.panel(2).item(0, 2).performClick()
        assertEquals(100f, photo.strokeWidth)
        assertEquals(100, (activity.panel(2).getChildAt(2) as SeekBar).progress)
        val red = activity.data.strokeColorItems[2].color
        assertEquals(red, photo.strokeColor!!.defaultColor)

        (activity.panel(2).getChildAt(2) as SeekBar).progress = 20
        assertEquals(20f, activity.data.strokeWidth)
        // square corners: the stroke lies wholly inside the photo, 20 px from each side
        activity.data.cornerSizes.fill(0f)
        // Filling cornerSizes changes only the data. applyShapeAppearance pushes the sizes to the
        // view.
        activity.applyShapeAppearance()
        // Renders the view into a bitmap so its pixels can be read.
        val shot = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888).also { photo.draw(Canvas(it)) }
        // At mid-height, x 3 and x 17 lie inside the 20 px stroke and are red, while x 25 is past
        // it and shows the photo's blue left half. The left side is used because the photo's right
        // half is red too.
        assertEquals(red, shot.getPixel(3, photo.height / 2))
        assertEquals(red, shot.getPixel(17, photo.height / 2))
        assertEquals(Color.BLUE, shot.getPixel(25, photo.height / 2))

        // Row 1 holds the gradients. Tapping a plain colour afterwards clears the gradient, so a
        // colour and a gradient never apply together.
        activity.panel(2).item(1, 0).performClick()
        assertSame(activity.data.strokeGradientItems[0], activity.data.strokeGradientItem)
        activity.panel(2).item(0, 1).performClick()
        assertNull(activity.data.strokeGradientItem)

        // Row 3 sets the line style: item 1 is dashed, and item 0 removes the path effect.
        activity.panel(2).item(3, 1).performClick()
        assertTrue(photo.borderPathEffect is DashPathEffect)
        activity.panel(2).item(3, 0).performClick()
        assertNull(photo.borderPathEffect)
    }
}
