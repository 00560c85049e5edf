/*
 * Click, result, back and Rx callbacks for MainActivity; each class picks its behaviour from a
 * kind number given at construction. Photos arrive from pick, crop or shared-image results and
 * reach the editor through openPhoto, which sets the Uri and calls restoreEditState. Saving draws
 * the visible layers into a bitmap and writes a PNG through MediaStore. The Rx pieces check for an
 * app update and a pro purchase and show the rating prompt, reporting by dialog or toast.
 */
package com.welsavex.base

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.isVisible
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.welsavex.emojilib.EmojiActivity
import com.welsavex.roundphotomaker.R
import com.welsavex.roundphotomaker.activity.MainActivity
import com.welsavex.stubs.PlayBilling
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.Callable

/**
 * Long toast through the application context, so callers need no activity.
 */
private fun toast(text: CharSequence) = Toast.makeText(AppModule.context, text, Toast.LENGTH_LONG).show()

/** Opens [uri] in the editor. */
private fun MainActivity.openPhoto(uri: Uri) {
    // The Uri and the flag are set before restoreEditState runs, so that call sees them.
    data.imageUri = uri
    data.needRestore = true
    restoreEditState()
}

/** One per button: a second click within 500 ms is ignored. */
class ClickState {
    /**
     * Starts 1000 ms in the past, so the first click passes even right after boot.
     */
    private var last = -1000L

    /**
     * Only a passing click moves last. Clicks at 0, 300 and 600 ms pass at 0 and at 600: 300 is
     * within 500 of 0, and 600 is 600 past it.
     */
    fun pass() = SystemClock.elapsedRealtime().let { now -> (now - last >= 500).also { if (it) last = now } }
}

