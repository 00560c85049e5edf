/*
 * Emoji editor support: EmojiPresenter records the keyboard height so the emoji panel can match
 * it. EmojiFragment inserts tapped emoji into EmojiActivity's text field, and HistoryStore keeps
 * saved texts as a JSON array in preferences.
 */
package com.welsavex.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.welsavex.emojilib.EmojiActivity
import org.json.JSONArray

/** Watches the keyboard's height: the emoji panel takes the same room. */
class EmojiPresenter(activity: Activity) {
    /** px: the last keyboard height seen, else 260dp. */
    val keyboardHeight get() = lastKeyboardHeight.takeIf { it > 0 } ?: Utils.dp(260)

    init {
        val decor = activity.window.decorView
        decor.viewTreeObserver.addOnGlobalLayoutListener {
            val ime = ViewCompat.getRootWindowInsets(decor)?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
            // A zero inset means the keyboard is hidden. It is skipped so the last real height
            // stays.
            if (ime > 0) lastKeyboardHeight = ime
        }
    }

    private companion object {
        /**
         * Kept in the companion, so the height carries over to later presenters and activities in
         * the process.
         */
        var lastKeyboardHeight = 0
    }
}

/** The emoji panel of EmojiActivity: a tap inserts the emoji at the cursor. */
class EmojiFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply {
            addView(emojiGrid(context, null) { emoji ->
                (requireActivity() as EmojiActivity).binding.editText.run {
                    // Replaces the selection with the emoji, or inserts it at the cursor when
                    // start equals end. min and max order a backward selection, and coerceAtLeast
                    // turns -1 (no selection) into 0.
                    text?.replace(minOf(selectionStart, selectionEnd).coerceAtLeast(0), maxOf(selectionStart, selectionEnd).coerceAtLeast(0), emoji)
                }
            })
        }
}

/** The texts saved from the emoji editor, newest first, kept in preferences. */
class HistoryStore {
    /**
     * Read once on construction. Changes to this list persist only after save writes the whole
     * list back.
     */
    val history: MutableList<String> = JSONArray(prefs.getString(KEY, "[]")).let { a -> MutableList(a.length()) { a.getString(it) } }

    fun save() = prefs.edit().putString(KEY, JSONArray(history).toString()).apply()

    companion object {
        private const val KEY = "emoji_history"
        // Lazy, so preferences are first read when instance.value is used.
        val instance = lazy { HistoryStore() }
    }
}
