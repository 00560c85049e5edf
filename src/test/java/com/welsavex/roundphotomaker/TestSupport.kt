/*
 * Helpers shared by the Robolectric tests. They make test photos and share intents, open
 * MainActivity on a shared photo, and reach the editor's panels. Work on other threads posts its
 * results to the main looper, which runs them only when it is idled. idleUntil therefore pumps the
 * looper with real sleeps, while advance moves the looper clock for timers and the click guard.
 * assertEmpty and assertEditing define the two screen states by which views are shown and by the
 * action button's text.
 */
package com.welsavex.roundphotomaker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.welsavex.roundphotomaker.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Lets the main looper run until [condition] holds: background work (Glide, Rx io) posts to it. */
fun idleUntil(what: String, condition: () -> Boolean) {
    // The limit is 10 s of wall time, not looper time, because the awaited work runs on real
    // threads.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // On timeout, check throws IllegalStateException naming the wait, for example "timed out
        // waiting for photo shown".
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives other threads time to post before the next idle.
        Thread.sleep(20)
    }
}

/** Moves the main looper's clock on (timers, the click guard). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A 400x300 PNG in the cache: [left] colour on the left half, red on the right. */
fun photo(name: String = "photo.png", left: Int = Color.BLUE): File {
    // x 0 to 199 are filled with the left colour and x 200 to 399 are red. For example, pixel
    // (100, 150) is blue by default.
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(left)
    Canvas(bitmap).drawRect(200f, 0f, 400f, 300f, Paint().apply { color = Color.RED })
    // Written into the app's cache dir, so a second call with the same name overwrites the file.
    val file = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, name)
    // PNG is lossless, so the quality argument has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * A send intent carries its content URI in EXTRA_STREAM.
 */
fun share(file: File): Intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

/**
 * Waits for both a drawable with a width above 0 (-1 stands for no drawable yet) and a laid-out
 * photo view.
 */
fun MainActivity.awaitPhoto() = apply { idleUntil("photo shown") { (binding.photoIv.drawable?.intrinsicWidth ?: -1) > 0 && binding.photoIv.width > 0 } }

/** MainActivity started with a shared photo, once the editor shows it. */
fun openShared(file: File = photo()): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, share(file)).setup().also { it.get().awaitPhoto() }

fun MainActivity.assertEmpty() = with(binding) {
    assertTrue(tipTv.isShown)
    assertFalse(tabLayout.isShown || viewPager.isShown || bgIv.isShown)
    assertEquals("Settings", actionBtn.text.toString())
}

fun MainActivity.assertEditing() = with(binding) {
    assertFalse(tipTv.isShown)
    assertTrue(tabLayout.isShown && viewPager.isShown && bgIv.isShown)
    // Compares against the platform's own Cancel string, so the check holds in any device
    // language.
    assertEquals(getString(android.R.string.cancel), actionBtn.text.toString())
}

/** The rows of panel [position] (background, shape, stroke, emoji), shown as a user swipes to it. */
fun MainActivity.panel(position: Int): ViewGroup {
    // false skips the smooth scroll, so the page becomes current at once.
    binding.viewPager.setCurrentItem(position, false)
    advance(20) // a frame: the pager lays out and rebinds changed pages
    // ViewPager2 keeps its pages in a RecyclerView at child 0. The wait lasts until the page for
    // this position is bound.
    idleUntil("panel $position") { (binding.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position) != null }
    val page = (binding.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    // The page's first child is the container whose children are the rows.
    return (page as ViewGroup).getChildAt(0) as ViewGroup
}

/**
 * For example, item(3, 1) is the second view of the fourth row.
 */
fun ViewGroup.item(row: Int, index: Int): View = (getChildAt(row) as ViewGroup).getChildAt(index)