/** 0 root, 1 save, 2 action (Cancel or Settings), 3 pro. */
class ClickCallback(private val state: ClickState, private val activity: MainActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!state.pass()) return
        // Whether a photo is open decides what the root, save and action buttons do.
        val photoOpen = activity.data.imageUri != null
        when (kind) {
            // A tap on the root picks a photo only when none is open.
            0 -> if (!photoOpen) activity.pickPhotoLauncher.launch(null)
            // Saving needs an open photo; without one, a toast asks the user to choose one.
            1 -> if (photoOpen) save() else toast(activity.getString(R.string.choose_photo_first))
            // The action button resets the editor while a photo is open, else opens settings.
            2 -> if (photoOpen) activity.resetToDefaults() else settings()
            else -> AlertDialog.Builder(activity).setTitle(R.string.pro_title).setMessage(R.string.pro_message)
                .setPositiveButton(R.string.buy) { _, _ ->
                    if (PlayBilling.purchasePro(activity)) activity.binding.proIv.isVisible = false
                    else toast(activity.getString(R.string.purchase_failed))
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    /** Renders the content area (background, photo, emoji; a checkerboard as transparent) into Pictures as a PNG. */
    private fun save() {
        val content = activity.findViewById<ViewGroup>(R.id.content_layout)
        // The bitmap matches the content area's current size; createBitmap throws before layout,
        // when width or height is 0.
        val picture = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        // Outside photo mode the chosen background colour fills the bitmap first. In photo mode
        // nothing fills it, so only the views below paint the background.
        if (!activity.data.photoMode) canvas.drawColor(activity.data.backgroundColorItem.color)
        // Drawn in this order, so the emoji lies over the photo and the photo over the background
        // image; hidden views are skipped.
        for (view in listOf(activity.binding.bgIv, activity.binding.photoIv, activity.binding.emojiView)) {
            if (!view.isShown) continue
            val at = Rect()
            // Offsets the empty rect from the view's coordinates into the content area's, giving
            // the view's position even when it is nested; the translate then draws the view in
            // place.
            content.offsetDescendantRectToMyCoords(view, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val folder = Environment.DIRECTORY_PICTURES + "/" + activity.getString(R.string.app_name)
        val name = "RoundPhoto_${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from API 29; on earlier versions no folder is set.
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, folder)
        }
        // Any failure, including a null Uri or stream caught by the !! checks, becomes a toast of
        // the exception's text instead of a crash.
        toast(runCatching {
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            activity.contentResolver.openOutputStream(uri)!!.use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            activity.getString(R.string.saved_to, "$folder/$name")
        }.getOrElse { it.toString() })
    }

    /** Vibration on/off and the theme (follow system, day, night). */
    private fun settings() {
        val vibration = SwitchCompat(activity).apply {
            setText(R.string.vibration)
            isChecked = HapticSettings.vibrateEnabled
            setPadding(Utils.dp(24), Utils.dp(8), Utils.dp(24), Utils.dp(8))
            setOnCheckedChangeListener { _, on ->
                HapticSettings.vibrateEnabled = on
                // The switch updates the in-memory flag and the stored preference together.
                prefs.edit().putBoolean("is_enable_vibrate", on).apply()
            }
        }
        // The stored mode is coerced into 0..2, so an out-of-range value still checks a valid row.
        // The tapped row's index is then stored and applied as the new mode.
        AlertDialog.Builder(activity).setTitle(R.string.vv_settings).setView(vibration)
            .setSingleChoiceItems(R.array.theme_modes, NightModeConfig.mode.coerceIn(0, 2)) { dialog, mode ->
                NightModeConfig.mode = mode
                ThemeState.apply(mode)
                dialog.dismiss()
            }
            .show()
    }
}

/** Aspect ratio of the photo view, for the crop window. */
class CropperHelper(val width: Int, val height: Int)

/** 0: pick an image; 1: the emoji editor (text in, "DATA" out); 2: crop a Uri to the photo view's aspect ratio. */
class ActivityContract(private val kind: Int) : ActivityResultContract<Any?, Any?>() {
    /**
     * The input is read by kind: ignored for 0, a String or null for 1, a Uri for 2.
     */
    override fun createIntent(context: Context, input: Any?): Intent = when (kind) {
        0 -> Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        1 -> Intent(context, EmojiActivity::class.java).putExtra("DATA", input as String?)
            .putExtra("support_history_data", true).putExtra("show_emoji_new_features", true)
        else -> (context as MainActivity).cropper.let {
            CropImageContract().createIntent(context, CropImageContractOptions(input as Uri,
                CropImageOptions(fixAspectRatio = true, aspectRatioX = it.width, aspectRatioY = it.height)))
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = when (kind) {
        // Any result other than RESULT_OK gives null, so a cancelled pick reaches the callback as
        // null.
        0 -> intent?.data.takeIf { resultCode == Activity.RESULT_OK }
        1 -> intent?.getStringExtra("DATA").takeIf { resultCode == Activity.RESULT_OK }
        else -> CropImageContract().parseResult(resultCode, intent).uriContent
    }
}

/** 0: tab titles; 1, 2: the emoji layout's listeners; 3: picked image -> crop; 4: cropped image -> editor. */
class ActivityListener(@JvmField val activity: MainActivity, private val kind: Int) : TabLayoutMediator.TabConfigurationStrategy,
    OnPositionChangeListener, OnLongClickEmojiListener, ActivityResultCallback<Any?> {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // The titles array is indexed by tab position, so it needs an entry for every page.
        tab.text = activity.resources.getStringArray(R.array.panel_titles)[position]
    }

    override fun onActivityResult(result: Any?) {
        // A null result, such as from a cancelled pick or crop, stops here.
        val uri = result as Uri? ?: return
        // Kind 3 sends the picked image on to cropping; any other kind opens the Uri directly, as
        // after a crop.
        if (kind == 3) activity.cropLauncher.launch(uri) else activity.openPhoto(uri)
    }
}

/** Run after the photo view's first layout: crop ratio, and without saved state a round start. */
class DeferredSetup(private val activity: MainActivity, private val savedState: android.os.Bundle?) : Runnable {
    override fun run() {
        val photo = activity.binding.photoIv
        // Needs the laid-out size, which is why this runs after layout.
        activity.cropper = CropperHelper(photo.width, photo.height)
        if (savedState == null) {
            // Without saved state every corner gets half the shorter side: a 600x400 view gets 200
            // px on all four corners.
            activity.data.cornerSizes.fill(minOf(photo.width, photo.height) / 2f)
            activity.applyShapeAppearance()
        }
    }
}

class BackCallback(private val fn: Runnable) : OnBackPressedCallback(true) {
    /**
     * Always enabled, so it takes every back press while it is registered.
     */
    override fun handleOnBackPressed() = fn.run()
}

/** Back: close the photo, or leave. */
class ActivityFunction(private val activity: MainActivity, kind: Int) : Runnable {
    /**
     * With a photo open, back resets the editor instead of leaving.
     */
    override fun run() = if (activity.data.imageUri != null) activity.resetToDefaults() else activity.finish()
}

/** Result of [UriTask]: the copied image opens the editor; an error is shown. */
class ActivityCallback(kind: Int, private val activity: MainActivity) : Consumer<Any> {
    override fun accept(value: Any) {
        // The loading flag is cleared whatever the outcome.
        activity.data.imageLoading = false
        // Any value other than a Uri is cast to Throwable. Its message, or its text when the
        // message is null, goes to ToastHandler as message 1.
        if (value is Uri) activity.openPhoto(value)
        else ToastHandler.handler.obtainMessage(1, (value as Throwable).let { it.message ?: it.toString() }).sendToTarget()
    }
}

/** Copies a shared image into the cache, so the editor keeps it after the sender's grant ends. */
class UriTask(kind: Int, private val uri: Uri) : Callable<Uri> {
    override fun call(): Uri {
        val context = AppModule.context
        // nanoTime gives each copy its own name in cacheDir.
        val copy = File(context.cacheDir, "shared_${System.nanoTime()}")
        // A null stream fails the !! check, so call throws NullPointerException.
        context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(copy)
    }
}

/**
 * Bound to the main looper, so a message sent from any thread shows its toast on the main thread.
 */
object ToastHandler {
    /** Message 1 shows its obj as a toast. */
    val handler = Handler(Looper.getMainLooper()) { if (it.what == 1) toast(it.obj.toString()); true }
}

object IntentUtils {
    fun getImageUri(intent: Intent?): Uri? {
        // Only image MIME types are accepted. ACTION_SEND carries the image in EXTRA_STREAM and
        // ACTION_VIEW in the data Uri.
        if (intent == null || intent.type?.startsWith("image/") != true) return null
        return when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
    }
}

/** 0: the update service's answer, 1: its newer version name or "", 8: is pro bought, 9: to Boolean. */
class RxFunctions(private val kind: Int) : Function<Any, Any> {
    override fun apply(value: Any): Any {
        val context = AppModule.context
        return when (kind) {
            // Ignores its input and returns an Observable that fetches and parses the JSON when
            // subscribed; network or parse errors come out as that Observable's error.
            0 -> Observable.fromCallable { JSONObject(URL(context.getString(R.string.update_url)).readText()) }
            1 -> (value as JSONObject).let {
                val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                // Compares the service's versionCode with the installed long version code: 42
                // against an installed 41 gives versionName, while 41 or less gives an empty
                // string.
                if (it.getLong("versionCode") > installed) it.getString("versionName") else ""
            }
            // Likewise defers the purchase check until subscription.
            8 -> Observable.fromCallable { PlayBilling.isProBought() }
            else -> value == true
        }
    }
}

/** The version check's result: remembers when it asked, and names a newer version. */
class ActivityConsumer(private val activity: MainActivity, kind: Int) : Consumer<Any> {
    override fun accept(value: Any) {
        if (value !is String) return // service unreachable: nothing changes
        // The request time is saved whenever a String arrives, even an empty one.
        prefs.edit().putLong("lib_new_version_req_date", System.currentTimeMillis()).apply()
        // An empty string means no newer version, so no dialog.
        if (value.isNotEmpty()) AlertDialog.Builder(activity).setTitle(R.string.update_title)
            .setMessage(activity.getString(R.string.update_message, value)).setPositiveButton(android.R.string.ok, null).show()
    }
}

object PromptFlags {
    /** True until the rating prompt has been shown. */
    var pending: Boolean
        get() = prefs.getBoolean("rating_prompt_pending", true)
        set(value) = prefs.edit().putBoolean("rating_prompt_pending", value).apply()
}

/** The rating prompt, once. */
class ActivityAction(kind: Int, private val activity: MainActivity) : Action {
    override fun run() {
        // Cleared before the dialog shows, so pending turns false however the dialog is left.
        PromptFlags.pending = false
        AlertDialog.Builder(activity).setTitle(R.string.rate_title).setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.store_url, activity.packageName))))
            }
            .setNegativeButton(R.string.later, null).show()
    }
}

object ResumeFlags {
    /**
     * Nullable, so besides on and off it can mean not yet set.
     */
    var checkEnabled: Boolean? = null
}

/** The resume check's result: hides the pro icon once pro is bought. */
class ActivityObserver(kind: Int, private val activity: MainActivity) : Consumer<Any> {
    override fun accept(value: Any) {
        // Only true hides the icon, and nothing here shows it again.
        if (value == true) activity.binding.proIv.isVisible = false
    }
}
