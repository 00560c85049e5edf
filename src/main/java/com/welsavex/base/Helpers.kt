/*
 * Small helpers for drawing, units, preferences, theme, system bars and vibration. Preferences are
 * opened by name from AppModule.context, so that context must be set before any preference helper
 * is used. The night mode is stored as 0, 1 or 2 by NightModeConfig and turned into an AppCompat
 * mode by ThemeState.
 */
package com.welsavex.base

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.Size
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.doOnLayout
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.RoundedCornerTreatment

/** Grey and white squares of [cell] px: stands for a transparent background. */
class CheckerboardDrawable(private val cell: Int) : Drawable() {
    private val paint = Paint().apply { color = Color.LTGRAY }

    override fun draw(canvas: Canvas) {
        // White first, so the grey squares land on white.
        canvas.drawColor(Color.WHITE)
        // Odd rows start one column later and columns step by 2, giving the chequer; both ranges
        // run one cell past the bounds to cover partial edge cells. With bounds 100x50 and cell
        // 20, rows 0 to 2 are drawn, row 0 at columns 0, 2, 4 and row 1 at columns 1, 3, 5. A cell
        // of 0 divides by zero.
        for (row in 0..bounds.height() / cell) for (col in row % 2..bounds.width() / cell step 2) {
            val x = (bounds.left + col * cell).toFloat()
            val y = (bounds.top + row * cell).toFloat()
            canvas.drawRect(x, y, x + cell, y + cell, paint)
        }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    /**
     * Reports opaque, since every pixel is painted.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}

object ViewUtils {
    fun setImageTint(view: ImageView, color: Int) = ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))

    fun getScreenSize(context: Context) = context.resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }

    /** Runs [r] once [view] has been laid out. */
    fun runAfterLayout(view: View, r: Runnable) = view.doOnLayout { r.run() }
}

object DisplayUnits {
    /**
     * Uses the system density and rounds to nearest: 10 dp at density 2.75 is 27.5+0.5, truncated
     * to 28 px.
     */
    @JvmStatic
    fun dpToPx(dp: Float) = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

object Utils {
    fun dp(dp: Int) = DisplayUnits.dpToPx(dp.toFloat())
}

object Globals {
    val instance get() = this
    val skipVersionCheck = false
}

object ValueHolder {
    fun log() = Log.d("ValueHolder", "onCreate")
}

class SoftKeyboardController(val view: View)

abstract class StatusBarController {
    /** Dark status bar icons for a light background. */
    abstract fun setLightStatusBars(light: Boolean)
}

class StatusBarControllerApi30(private val controller: WindowInsetsController?, keyboard: SoftKeyboardController) : StatusBarController() {
    var window: Window? = null

    override fun setLightStatusBars(light: Boolean) {
        val flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        // The mask limits the change to the light-status-bar bit, so other appearance flags stay.
        // A null controller does nothing.
        controller?.setSystemBarsAppearance(if (light) flag else 0, flag)
    }
}

class StatusBarControllerApi20(private val window: Window, keyboard: SoftKeyboardController) : StatusBarController() {
    @Suppress("DEPRECATION")
    override fun setLightStatusBars(light: Boolean) {
        val decor = window.decorView
        val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Sets or clears only the light-status-bar flag, keeping the other visibility flags.
        decor.systemUiVisibility = if (light) decor.systemUiVisibility or flag else decor.systemUiVisibility and flag.inv()
    }
}

class PreferencesManager(@JvmField val prefs: android.content.SharedPreferences) {
    companion object {
        /** "" is the app's default preferences. */
        @JvmStatic
        fun get(name: String) = AppModule.context.let {
            // An empty name maps to packageName_preferences, the file name the platform's default
            // shared preferences use.
            PreferencesManager(it.getSharedPreferences(name.ifEmpty { it.packageName + "_preferences" }, Context.MODE_PRIVATE))
        }
    }
}

/** The app's default preferences. */
internal val prefs get() = PreferencesManager.get("").prefs

/** 1 day, 2 night, anything else follows the system. */
object NightModeConfig {
    /**
     * Stored under night_mode. It reads 0 when never set, which follows the system.
     */
    var mode: Int
        get() = prefs.getInt("night_mode", 0)
        set(value) = prefs.edit().putInt("night_mode", value).apply()
}

object ThemeState {
    val current get() = NightModeConfig.mode

    fun apply(mode: Int) = AppCompatDelegate.setDefaultNightMode(
        when (mode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    )
}

object CornerTreatments {
    /**
     * Any family other than CUT, including an unknown value, gets rounded corners.
     */
    fun create(family: Int): CornerTreatment = if (family == CornerFamily.CUT) CutCornerTreatment() else RoundedCornerTreatment()
}

object ShapeModelBuilder {
    /** The size a treatment carries itself; -1 for none (these treatments take their size from the model). */
    fun compatCornerTreatmentSize(treatment: CornerTreatment) = -1f
}

/** The photo as the editor's background: centre-cropped to the view. */
class PhotoBackgroundTransformation : CenterCrop()

class GuidePoint(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f)

class LineSegment(kind: Int) {
    @JvmField val start = GuidePoint()
    @JvmField val end = GuidePoint()
}

object HapticSettings {
    @JvmField var vibrateEnabled = true
    /**
     * getSystemService may return null; vibrate's safe call then skips vibrating.
     */
    val vibratorService: Lazy<Vibrator?> = lazy { AppModule.context.getSystemService(Vibrator::class.java) }
    /**
     * A 20 ms one-shot at the default amplitude.
     */
    val effect: Lazy<VibrationEffect> = lazy { VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE) }
}

object VibrationHelper {
    /** A short vibration when vibration is on. */
    @JvmStatic
    fun vibrate() {
        if (HapticSettings.vibrateEnabled) {
            // Exceptions from the vibrator are caught, so vibrate does not throw; a failure only
            // leads to logging.
            runCatching { HapticSettings.vibratorService.value?.vibrate(HapticSettings.effect.value) }
                .onFailure { CrashReporter.logErrorExceptMIUI() }
        }
    }
}

object CrashReporter {
    /** Logs a failed call, except on MIUI devices. */
    fun logErrorExceptMIUI() {
        // Case-insensitive match on the manufacturer. The Throwable is made here only to put a
        // stack trace in the log.
        if (!Build.MANUFACTURER.equals("Xiaomi", true)) Log.e("CrashReporter", "call failed", Throwable())
    }
}
