/*
 * Holds the editor's state and the palettes it picks from, and writes that state to a Parcel and
 * back. Palettes are read from resources through AppModule.context, so that context must be set
 * before any EditorData is built, including in createFromParcel. Selections are stored as item ids
 * (background from 0, stroke colours from 100, gradients from 200), so a restored object maps them
 * back onto freshly built palettes. writeToParcel and createFromParcel must keep the same field
 * order.
 */
package com.welsavex.base

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.PathEffect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.welsavex.roundphotomaker.R

/** A palette colour; colour 0 is transparent. */
class ColorItem(val id: Int, val color: Int) {
    var isSelected = false
}

class GradientItem(val id: Int, val colors: IntArray) {
    var isSelected = false
}

fun interface BorderEffect {
    fun getPathEffect(scale: Float): PathEffect?
}

enum class BorderStyle(val effect: BorderEffect) {
    /**
     * No path effect, so the stroke is plain.
     */
    SOLID({ null }),
    /**
     * Dash lengths scale with the parameter: at density 2 and scale 1.5, dashes are 24*1.5=36 px
     * long with 12*1.5=18 px gaps.
     */
    DASHED({ DashPathEffect(floatArrayOf(Utils.dp(12) * it, Utils.dp(6) * it), 0f) }),
    /**
     * Short 2 dp dashes with 6 dp gaps.
     */
    DOTTED({ DashPathEffect(floatArrayOf(Utils.dp(2) * it, Utils.dp(6) * it), 0f) }),
}

/** notifyItemChanged payload: 11 stroke width, 13 stroke colour, 14 stroke gradient or colour. */
class ItemPayload(val kind: Int)

object BackgroundPanel
object ShapePanel
object StrokePanel
object EmojiPanel

/** Everything the editor shows; MainActivity keeps it under "DATA" across recreation. */
class EditorData : Parcelable {
    var imageUri: Uri? = null
    var tempImageUri: Uri? = null
    var needLoadTempImage = false
    var imageLoading = false
    var needRestore = false
    /**
     * Only applyPhotoMode and createFromParcel change it.
     */
    var photoMode = false
        private set

    /** Non-null while a photo is open for editing. */
    val savedEdit: Uri? get() = imageUri

    val backgroundColorItems = colors(R.array.background_colors).mapIndexed { i, c -> ColorItem(i, c) }
    val strokeColorItems = colors(R.array.stroke_colors).mapIndexed { i, c -> ColorItem(100 + i, c) }
    /**
     * Each string holds space-separated colours parsed by Color.parseColor, so "#FF0000 #0000FF"
     * gives two colours. A malformed colour throws IllegalArgumentException while the object is
     * built.
     */
    val strokeGradientItems = AppModule.context.resources.getStringArray(R.array.stroke_gradients).mapIndexed { i, s ->
        GradientItem(200 + i, s.split(' ').map(Color::parseColor).toIntArray())
    }
    val selectableItems get() = backgroundColorItems
    /**
     * 0 is the id of the first background colour, so a new object starts on it. The getter below
     * throws NoSuchElementException when no item has this id.
     */
    var selectedItemId = 0
    var backgroundColorItem: ColorItem
        get() = backgroundColorItems.first { it.id == selectedItemId }
        set(item) {
            selectedItemId = item.id
            // Marks the passed item, by identity, and clears all others; an item not in the list
            // leaves every flag cleared.
            backgroundColorItems.forEach { it.isSelected = it === item }
        }
    var strokeColorItem: ColorItem? = null
    var strokeGradientItem: GradientItem? = null
    var strokeWidth = 0f
    var borderStyle: BorderStyle? = null

    /** Material CornerFamily and size in px of the top-left, top-right, bottom-right and bottom-left corners. */
    val cornerFamilies = IntArray(4)
    /**
     * Same index order as cornerFamilies, 0 to 3.
     */
    val cornerSizes = FloatArray(4)
    var topLeftCornerFamily get() = cornerFamilies[0]; set(v) { cornerFamilies[0] = v }
    var topRightCornerFamily get() = cornerFamilies[1]; set(v) { cornerFamilies[1] = v }
    var bottomRightCornerFamily get() = cornerFamilies[2]; set(v) { cornerFamilies[2] = v }
    var bottomLeftCornerFamily get() = cornerFamilies[3]; set(v) { cornerFamilies[3] = v }
    var topLeftCornerSize get() = cornerSizes[0]; set(v) { cornerSizes[0] = v }
    var topRightCornerSize get() = cornerSizes[1]; set(v) { cornerSizes[1] = v }
    var bottomRightCornerSize get() = cornerSizes[2]; set(v) { cornerSizes[2] = v }
    var bottomLeftCornerSize get() = cornerSizes[3]; set(v) { cornerSizes[3] = v }

    @JvmField var emoji: String? = null
    @JvmField var emojiX = 0.5f
    @JvmField var emojiY = 0.5f

    val panels: List<Any> = listOf(BackgroundPanel, ShapePanel, StrokePanel, EmojiPanel)

    fun applyPhotoMode(on: Boolean) {
        photoMode = on
    }

    private fun colors(id: Int) = AppModule.context.resources.getIntArray(id)

    override fun describeContents() = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeParcelable(imageUri, flags)
        p.writeParcelable(tempImageUri, flags)
        // Four flags go in one array; the reader unpacks them by index in this same order.
        p.writeBooleanArray(booleanArrayOf(needLoadTempImage, imageLoading, needRestore, photoMode))
        // Absent selections are written as -1. Because no item id or enum ordinal is negative, the
        // reader's find and getOrNull turn -1 back into null.
        p.writeIntArray(intArrayOf(selectedItemId, strokeColorItem?.id ?: -1, strokeGradientItem?.id ?: -1, borderStyle?.ordinal ?: -1))
        p.writeIntArray(cornerFamilies)
        p.writeFloatArray(cornerSizes)
        p.writeFloatArray(floatArrayOf(strokeWidth, emojiX, emojiY))
        p.writeString(emoji)
    }

    companion object CREATOR : Parcelable.Creator<EditorData> {
        /**
         * A fresh EditorData first rebuilds its palettes from resources. Parcel values then
         * overwrite its defaults in write order.
         */
        override fun createFromParcel(p: Parcel) = EditorData().apply {
            imageUri = p.readParcelable(Uri::class.java.classLoader)
            tempImageUri = p.readParcelable(Uri::class.java.classLoader)
            p.createBooleanArray()!!.let {
                needLoadTempImage = it[0]; imageLoading = it[1]; needRestore = it[2]; photoMode = it[3]
            }
            p.createIntArray()!!.let { ids ->
                selectedItemId = ids[0]
                strokeColorItem = strokeColorItems.find { it.id == ids[1] }
                strokeGradientItem = strokeGradientItems.find { it.id == ids[2] }
                // getOrNull turns -1, or an ordinal beyond the entries, into null.
                borderStyle = BorderStyle.entries.getOrNull(ids[3])
            }
            // Fills the existing four-slot arrays in place, since they are vals; readIntArray and
            // readFloatArray throw if the parcel's array length differs.
            p.readIntArray(cornerFamilies)
            p.readFloatArray(cornerSizes)
            p.createFloatArray()!!.let { strokeWidth = it[0]; emojiX = it[1]; emojiY = it[2] }
            emoji = p.readString()
        }

        override fun newArray(size: Int) = arrayOfNulls<EditorData>(size)
    }
}
