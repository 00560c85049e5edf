/*
 * Hosts a single-line text editor with an emoji panel that takes the soft keyboard's place, and
 * returns the edited text to the caller as the activity result. onCreate reads the launch values
 * from saved state or the intent, builds the binding by hand, and wires the toolbar, the history
 * and emoji buttons, and the back handling. setEmojiPanelVisible switches the space below the
 * editor between the panel and the keyboard. The save menu item may vibrate, then calls
 * submitResult, which can record the text in the shared history before finishing.
 */
package com.welsavex.emojilib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.viewbinding.ViewBindings
import com.google.android.material.appbar.AppBarLayout
import com.welsavex.base.ActivityCallbacks
import com.welsavex.base.ActivityEmojiBinding
import com.welsavex.base.BaseActivity
import com.welsavex.base.CrashReporter
import com.welsavex.base.EmojiFragment
import com.welsavex.base.EmojiPresenter
import com.welsavex.base.HapticSettings
import com.welsavex.base.HistoryStore
import com.welsavex.base.OptionsMenuHost
import com.welsavex.base.PreferencesManager
import com.welsavex.roundphotomaker.R

class EmojiActivity : BaseActivity(), ActivityCallbacks, OptionsMenuHost {
    /**
     * Initial text, read once in onCreate and written into the edit field; later edits do not
     * change it.
     */
    private var data: String? = null
    /**
     * Controls both the history button's visibility and whether submitResult records the text.
     */
    private var supportHistoryData: Boolean = false
    private var showEmojiNewFeatures = false
    private lateinit var presenter: EmojiPresenter
    /**
     * Assigned in onCreate; every panel and click helper reads it, so none may run before
     * onCreate.
     */
    internal lateinit var binding: ActivityEmojiBinding

    /**
     * The panel's visibility is the only record of panel state; there is no separate flag.
     */
    private val isEmojiPanelVisible: Boolean
        get() = binding.emojiPanel.visibility == View.VISIBLE

