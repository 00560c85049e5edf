/*
 * Drives MainActivity under Robolectric through every way a photo is opened or closed. A photo can
 * be picked with GET_CONTENT and cropped in CropImageActivity, or shared with ACTION_SEND at
 * launch or through onNewIntent. The tests also cover cancel and back, and recreation from a
 * parcelled state bundle. Robolectric only records the activities the app starts, so each result
 * is delivered back by hand with receiveResult, after popping the matching request with
 * nextStartedActivityForResult. Waits go through idleUntil and awaitPhoto, because loading
 * finishes on other threads and posts to the main looper.
 */
package com.welsavex.roundphotomaker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import com.canhub.cropper.BitmapUtils
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImageView
import com.welsavex.base.EditorData
import com.welsavex.roundphotomaker.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Open a photo by picking and cropping, or by sharing; cancel, back and recreation. */
@RunWith(RobolectricTestRunner::class)
class OpenPhotoTest {
    /**
     * Runs the picker twice. A cancelled pick must start nothing and leave the empty screen. An OK
     * pick must start the cropper, whose result is fed back to the main activity under the crop
     * request.
     */
    @Test
    fun pickAndCrop() {
        // the cropper asks EGL10, which Robolectric lacks, for the texture size: the host's gap
        BitmapUtils::class.java.getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        // setup() creates, starts, resumes and shows the activity, so its views are laid out and
        // can take clicks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)

        // With no photo open, a tap on the root starts a GET_CONTENT pick.
        // nextStartedActivityForResult pops each request, so every request can be read only once.
        activity.binding.root.performClick()
        val cancelled = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, cancelled.intent.action)
        // A cancelled result must not start the cropper, which is why the next popped request has
        // to be null.
        shadow.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadow.nextStartedActivityForResult)
        activity.assertEmpty()

        // 600 ms on the looper clock gets past the click guard (SaveTest shows that a second click
        // within 500 ms is dropped), so this tap is taken.
        advance(600)
        activity.binding.root.performClick()
        val pick = shadow.nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        // The pick returns a file URI of the 400x300 test PNG. The activity must pass it on to
        // CropImageActivity instead of opening it directly.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo())))
        val crop = shadow.nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, crop.intent.component!!.className)

        // The cropper is built from the exact intent the app sent, so it runs with the crop
        // options MainActivity put in it.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        val view = cropper.findViewById<CropImageView>(com.canhub.cropper.R.id.cropImageView)
        // cropRect stays null until the cropper has loaded the image.
        idleUntil("image in the cropper") { view.cropRect != null }
        val photoIv = activity.binding.photoIv
        // Worked example: a photo view 800 wide and 400 high gives 2.0, so a 1000x500 crop window
        // passes, while 1000x520 (about 1.92) is off by more than 0.02 and fails.
        assertEquals("crop window has the photo view's shape", photoIv.width.toFloat() / photoIv.height,
            view.cropRect!!.width().toFloat() / view.cropRect!!.height(), 0.02f)
        // Pressing the crop menu item makes the cropper set its result and finish, so isFinishing
        // shows that the result is ready.
        shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop)
        idleUntil("crop finished") { cropper.isFinishing }
        // Returns the cropper's recorded result code and intent to the main activity, as Android
        // would when the cropper closes.
        shadow.receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        activity.awaitPhoto().assertEditing()
    }

    /**
     * A shared file must be copied into the cache and opened from there. A second share through
     * onNewIntent replaces the first photo.
     */
    @Test
    fun sharedImagesOpenFromTheCache() {
        val controller = openShared()
        val activity = controller.get()
        activity.assertEditing()
        val first = activity.data.imageUri!!
        // photo() also writes into cacheDir but names the file photo.png, so the shared_ prefix
        // shows that the app made its own copy.
        assertTrue(first.path!!.startsWith(activity.cacheDir.path + "/shared_"))

        // pause, newIntent, resume is how a running activity receives another share. The wait ends
        // once the URI changes, and the new copy must exist as a file.
        controller.pause().newIntent(share(photo("second.png"))).resume()
        idleUntil("second photo") { activity.data.imageUri != first }
        assertTrue(File(activity.data.imageUri!!.path!!).isFile)
        activity.assertEditing()
    }

    /**
     * Two failure routes must each show a toast and leave the empty screen: a shared file that
     * does not exist, and a pending temp load with no URI.
     */
    @Test
    fun failedLoadsShowTheirError() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, share(File("/nowhere/missing.png"))).setup()
        idleUntil("error shown") { ShadowToast.getTextOfLatestToast() != null }
        // The error text has to contain the missing file's name.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.png"))
        controller.get().assertEmpty()

        controller.pause()
        // State is set by hand between pause and resume, so resume meets needLoadTempImage with a
        // null tempImageUri and must report it with exactly this toast.
        controller.get().data.run { needLoadTempImage = true; tempImageUri = null }
        controller.resume()
        idleUntil("null uri reported") { ShadowToast.getTextOfLatestToast() == "tempImageUri is null." }
        controller.get().assertEmpty()
    }

    /**
     * The action button closes an open photo. Back closes a photo first, and only a second back,
     * with nothing open, finishes the activity.
     */
    @Test
    fun cancelAndBackCloseThePhoto() {
        val controller = openShared()
        val activity = controller.get()
        activity.binding.actionBtn.performClick()
        activity.assertEmpty()

        // The same activity instance takes a new share after the cancel, so it waits for the photo
        // again.
        controller.pause().newIntent(share(photo("again.png"))).resume()
        activity.awaitPhoto()
        activity.onBackPressedDispatcher.onBackPressed()
        activity.assertEmpty()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Edits must survive a full save, destroy and restore. They are checked both on the restored
     * data and on the views that show them.
     */
    @Test
    fun recreationRestoresThePhotoAndEdits() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Started without an intent, so the photo arrives through the new-intent path.
        controller.pause().newIntent(share(photo())).resume()
        val before = controller.get().awaitPhoto().data
        before.backgroundColorItem = before.backgroundColorItems[3]
        before.strokeColorItem = before.strokeColorItems[2]
        before.strokeWidth = 42f
        before.topLeftCornerFamily = 1
        before.emoji = "🐱"
        before.emojiX = 0.25f

        // as a device does on rotation: the saved state goes through a Parcel
        val saved = Bundle().also { controller.saveInstanceState(it) }
        // setDataPosition(0) rewinds the parcel. Without it, readBundle would start reading at the
        // end of what was written.
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        // The class loader lets the bundle unmarshal the app's parcelable classes inside it.
        val restored = parcel.readBundle(EditorData::class.java.classLoader)
        // The old activity is destroyed before the new one is built, as happens on a configuration
        // change.
        controller.pause().stop().destroy()
        // setup(restored) passes the bundle to onCreate and onRestoreInstanceState.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup(restored).get().awaitPhoto()

        activity.assertEditing()
        val after = activity.data
        assertNotEquals(before, after)
        assertEquals(before.imageUri, after.imageUri)
        assertEquals(before.backgroundColorItem.color, after.backgroundColorItem.color)
        assertTrue(after.backgroundColorItems[3].isSelected)
        // The stroke colour and width are read from photoIv, so these checks prove the restored
        // values reached the view and not only the data.
        assertEquals(before.strokeColorItems[2].color, activity.binding.photoIv.strokeColor!!.defaultColor)
        assertEquals(42f, activity.binding.photoIv.strokeWidth)
        assertEquals(1, after.topLeftCornerFamily)
        assertEquals("🐱", activity.binding.emojiView.emoji)
        assertEquals(0.25f, activity.binding.emojiLayout.positionX)
        // needRestore must be cleared once the restore is applied.
        assertFalse("restored once", after.needRestore)
    }
}
