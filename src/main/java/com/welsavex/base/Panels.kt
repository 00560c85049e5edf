/*
 * Builds the editor's tab pages as plain views. The RecyclerView adapter picks, for each item, the
 * PanelBinder registered for that item's class, and each binder rebuilds a ScrollView page from
 * EditorData through the private helpers below. Swatches and seek bars write straight into
 * EditorData and then call back into MainActivity to redraw the photo. Some binders also ask the
 * adapter to rebind a page so its check marks follow the new selection. Binders must be registered
 * before the adapter first binds.
 */
package com.welsavex.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.welsavex.roundphotomaker.R
import com.welsavex.roundphotomaker.activity.MainActivity

/** Makes and fills the page of one panel. */
abstract class PanelBinder {
    /**
     * The default page is an empty ScrollView, which is what every binder below casts the view to
     * in bind.
     */
    open fun create(parent: ViewGroup): View = ScrollView(parent.context)
    abstract fun bind(view: View, payloads: List<Any>)
}

/** The pages under the tabs: each item's class picks its binder. */
class PanelAdapter(initialCapacity: Int, private val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Searched in registration order, so a class registered twice keeps its first binder.
     */
    private val binders = ArrayList<Pair<Class<*>, PanelBinder>>(initialCapacity)
    val observable get() = this

    fun register(cls: Class<*>, binder: PanelBinder) {
        binders += cls to binder
    }

    override fun getItemCount() = items.size
    /**
     * The view type is the binder's index in binders, found by exact class, so a subclass does not
     * match. A class never registered gives -1, so every item class must be registered before
     * binding.
     */
    override fun getItemViewType(position: Int) = binders.indexOfFirst { it.first == items[position].javaClass }

    /**
     * Each page fills the parent: -1 is MATCH_PARENT on both sides.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        binders[viewType].second.create(parent).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }) {}

    /**
     * A bind without payloads passes an empty list, which the binders treat as a full rebuild.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = onBindViewHolder(holder, position, mutableListOf())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) =
        binders[holder.itemViewType].second.bind(holder.itemView, payloads)
}

/** Replaces the page's content by [rows], one under the other. */
private fun ScrollView.show(vararg rows: View) {
    // A ScrollView holds at most one direct child, so the old column must go before the new one is
    // added.
    removeAllViews()
    addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Utils.dp(16), Utils.dp(8), Utils.dp(16), Utils.dp(8))
        rows.forEach(::addView)
    })
}

/**
 * ChipGroup lays the views side by side and wraps them onto new lines when the width runs out.
 */
private fun row(context: Context, items: List<View>) = ChipGroup(context).apply { items.forEach(::addView) }

/**
 * Colour 0 (fully transparent) gets a checkerboard so the swatch stays visible. Any other colour
 * is a flat fill.
 */
private fun colorDrawable(color: Int) = if (color == 0) CheckerboardDrawable(Utils.dp(8)) else ColorDrawable(color)

/** A tappable square: [label] on [background], with a check mark when [selected]. */
private fun swatch(context: Context, label: String, background: Drawable?, selected: Boolean, onClick: () -> Unit) = TextView(context).apply {
    text = if (selected) "✓$label" else label
    gravity = Gravity.CENTER
    minWidth = Utils.dp(40)
    minHeight = Utils.dp(40)
    setPadding(Utils.dp(8), 0, Utils.dp(8), 0)
    this.background = background
    // Text colour follows the background. A dark flat colour (luminance under 0.5, e.g. black at
    // 0) gets white text. Any other non-null background, including the checkerboard or a gradient,
    // gets black, and a null background keeps the default.
    if (background is ColorDrawable && Color.luminance(background.color) < 0.5) setTextColor(Color.WHITE)
    else if (background != null) setTextColor(Color.BLACK)
    setOnClickListener { onClick() }
}

private fun seekBar(context: Context, max: Int, value: Int, onChange: (Int) -> Unit) = SeekBar(context).apply {
    this.max = max
    progress = value
    // The listener is set after progress, so the starting value does not call onChange. Later
    // changes call it whether or not the user made them, since fromUser is not checked.
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
}

/** The emoji of R.array.emojis after [first]; a tap hands one to [onPick]. */
internal fun emojiGrid(context: Context, first: View?, onPick: (String) -> Unit): View =
    row(context, listOfNotNull(first) + context.resources.getStringArray(R.array.emojis).map { emoji ->
        swatch(context, emoji, null, false) { onPick(emoji) }.apply { textSize = 24f }
    })

/** "Photo" (the photo as background), then the background colours. */
class BackgroundPanelBinder(private val activity: MainActivity, private val data: EditorData, host: EditorHost, owner: LifecycleOwner) :
    PanelBinder() {
    // The Photo swatch shows the check mark while data.photoMode is on, and each colour swatch is
    // checked by its own item's isSelected.
    override fun bind(view: View, payloads: List<Any>) = (view as ScrollView).show(row(activity,
        listOf(swatch(activity, activity.getString(R.string.photo), null, data.photoMode) { activity.loadPhoto(true) }) +
            data.backgroundColorItems.map { item ->
                swatch(activity, "", colorDrawable(item.color), item.isSelected) {
                    // Choosing a colour redraws the editor, then rebinds adapter position 0
                    // without a payload, a full rebuild that moves the check mark.
                    data.backgroundColorItem = item
                    activity.refreshEditor()
                    activity.adapter.notifyItemChanged(0)
                }
            }))
}

