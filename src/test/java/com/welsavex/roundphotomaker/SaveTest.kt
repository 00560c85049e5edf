/*
 * Saves what the editor shows through the content resolver and checks the written PNG pixel by
 * pixel. With no photo, Save only shows a toast and inserts nothing. With a photo, a green
 * background and then a transparent one are saved, with 600 ms between saves to get past the click
 * guard. The shadow resolver records each insert, and the streams registered for the inserted rows
 * collect the bytes the app writes.
 */
package com.welsavex.roundphotomaker

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.welsavex.roundphotomaker.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** Save the picture into Pictures through MediaStore. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveTest {
    @Test
    fun savesWhatTheEditorShows() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val resolver = shadowOf(activity.contentResolver)
        activity.binding.saveBtn.performClick()
        assertEquals("Choose a photo first", ShadowToast.getTextOfLatestToast())
        assertTrue(resolver.insertStatements.isEmpty())

        controller.pause().newIntent(share(photo())).resume()
        activity.awaitPhoto()
        // Robolectric has no MediaStore provider: its resolver hands out the inserted rows' streams
        val pictures = (1..2).map { ByteArrayOutputStream().also { out -> resolver.registerOutputStream(Uri.parse("content://media/external/images/media/$it"), out) } }
        activity.panel(0).item(0, 7).performClick() // green
        advance(600)
        activity.binding.saveBtn.performClick()
        activity.binding.saveBtn.performClick() // within 500 ms: ignored
        assertEquals(1, resolver.insertStatements.size)
        val values = resolver.insertStatements[0].contentValues
        // RELATIVE_PATH places the file under Pictures, and the toast repeats that path with the
        // DISPLAY_NAME the app chose.
        assertEquals("Pictures/Round Photo Maker", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("Saved to Pictures/Round Photo Maker/" + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME),
            ShadowToast.getTextOfLatestToast())

        val content = activity.findViewById<View>(R.id.content_layout)
        val photo = activity.binding.photoIv
        val picture = BitmapFactory.decodeByteArray(pictures[0].toByteArray(), 0, pictures[0].size())
        // The picture is the size of the whole content layout, not of the 400x300 photo.
        assertEquals(content.width, picture.width)
        assertEquals(content.height, picture.height)
        // The corner pixel, outside the photo, must be the opaque colour that item 7 sets.
        assertEquals(0xFF4CAF50.toInt(), picture.getPixel(2, 2))
        // Worked example: a photo view at left 100 that is 500 wide gives x = 100 + 150 = 250,
        // which lies in the photo's blue left half.
        assertEquals(Color.BLUE, picture.getPixel(photo.left + photo.width * 3 / 10, photo.top + photo.height / 2))

        activity.panel(0).item(0, 1).performClick() // transparent: the checkerboard is not saved
        advance(600)
        activity.binding.saveBtn.performClick()
        // The second save lands in the second stream.
        val transparent = BitmapFactory.decodeByteArray(pictures[1].toByteArray(), 0, pictures[1].size())
        assertEquals(0, Color.alpha(transparent.getPixel(2, 2)))
        assertEquals(0, Color.alpha(transparent.getPixel(photo.left + 2, photo.top + 2))) // outside the round photo
    }
}
