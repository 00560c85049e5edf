/*
 * Plain holders for the views of two layouts, each built with every view passed in, so callers
 * reach views as fields. The interfaces below declare no members.
 */
package com.welsavex.base

import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView
import com.welsavex.base.widget.FixStrokeShapeableImageView
import com.welsavex.roundphotomaker.widget.DraggableViewGroup
import com.welsavex.roundphotomaker.widget.EmojiView

/** The views of layout main_activity that MainActivity uses. */
class ActivityMainBinding(
    val root: ConstraintLayout, val actionBtn: MaterialTextView, val actionLayout: ConstraintLayout,
    val bgIv: AppCompatImageView, val emojiLayout: DraggableViewGroup, val emojiView: EmojiView,
    val photoIv: FixStrokeShapeableImageView, val proIv: AppCompatImageView, val saveBtn: MaterialTextView,
    val tabLayout: TabLayout, val tabShadowLayerView: View, val tipTv: MaterialTextView, val viewPager: ViewPager2,
)

/** The views of layout emoji_activity that EmojiActivity uses. */
class ActivityEmojiBinding(
    val root: ConstraintLayout, val appBarLayout: AppBarLayout, val editText: AppCompatEditText,
    val emojiBtn: AppCompatImageView, val emojiNewFeaturesIv: AppCompatImageView, val emojiPanel: FrameLayout,
    val historyBtn: AppCompatImageView, val scrollView: ScrollView, val toolbar: Toolbar,
)

/**
 * Empty marker interfaces: a class implements them only to be typed as one, with nothing to
 * override.
 */
interface EditorHost
interface ActivityCallbacks
interface OptionsMenuHost
/**
 * ActivityListener implements this and OnPositionChangeListener, so one object can be handed to
 * the emoji layout as either.
 */
interface OnLongClickEmojiListener
interface OnPositionChangeListener