/** Per corner: round or cut, and its size. */
class ShapePanelBinder(private val data: EditorData, private val activity: MainActivity) : PanelBinder() {
    override fun bind(view: View, payloads: List<Any>) {
        // Both arrays are indexed as used below: names by corner 0 to 3, and families by that
        // corner's value in data.cornerFamilies.
        val names = activity.resources.getStringArray(R.array.corner_names)
        val families = activity.resources.getStringArray(R.array.corner_families)
        val photo = activity.binding.photoIv
        (view as ScrollView).show(*Array(4) { corner ->
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(swatch(activity, names[corner] + ": " + families[data.cornerFamilies[corner]], null, false) {
                    data.cornerFamilies[corner] = 1 - data.cornerFamilies[corner] // CornerFamily.ROUNDED <-> CUT
                    activity.applyShapeAppearance()
                    // Rebinding rebuilds all four rows, so this label shows the new family.
                    bind(view, payloads)
                })
                // The largest size is half the photo's shorter side, e.g. 300 for an 800×600 view.
                // The bar takes the rest of the row (0 width, weight 1).
                addView(seekBar(activity, minOf(photo.width, photo.height) / 2, data.cornerSizes[corner].toInt()) {
                    data.cornerSizes[corner] = it.toFloat()
                    activity.applyShapeAppearance()
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        })
    }
}

/** Stroke colours, gradients, width and border style. */
class StrokePanelBinder(private val data: EditorData, private val activity: MainActivity) : PanelBinder() {
    override fun bind(view: View, payloads: List<Any>) {
        val width = view.findViewWithTag<SeekBar>(WIDTH)
        // A bind whose payloads are all ItemPayloads of kind 11 only moves the existing width bar
        // to data.strokeWidth and keeps the rest of the page. An empty list or any other payload
        // rebuilds it all. Setting progress also runs the bar's onChange, which writes the same
        // width back.
        if (width != null && payloads.isNotEmpty() && payloads.all { (it as? ItemPayload)?.kind == 11 }) {
            width.progress = data.strokeWidth.toInt()
            return
        }
        val styles = activity.resources.getStringArray(R.array.border_styles)
        (view as ScrollView).show(
            row(activity, data.strokeColorItems.map { item ->
                swatch(activity, "", colorDrawable(item.color), data.strokeGradientItem == null && item === data.strokeColorItem) {
                    // A plain colour and a gradient exclude each other. A colour swatch is checked
                    // only while no gradient is chosen, so picking a colour clears the gradient.
                    data.strokeColorItem = item
                    data.strokeGradientItem = null
                    activity.applyStroke(true)
                }
            }),
            row(activity, data.strokeGradientItems.map { item ->
                swatch(activity, "", GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, item.colors), item === data.strokeGradientItem) {
                    // strokeColorItem is left as it was, and the gradient wins because the colour
                    // swatches check strokeGradientItem first.
                    data.strokeGradientItem = item
                    activity.applyStroke(true)
                }
            }),
            seekBar(activity, 300, data.strokeWidth.toInt()) {
                // The bar runs from 0 to 300 and is tagged WIDTH so a payload-only bind can find
                // it.
                data.strokeWidth = it.toFloat()
                activity.applyStrokeWidth()
            }.apply { tag = WIDTH },
            row(activity, BorderStyle.entries.map { style ->
                swatch(activity, styles[style.ordinal], null, style == (data.borderStyle ?: BorderStyle.SOLID)) {
                    // An unset borderStyle is shown as SOLID. Choosing a style gives the photo
                    // that style's path effect at scale 1.0, then fully rebinds adapter position
                    // 2.
                    data.borderStyle = style
                    activity.binding.photoIv.borderPathEffect = style.effect.getPathEffect(1.0f)
                    activity.adapter.notifyItemChanged(2)
                }
            }),
        )
    }

    private companion object {
        const val WIDTH = "stroke_width"
    }
}

/** "Edit" (the emoji editor screen), then the emoji grid. */
class EmojiPanelBinder(private val data: EditorData, private val onChanged: () -> Unit) : PanelBinder() {
    override fun bind(view: View, payloads: List<Any>) {
        // The page's context must be a ComponentActivity, whose result registry launches the
        // editor.
        val activity = view.context as ComponentActivity
        // Registered on every bind under the key "emoji". The callback ignores a null result and
        // turns an empty string into no emoji, so "" clears data.emoji.
        val editor = activity.activityResultRegistry.register("emoji", ActivityContract(1)) { text ->
            if (text != null) {
                data.emoji = (text as String).ifEmpty { null }
                onChanged()
            }
        }
        (view as ScrollView).show(emojiGrid(activity, swatch(activity, activity.getString(R.string.edit), null, false) {
            // The editor opens with the current emoji, which may be null.
            editor.launch(data.emoji)
        }) {
            // A grid pick replaces the emoji directly, without the editor.
            data.emoji = it
            onChanged()
        })
    }
}