    private fun submitResult() {
        val text = binding.editText.text?.toString()
        // Null or empty text is returned without touching the history.
        if (supportHistoryData && text != null && text.isNotEmpty()) {
            val s = HistoryStore.instance.value
            // An existing entry moves to the front without changing the size, e.g. [a, b, c] with
            // b becomes [b, a, c].
            val index = s.history.indexOf(text)
            if (index != -1) {
                s.history.removeAt(index)
                s.history.add(0, text)
            } else {
                // A new entry goes to the front; with 30 entries already stored, the 31st push
                // drops the oldest one at the end.
                s.history.add(0, text)
                if (s.history.size > 30) {
                    s.history.removeLastOrNull()
                }
            }
            s.save()
        }
        // The caller reads the result under the key it used for the input.
        val intent = Intent().putExtra(EXTRA_DATA, text)
        // The extra holds null if the field had no text.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence so a recreated activity ignores the intent.
        if (savedInstanceState != null) {
            data = savedInstanceState.getString(EXTRA_DATA)
            supportHistoryData = savedInstanceState.getBoolean(EXTRA_SUPPORT_HISTORY_DATA, false)
            showEmojiNewFeatures = savedInstanceState.getBoolean(EXTRA_SHOW_EMOJI_NEW_FEATURES, false)
        } else {
            data = intent.getStringExtra(EXTRA_DATA)
            supportHistoryData = intent.getBooleanExtra(EXTRA_SUPPORT_HISTORY_DATA, false)
            showEmojiNewFeatures = intent.getBooleanExtra(EXTRA_SHOW_EMOJI_NEW_FEATURES, false)
        }
        // Created before any setEmojiPanelVisible call, which reads presenter.keyboardHeight.
        presenter = EmojiPresenter(this)
        val view = layoutInflater.inflate(R.layout.emoji_activity, null, false)
        val appBarLayout = view.requireChildView<AppBarLayout>(R.id.app_bar_layout)
        val editText = view.requireChildView<AppCompatEditText>(R.id.edit_text)
        val emojiBtn = view.requireChildView<AppCompatImageView>(R.id.emoji_btn)
        val emojiNewFeaturesIv = view.requireChildView<AppCompatImageView>(R.id.emoji_new_features_iv)
        val emojiPanel = view.requireChildView<FrameLayout>(R.id.emoji_panel)
        val historyBtn = view.requireChildView<AppCompatImageView>(R.id.history_btn)
        val scrollView = view.requireChildView<ScrollView>(R.id.scroll_view)
        val toolbar = view.requireChildView<Toolbar>(R.id.toolbar)
        // The layout root must be a ConstraintLayout, or this cast throws.
        val root = view as ConstraintLayout
        binding = ActivityEmojiBinding(
            root, appBarLayout, editText, emojiBtn, emojiNewFeaturesIv,
            emojiPanel, historyBtn, scrollView, toolbar
        )
        setContentView(root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // A null value leaves the field empty.
        binding.editText.setText(data)
        binding.historyBtn.visibility = if (supportHistoryData) View.VISIBLE else View.GONE
        binding.historyBtn.setOnClickListener {
            val history = HistoryStore.instance.value.history
            // With no history, the tap does nothing and no dialog opens.
            if (history.isEmpty()) {
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setItems(history.toTypedArray()) { _, which ->
                    binding.editText.setText(history[which])
                    setEmojiPanelVisible(false)
                }
                .show()
        }
        binding.emojiBtn.setOnClickListener {
            val inputMethodManager = getSystemService(InputMethodManager::class.java)
            // When the panel is open, the tap closes it and brings the keyboard back; otherwise
            // the keyboard is hidden before the panel is shown. A null input manager skips the
            // keyboard calls.
            if (isEmojiPanelVisible) {
                setEmojiPanelVisible(false)
                binding.editText.requestFocus()
                inputMethodManager?.showSoftInput(binding.editText, 0)
            } else {
                inputMethodManager?.hideSoftInputFromWindow(binding.editText.windowToken, 0)
                setEmojiPanelVisible(true)
            }
        }
        // The badge shows only if the caller asked for it and the stored preference is true; it
        // defaults to true when unset.
        binding.emojiNewFeaturesIv.visibility = if (showEmojiNewFeatures && PreferencesManager.get("").prefs.getBoolean("emoji_lib_new_features", true)) View.VISIBLE else View.GONE
        // Posted so the focus and cursor move take effect after layout; text "ab" puts the cursor
        // at 2.
        binding.toolbar.post {
            binding.editText.run {
                requestFocus()
                setSelection(text?.length ?: 0)
            }
        }
        // On recreation the fragment manager restores the existing fragment, so the tag check
        // prevents a second copy.
        if (supportFragmentManager.findFragmentByTag("EmojiFragment") == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.emoji_panel, EmojiFragment().apply { arguments = Bundle() }, "EmojiFragment")
                .commit()
        }
        // The callback re-applies the current panel state, which refreshes both heights from
        // presenter.keyboardHeight.
        setupAppBar(binding.appBarLayout, binding.scrollView) {
            setEmojiPanelVisible(isEmojiPanelVisible)
        }
        // Back closes an open panel first and finishes only on the next press.
        onBackPressedDispatcher.addCallback(this) {
            if (isEmojiPanelVisible) {
                setEmojiPanelVisible(false)
            } else {
                finish()
            }
        }
    }

    // Looks up a required child of the inflated layout and fails with the missing view's resource name.
    private fun <T : View> View.requireChildView(id: Int): T =
        ViewBindings.findChildViewById<T>(this, id)
            ?: throw NullPointerException("Missing required view with ID: ".plus(resources.getResourceName(id)))

    /**
     * In both states the space under the scroll view stays at presenter.keyboardHeight: it is
     * taken by the panel's height when visible, and by the scroll view's bottom margin when
     * hidden. Switching between panel and keyboard therefore does not shift the editor.
     */
    private fun setEmojiPanelVisible(visible: Boolean) {
        if (visible) {
            binding.emojiPanel.visibility = View.VISIBLE
            binding.emojiPanel.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = presenter.keyboardHeight
            }
            // The icon and tooltip show what a tap will switch to, here the keyboard.
            binding.emojiBtn.setImageResource(R.drawable.emoji_ic_emoji_keyboard)
            binding.emojiBtn.tooltipText = getString(R.string.emoji_keyboard)
            binding.scrollView.updateLayoutParams<ConstraintLayout.LayoutParams> { bottomMargin = 0 }
        } else {
            binding.emojiPanel.visibility = View.GONE
            binding.emojiPanel.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = 0
            }
            binding.emojiBtn.setImageResource(R.drawable.emoji_ic_emoji_sentiment_satisfied_alt)
            binding.emojiBtn.tooltipText = getString(R.string.emoji_panel)
            binding.scrollView.updateLayoutParams<ConstraintLayout.LayoutParams> { bottomMargin = presenter.keyboardHeight }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.emoji, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the save item is handled here; the toolbar's navigation click is wired separately
        // in onCreate.
        return if (item.itemId == R.id.action_save) {
            if (HapticSettings.vibrateEnabled) {
                val vibrator = HapticSettings.vibratorService.value
                // The check passes when the vibrator is missing or can vibrate; a missing vibrator
                // then makes the call a no-op.
                if (vibrator?.hasVibrator() != false) {
                    runCatching {
                        vibrator?.vibrate(HapticSettings.effect.value)
                    }.onFailure { CrashReporter.logErrorExceptMIUI() }
                }
            }
            submitResult()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Persists the launch values so onCreate restores them through the same keys as the intent
     * extras.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putString(EXTRA_DATA, data)
            putBoolean(EXTRA_SUPPORT_HISTORY_DATA, supportHistoryData)
            putBoolean(EXTRA_SHOW_EMOJI_NEW_FEATURES, showEmojiNewFeatures)
        }
    }

    /**
     * These keys are shared by the launch intent, the saved state and the result intent.
     */
    private companion object {
        const val EXTRA_DATA = "DATA"
        const val EXTRA_SUPPORT_HISTORY_DATA = "support_history_data"
        const val EXTRA_SHOW_EMOJI_NEW_FEATURES = "show_emoji_new_features"
    }
}
