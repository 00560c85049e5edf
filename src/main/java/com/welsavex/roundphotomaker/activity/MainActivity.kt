/*
 * Runs a single-screen photo editor: it inflates and binds the layout, registers four panel
 * binders on a ViewPager2 adapter, and pushes the shared EditorData into the preview views (photo
 * shape, stroke, background, emoji). EditorData is the shared state: the panel binders and
 * listeners receive it or this activity, and the apply* methods here read it back into the views;
 * it is saved to and restored from the instance-state bundle under "DATA". An image arrives either
 * from an incoming intent, where onCreate or onNewIntent set tempImageUri and needLoadTempImage
 * and onResume loads it on the io scheduler, or from a restored bundle, where onResume replays the
 * saved edit through restoreEditState. Several RxJava chains are put together by hand and tied to
 * lifecycle scopes, so they are disposed on destroy or on pause.
 */
package com.welsavex.roundphotomaker.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import com.bumptech.glide.Glide
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textview.MaterialTextView
import com.welsavex.base.ActivityAction
import com.welsavex.base.ActivityCallback
import com.welsavex.base.ActivityConsumer
import com.welsavex.base.ActivityContract
import com.welsavex.base.ActivityFunction
import com.welsavex.base.ActivityListener
import com.welsavex.base.ActivityMainBinding
import com.welsavex.base.ActivityObserver
import com.welsavex.base.AutoDisposeScopes
import com.welsavex.base.BackCallback
import com.welsavex.base.BackgroundPanel
import com.welsavex.base.BackgroundPanelBinder
import com.welsavex.base.BaseActivity
import com.welsavex.base.ChainedObservable
import com.welsavex.base.CheckerboardDrawable
import com.welsavex.base.ClickCallback
import com.welsavex.base.ClickState
import com.welsavex.base.CornerTreatments
import com.welsavex.base.CropperHelper
import com.welsavex.base.DeferredSetup
import com.welsavex.base.EditorData
import com.welsavex.base.EditorHost
import com.welsavex.base.EmojiPanel
import com.welsavex.base.EmojiPanelBinder
import com.welsavex.base.Globals
import com.welsavex.base.ToastHandler
import com.welsavex.base.IntentUtils
import com.welsavex.base.ItemPayload
import com.welsavex.base.MappedObservable
import com.welsavex.base.NightModeConfig
import com.welsavex.base.ObserveOnWrapper
import com.welsavex.base.OperatorObservable
import com.welsavex.base.PanelAdapter
import com.welsavex.base.ParentObserver
import com.welsavex.base.PhotoBackgroundTransformation
import com.welsavex.base.PreferencesManager
import com.welsavex.base.PromptFlags
import com.welsavex.base.ResumeFlags
import com.welsavex.base.RxFunctions
import com.welsavex.base.ScopedCompletableObserver
import com.welsavex.base.ScopedObserver
import com.welsavex.base.ScopedResumeObserver
import com.welsavex.base.ScopedUriObserver
import com.welsavex.base.ShapeModelBuilder
import com.welsavex.base.ShapePanel
import com.welsavex.base.ShapePanelBinder
import com.welsavex.base.SoftKeyboardController
import com.welsavex.base.SourceObservable
import com.welsavex.base.StatusBarController
import com.welsavex.base.StatusBarControllerApi20
import com.welsavex.base.StatusBarControllerApi30
import com.welsavex.base.StrokePanel
import com.welsavex.base.StrokePanelBinder
import com.welsavex.base.SubscribeRunnable
import com.welsavex.base.SubscribeTask
import com.welsavex.base.ThemeState
import com.welsavex.base.TimerDisposable
import com.welsavex.base.TimerObservable
import com.welsavex.base.TransformObservable
import com.welsavex.base.UriTask
import com.welsavex.base.Utils
import com.welsavex.base.ValueHolder
import com.welsavex.base.ViewUtils
import com.welsavex.base.WorkerObserver
import com.welsavex.base.widget.FixStrokeShapeableImageView
import com.welsavex.roundphotomaker.R
import com.welsavex.roundphotomaker.widget.DraggableViewGroup
import com.welsavex.roundphotomaker.widget.EmojiView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import io.reactivex.rxjava3.internal.functions.ObjectHelper
import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * Implements EditorHost and passes itself as the host to the panel binders registered in onCreate,
 * next to the shared EditorData.
 */
class MainActivity : BaseActivity(), EditorHost {
    
    /**
     * Assigned in onCreate before setContentView; every apply* method reads it, so calling one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Built in onCreate, either fresh for an incoming image or unparcelled from the bundle; it is
     * written to the bundle again in onSaveInstanceState.
     */
    lateinit var data: EditorData
    /**
     * Created over data.panels in onCreate; the apply methods refresh pages by fixed positions (0
     * and 2) in it.
     */
    lateinit var adapter: PanelAdapter
    lateinit var cropper: CropperHelper
    
    /**
     * A single instance that is reused whenever the background color value is 0, instead of
     * building a new drawable on each change.
     */
    val vvColorDrawable = CheckerboardDrawable(30)
    
    /**
     * Registered as a field initializer, which satisfies the Activity Result API rule that
     * launchers be registered before the activity reaches STARTED.
     */
    val pickPhotoLauncher = registerForActivityResult(ActivityContract(0), ActivityListener(this, 3))
    
    /**
     * Same registration rule as pickPhotoLauncher; results go to a separate ActivityListener
     * instance.
     */
    val cropLauncher = registerForActivityResult(ActivityContract(2), ActivityListener(this, 4))
    
    companion object {
        @JvmField
        val DEFAULT_STATE = 0
    }
    
    fun applyBackgroundColor() {
        // 设置背景颜色
        val color = data.backgroundColorItem.color
        // A color value of 0 (fully transparent) means no solid color, so the checkerboard is
        // shown. Its luminance would be 0 and pick the dark branch, so the isChecker test comes
        // first in the condition below. Example: 0xFFFFFFFF has luminance 1.0 and takes the
        // black-text branch; 0xFF000000 has luminance 0 and takes the white-text branch.
        val isChecker = (color == 0)
        if (isChecker) {
            binding.root.background = vvColorDrawable
        } else {
            binding.root.setBackgroundColor(color)
        }
        // 浅色背景用黑色文字和浅色状态栏，深色背景用白色
        if (isChecker || Color.luminance(color) >= 0.5) {
            // On a checkerboard or a background with luminance at or above 0.5, the text and the pro
            // icon go black and the status bar gets dark icons.
            binding.actionBtn.setTextColor(Color.BLACK)
            binding.saveBtn.setTextColor(Color.BLACK)
            ViewUtils.setImageTint(binding.proIv, Color.BLACK)
            // A new controller is built on every call, so the status bar state always follows the
            // current background rather than a cached object.
            val activityWindow = window
            val keyboardController = SoftKeyboardController(binding.root)
            val controller: StatusBarController
            // Window.getInsetsController exists from API 30, so older devices take the
            // Window-based controller; the API 30 instance gets the window assigned before
            // setLightStatusBars is called.
            if (Build.VERSION.SDK_INT >= 30) {
                val api30 = StatusBarControllerApi30(activityWindow.insetsController, keyboardController)
                controller = api30
                api30.window = activityWindow
            } else {
                controller = StatusBarControllerApi20(activityWindow, keyboardController)
            }
            controller.setLightStatusBars(true)
        } else {
            // Dark backgrounds get white text, white icon tint and light status bar icons.
            binding.actionBtn.setTextColor(Color.WHITE)
            binding.saveBtn.setTextColor(Color.WHITE)
            ViewUtils.setImageTint(binding.proIv, Color.WHITE)
            val activityWindow = window
            val keyboardController = SoftKeyboardController(binding.root)
            val controller: StatusBarController
            if (Build.VERSION.SDK_INT >= 30) {
                val api30 = StatusBarControllerApi30(activityWindow.insetsController, keyboardController)
                controller = api30
                api30.window = activityWindow
            } else {
                controller = StatusBarControllerApi20(activityWindow, keyboardController)
            }
            controller.setLightStatusBars(false)
        }
    }
    
    /**
     * A stroke gradient, when set, wins over the solid stroke color; otherwise the gradient is
     * cleared first so the solid color is what the view draws. Page 2 is refreshed with a payload,
     * so RecyclerView binds only that change.
     */
    fun applyStroke(updatePaletteIndicator : Boolean) {
        // 设置描边颜色
        val gradientItem = data.strokeGradientItem
        if (gradientItem != null) {
            binding.photoIv.setStrokeGradientPaletteItem(gradientItem)
            adapter.notifyItemChanged(2, ItemPayload(14))
        } else {
            binding.photoIv.setStrokeGradientPaletteItem(null)
            // When no stroke color item or no color is selected, this sets a null ColorStateList.
            binding.photoIv.strokeColor = data.strokeColorItem?.color?.let(ColorStateList::valueOf)
            adapter.notifyItemChanged(2, ItemPayload(13))
        }
        // 如果描边宽度为0，修改为100
        if (updatePaletteIndicator && data.strokeWidth == 0f) {
            data.strokeWidth = 100f
            adapter.notifyItemChanged(2, ItemPayload(11))
            applyStrokeWidth()
        }
    }
    
    /**
     * Copies data.strokeWidth to the view unchanged; applyStroke calls it right after its 0 to 100
     * bump.
     */
    fun applyStrokeWidth() {
        binding.photoIv.strokeWidth = data.strokeWidth
    }
    
    /**
     * Replays a saved edit at most once: every exit path clears needRestore, so later resumes skip
     * it. It needs needRestore, savedEdit and imageUri together; if any one is missing, nothing on
     * screen changes.
     */
    fun restoreEditState() {
        if (!data.needRestore || data.savedEdit == null) {
            data.needRestore = false
            return
        }
        val uri = data.imageUri ?: run {
            data.needRestore = false
            return
        }
        setPanelVisible(true)
        // Once an image is shown the action button reads cancel; resetToDefaults switches it back
        // to the settings label.
        binding.actionBtn.setText(android.R.string.cancel)
        Glide.with(this).asDrawable().load(uri).into(binding.photoIv)
        // The order matters: loadPhoto comes after applyBackgroundColor because in photo mode it
        // replaces the background item with the first one and applies the background again.
        applyShapeAppearance()
        applyBackgroundColor()
        applyStroke(false)
        applyStrokeWidth()
        // Scale 1.0f is passed to the border effect; invalidate makes the view redraw with the new
        // path effect.
        data.borderStyle?.run {
            binding.photoIv.run {
                borderPathEffect = effect.getPathEffect(1.0f)
                invalidate()
            }
        }
        loadPhoto(data.photoMode)
        updateEmoji()
        data.needRestore = false
    }
    
    /**
     * Always selects the third stroke color, so strokeColorItems needs at least three entries or
     * this throws IndexOutOfBoundsException. Only the model and page 2 are updated; the preview
     * itself is not restyled here.
     */
    fun selectStrokeItem() {
        val item = data.strokeColorItems[2]
        item.isSelected = true
        data.strokeColorItem = item
        adapter.notifyItemChanged(2, ItemPayload(14))
    }
    
    /**
     * Re-applies the current theme and background; if photo mode is on, it is switched off, the
     * photo background is cleared and page 0 is refreshed.
     */
    fun refreshEditor() {
        ThemeState.apply(ThemeState.current)
        // 设置背景颜色
        applyBackgroundColor()
        // 退出照片背景模式
        if (data.photoMode) {
            data.applyPhotoMode(false)
            Glide.with(this).clear(binding.bgIv)
            // The range (0, 1) refreshes exactly one item, the page at position 0.
            adapter.observable.notifyItemRangeChanged(0, 1, null)
        }
        // 如果当前已选择表情，刷新背景色
        if (data.emoji != null) {
            // Keeps the emoji's fill in step with the new background color when an emoji is shown.
            binding.emojiView.setBgColor(data.backgroundColorItem.color)
        }
    }
    
    /**
     * Returns before touching photo mode if there is no image URI. true sets the photo, passed
     * through PhotoBackgroundTransformation, as the background; false only clears bgIv.
     */
    fun loadPhoto(force2EmojiMode : Boolean) {
        val uri = data.imageUri ?: return
        data.applyPhotoMode(force2EmojiMode)
        if (force2EmojiMode) {
            // 用照片作为背景，并选中第一个背景项
            Glide.with(this).asDrawable().load(uri)
                .transform(PhotoBackgroundTransformation())
                .into(binding.bgIv)
            // Selects the first background item; first() throws NoSuchElementException if
            // backgroundColorItems is empty.
            data.backgroundColorItem = data.backgroundColorItems.first()
            applyBackgroundColor()
            adapter.observable.notifyItemRangeChanged(0, 1, null)
            // Called so the emoji fill drops to 0 now that photo mode is on (see updateEmoji).
            updateEmoji()
        } else {
            Glide.with(this).clear(binding.bgIv)
        }
    }
    
    /**
     * Each corner follows the same three steps: set the treatment for the stored family, pass the
     * treatment read back from a temporary build() to ShapeModelBuilder.compatCornerTreatmentSize,
     * then set the size. AbsoluteCornerSize takes pixels, so the stored sizes are used as pixel
     * values.
     */
    fun applyShapeAppearance() { // 更新圆角
        val builder = binding.photoIv.shapeAppearanceModel.toBuilder()
        val topLeftFamily = data.topLeftCornerFamily
        val topLeftSize = AbsoluteCornerSize(data.topLeftCornerSize)
        builder.setTopLeftCorner(CornerTreatments.create(topLeftFamily))
        ShapeModelBuilder.compatCornerTreatmentSize(builder.build().topLeftCorner)
        builder.setTopLeftCornerSize(topLeftSize)
        val topRightFamily = data.topRightCornerFamily
        val topRightSize = AbsoluteCornerSize(data.topRightCornerSize)
        builder.setTopRightCorner(CornerTreatments.create(topRightFamily))
        ShapeModelBuilder.compatCornerTreatmentSize(builder.build().topRightCorner)
        builder.setTopRightCornerSize(topRightSize)
        val bottomRightFamily = data.bottomRightCornerFamily
        val bottomRightSize = AbsoluteCornerSize(data.bottomRightCornerSize)
        builder.setBottomRightCorner(CornerTreatments.create(bottomRightFamily))
        ShapeModelBuilder.compatCornerTreatmentSize(builder.build().bottomRightCorner)
        builder.setBottomRightCornerSize(bottomRightSize)
        val bottomLeftFamily = data.bottomLeftCornerFamily
        val bottomLeftSize = AbsoluteCornerSize(data.bottomLeftCornerSize)
        builder.setBottomLeftCorner(CornerTreatments.create(bottomLeftFamily))
        ShapeModelBuilder.compatCornerTreatmentSize(builder.build().bottomLeftCorner)
        builder.setBottomLeftCornerSize(bottomLeftSize)
        // The view only changes when the finished model is assigned here; the builder and the
        // temporary builds don't touch the view.
        binding.photoIv.shapeAppearanceModel = builder.build()
    }
    
    /**
     * Clears both image URIs and returns the preview to its empty look: theme text color, no
     * bitmap, zero stroke, no border effect and the window background color in place of any
     * checkerboard. Background, shape and emoji choices in data are left as they are.
     */
    fun resetToDefaults() {
        data.tempImageUri = null
        data.imageUri = null
        // 重置预览图
        val windowForegroundColor = ContextCompat.getColor(this, R.color.vvTextColor)
        binding.actionBtn.setTextColor(windowForegroundColor)
        binding.saveBtn.setTextColor(windowForegroundColor)
        ViewUtils.setImageTint(binding.proIv, windowForegroundColor)
        binding.actionBtn.setText(R.string.vv_settings)
        binding.photoIv.setImageBitmap(null)
        binding.photoIv.strokeWidth = 0f
        binding.photoIv.setBorderPathEffect(null)
        binding.root.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground))
        val activityWindow = window
        val keyboardController = SoftKeyboardController(binding.root)
        val controller: StatusBarController
        if (Build.VERSION.SDK_INT >= 30) {
            val api30 = StatusBarControllerApi30(activityWindow.insetsController, keyboardController)
            controller = api30
            api30.window = activityWindow
        } else {
            controller = StatusBarControllerApi20(activityWindow, keyboardController)
        }
        val nightMode = NightModeConfig.mode
        // NightModeConfig.mode 1 always gives light status bars and mode 2 always gives dark ones;
        // any other mode follows the system, where uiMode masked with 0x30 equal to 0x20 (32)
        // means night. Example: mode 0 on a night-mode device gives setLightStatusBars(false).
        controller.setLightStatusBars(!(nightMode != 1
                && (nightMode == 2 || (resources.configuration.uiMode and 0x30) == 32)))
        setPanelVisible(false)
        binding.emojiView.isGone = true
    }
    
    /**
     * tipTv is shown exactly when the others are hidden. Example: true shows the tabs, pager,
     * shadow and bgIv and hides the tip.
     */
    fun setPanelVisible(visible : Boolean) {
        binding.tabLayout.isVisible = visible
        binding.viewPager.isVisible = visible
        binding.tabShadowLayerView.isVisible = visible
        binding.tipTv.isGone = visible
        binding.bgIv.isVisible = visible
    }
    
    /**
     * In photo mode the emoji fill is 0, so the photo background shows through behind it;
     * otherwise it matches the selected background color. With no emoji the view is hidden.
     */
    fun updateEmoji() {
        data.emoji?.let {
            binding.emojiView.setEmoji(it)
            binding.emojiView.setBgColor((if (data.photoMode) 0 else data.backgroundColorItem.color))
            binding.emojiView.isVisible = true
        } ?: run {
            binding.emojiView.isVisible = false
        }
    }
    
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the layout is inflated, so the window shows this color instead of the theme
        // default until content is drawn.
        window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.windowBackground)))
        // 通过来自其他应用的Intent加载图片
        IntentUtils.getImageUri(intent)?.let {
            data = EditorData()
            data.tempImageUri = it
            data.needLoadTempImage = true
        // 常规启动
        } ?: run {
            // Falls back to a fresh EditorData when there is no bundle or no "DATA" entry.
            // needRestore is set on both paths; restoreEditState still does nothing unless
            // savedEdit and imageUri exist.
            data = savedInstanceState?.let { BundleCompat.getParcelable(it, "DATA", EditorData::class.java) }
                    ?: EditorData()
            data.needRestore = true
        }
        // Selection flags are rebuilt from selectedItemId, so only items whose id matches end up
        // selected.
        data.selectableItems.forEach {
            it.isSelected = it.id == data.selectedItemId
        }
        data.applyPhotoMode(data.photoMode)
        // Inflated with no parent, so the root's layout params come from setContentView.
        val view = layoutInflater.inflate(R.layout.main_activity, null, false)
        // missingId always holds the id being looked up, so when a lookup fails the exception
        // names that id. Example: without tab_layout the message contains the resource name of
        // R.id.tab_layout.
        var missingId = R.id.action_btn
        binding = run inflate@{
            val actionBtn = ViewBindings.findChildViewById(view, R.id.action_btn) as MaterialTextView?
                ?: return@inflate null
            missingId = R.id.action_layout
            val actionLayout = ViewBindings.findChildViewById(view, R.id.action_layout) as ConstraintLayout?
                ?: return@inflate null
            missingId = R.id.bg_iv
            val bgIv = ViewBindings.findChildViewById(view, R.id.bg_iv) as AppCompatImageView?
                ?: return@inflate null
            ViewBindings.findChildViewById<View>(view, R.id.content_layout)
            missingId = R.id.emoji_layout
            val emojiLayout = ViewBindings.findChildViewById(view, R.id.emoji_layout) as DraggableViewGroup?
                ?: return@inflate null
            missingId = R.id.emoji_view
            val emojiView = ViewBindings.findChildViewById(view, R.id.emoji_view) as EmojiView?
                ?: return@inflate null
            ViewBindings.findChildViewById<View>(view, R.id.panel_layout)
            missingId = R.id.photo_iv
            val photoIv = ViewBindings.findChildViewById(view, R.id.photo_iv) as FixStrokeShapeableImageView?
                ?: return@inflate null
            missingId = R.id.pro_iv
            val proIv = ViewBindings.findChildViewById(view, R.id.pro_iv) as AppCompatImageView?
                ?: return@inflate null
            missingId = R.id.save_btn
            val saveBtn = ViewBindings.findChildViewById(view, R.id.save_btn) as MaterialTextView?
                ?: return@inflate null
            missingId = R.id.tab_layout
            val tabLayout = ViewBindings.findChildViewById(view, R.id.tab_layout) as TabLayout?
                ?: return@inflate null
            missingId = R.id.tab_shadow_layer_view
            val tabShadowLayerView = ViewBindings.findChildViewById<View>(view, R.id.tab_shadow_layer_view)
                ?: return@inflate null
            missingId = R.id.tip_tv
            val tipTv = ViewBindings.findChildViewById(view, R.id.tip_tv) as MaterialTextView?
                ?: return@inflate null
            missingId = R.id.view_pager
            val viewPager = ViewBindings.findChildViewById(view, R.id.view_pager) as ViewPager2?
                ?: return@inflate null
            // The root is cast to ConstraintLayout; another root type throws ClassCastException.
            ActivityMainBinding(view as ConstraintLayout, actionBtn, actionLayout, bgIv, emojiLayout, emojiView,
                photoIv, proIv, saveBtn, tabLayout, tabShadowLayerView, tipTv, viewPager)
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        setContentView(binding.root)
        // 点击事件
        binding.root.setOnClickListener(ClickCallback(ClickState(), this, 0))
        binding.saveBtn.setOnClickListener(ClickCallback(ClickState(), this, 1))
        binding.actionBtn.setOnClickListener(ClickCallback(ClickState(), this, 2))
        // Each register call maps a panel class in data.panels to the binder that draws it.
        adapter = PanelAdapter(6, data.panels)
        adapter.register(BackgroundPanel::class.java, BackgroundPanelBinder(this, data, this, this))
        adapter.register(ShapePanel::class.java, ShapePanelBinder(data, this))
        adapter.register(StrokePanel::class.java, StrokePanelBinder(data, this))
        // The emoji binder gets updateEmoji as a function reference instead of the activity.
        adapter.register(EmojiPanel::class.java, EmojiPanelBinder(data, ::updateEmoji))
        binding.viewPager.adapter = adapter
        // attach must follow setting the pager adapter; TabLayoutMediator throws
        // IllegalStateException if the adapter is missing.
        TabLayoutMediator(binding.tabLayout, binding.viewPager, ActivityListener(this, 0)).attach()
        // On screens taller than 1920 the tab layout's top margin is set to Utils.dp(48);
        // assigning layoutParams back applies the change.
        if (ViewUtils.getScreenSize(this).height > 1920) {
            binding.tabLayout.layoutParams = (binding.tabLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = Utils.dp(48)
            }
        }
        (binding.viewPager.getChildAt(0) as? RecyclerView)?.itemAnimator = null
        // 巴西葡萄牙语地区不显示 pro 图标
        val locale = resources.configuration.locales.get(0)
        val country = locale.country
        val language = locale.language
        // Both tests ignore case. Example: pt-BR matches, so the pro icon gets no visibility
        // change or listener; pt-PT or en-BR don't match.
        val isBrazilianPortuguese = country.isNotEmpty() && country.equals("BR", true)
                && language.isNotEmpty() && language.equals("pt", true)
        ValueHolder.log()
        if (!isBrazilianPortuguese) {
            binding.proIv.isVisible = true
            binding.proIv.setOnClickListener(ClickCallback(ClickState(), this, 3))
        }
        // 恢复表情位置，数值限制在 0..1
        val emojiLayout = binding.emojiLayout
        val oldX = emojiLayout.positionX
        val oldY = emojiLayout.positionY
        emojiLayout.positionX = data.emojiX.coerceIn(0f, 1f)
        val newY = data.emojiY.coerceIn(0f, 1f)
        emojiLayout.positionY = newY
        val newX = emojiLayout.positionX
        // If clamping changed the view's position and a listener is already attached, the clamped
        // values are written back into that listener's activity data, so data stays equal to what
        // is shown. A listener of another type throws ClassCastException here.
        if (oldX != newX || oldY != newY) {
            val listener = emojiLayout.positionChangeListener
            if (listener != null) {
                val listenerData = (listener as ActivityListener).activity.data
                listenerData.emojiX = newX
                listenerData.emojiY = newY
            }
        }
        // Asks for a layout pass so the new position is applied.
        emojiLayout.requestLayout()
        binding.emojiLayout.setOnPositionChangeListener(ActivityListener(this, 1))
        binding.emojiLayout.setOnLongClickEmojiListener(ActivityListener(this, 2))
        applyInsetsPadding(binding.actionLayout, binding.viewPager, null)
        val activityWindow = window
        val keyboardController = SoftKeyboardController(binding.root)
        val controller: StatusBarController
        if (Build.VERSION.SDK_INT >= 30) {
            val api30 = StatusBarControllerApi30(activityWindow.insetsController, keyboardController)
            controller = api30
            api30.window = activityWindow
        } else {
            controller = StatusBarControllerApi20(activityWindow, keyboardController)
        }
        // Same rule as in resetToDefaults, written as an if-expression: mode 1 gives light bars,
        // mode 2 dark, other modes follow the system night bits.
        val nightMode = NightModeConfig.mode
        controller.setLightStatusBars(!(if (nightMode != 1)
            nightMode == 2 || (resources.configuration.uiMode and 0x30) == 32 else false))
        Objects.toString(savedInstanceState)
        ValueHolder.log()
        ViewUtils.runAfterLayout(binding.photoIv, DeferredSetup(this, savedInstanceState))
        // 距上次检查新版本超过1小时，则再次检查
        if (!Globals.instance.skipVersionCheck && System.currentTimeMillis() - PreferencesManager.get("").prefs
                .getLong("lib_new_version_req_date", -1L) >= DateUtils.HOUR_IN_MILLIS) {
            // A one-second timer on the main thread feeds two ChainedObservable stages (the first
            // built with the io scheduler) and an OperatorObservable; the result reaches
            // ActivityConsumer(this, 0) through a ScopedObserver disposed at ON_DESTROY.
            // verifyPositive throws IllegalArgumentException for a non-positive argument.
            val unit = TimeUnit.SECONDS
            val timerScheduler = AndroidSchedulers.mainThread()
            Objects.requireNonNull(unit, "unit is null")
            val timer = TimerObservable(1L, unit, timerScheduler)
            val ioScheduler = Schedulers.io()
            val bufferSize = Flowable.bufferSize()
            Objects.requireNonNull(ioScheduler, "scheduler is null")
            ObjectHelper.verifyPositive(bufferSize, "bufferSize")
            val observedOnIo = ChainedObservable(timer, ioScheduler, bufferSize, 1)
            val mapper = RxFunctions(0)
            ObjectHelper.verifyPositive(Int.MAX_VALUE, "maxConcurrency")
            ObjectHelper.verifyPositive(bufferSize, "bufferSize")
            val flatMapped = ChainedObservable(observedOnIo, mapper, bufferSize, 0)
            val source = OperatorObservable(flatMapped, RxFunctions(1), 0)
            val observeScheduler = AndroidSchedulers.mainThread()
            ObjectHelper.verifyPositive(bufferSize, "bufferSize")
            val scope = AutoDisposeScopes.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))
            val consumer = ActivityConsumer(this, 0)
            val scopeSource = scope.value
            try {
                val observer = ScopedObserver(scopeSource, consumer)
                try {
                    // The trampoline scheduler runs work on the calling thread, so it needs no
                    // worker; the main-thread scheduler normally takes the WorkerObserver path.
                    if (observeScheduler is TrampolineScheduler) {
                        source.subscribe(observer)
                    } else {
                        val worker = observeScheduler.createWorker()
                        source.subscribe(WorkerObserver(observer, worker, bufferSize))
                    }
                } catch (e: NullPointerException) {
                    throw e
                } catch (e: Throwable) {
                    // Under Reactive Streams, subscribe may throw only NullPointerException. Fatal
                    // errors are rethrown as they are. Any other error is reported through
                    // RxJavaPlugins.onError and rethrown wrapped in an NPE.
                    Exceptions.throwIfFatal(e)
                    RxJavaPlugins.onError(e)
                    val npe = NullPointerException("Actually not, but can't throw other exceptions due to RS")
                    npe.initCause(e)
                    throw npe
                }
            } catch (e: NullPointerException) {
                throw e
            } catch (e: Throwable) {
                Exceptions.throwIfFatal(e)
                RxJavaPlugins.onError(e)
                val npe = NullPointerException("Actually not, but can't throw other exceptions due to RS")
                npe.initCause(e)
                throw npe
            }
        }
        // 2秒后执行提示
        if (PromptFlags.pending) {
            val unit = TimeUnit.SECONDS
            val scheduler = AndroidSchedulers.mainThread()
            Objects.requireNonNull(unit, "unit is null")
            val scope = AutoDisposeScopes.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))
            val action = ActivityAction(0, this)
            val scopeSource = scope.value
            try {
                val observer = ScopedCompletableObserver(scopeSource, action)
                try {
                    // onSubscribe comes before scheduling so the observer can dispose early.
                    // replace then stores the scheduled task, so disposing timerDisposable also
                    // cancels the pending run; if it was already disposed, replace disposes the
                    // new task right away.
                    val timerDisposable = TimerDisposable(0, observer)
                    observer.onSubscribe(timerDisposable)
                    DisposableHelper.replace(timerDisposable, scheduler.scheduleDirect(timerDisposable, 2L, unit))
                } catch (e: NullPointerException) {
                    throw e
                } catch (e: Throwable) {
                    Exceptions.throwIfFatal(e)
                    RxJavaPlugins.onError(e)
                    val npe = NullPointerException("Actually not, but can't pass out an exception otherwise...")
                    npe.initCause(e)
                    throw npe
                }
            } catch (e: NullPointerException) {
                throw e
            } catch (e: Throwable) {
                Exceptions.throwIfFatal(e)
                RxJavaPlugins.onError(e)
                val npe = NullPointerException("Actually not, but can't pass out an exception otherwise...")
                npe.initCause(e)
                throw npe
            }
        }
        // Registered with this as LifecycleOwner, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, BackCallback(ActivityFunction(this, 2)))
    }
    
    /**
     * Only marks the new image; the load itself happens in onResume, which follows onNewIntent for
     * a running activity. An intent without an image URI leaves the current state untouched.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 外部启动本应用，加载图片
        val uri = IntentUtils.getImageUri(intent) ?: return
        data.tempImageUri = uri
        data.needLoadTempImage = true
    }
    
    override fun onResume() {
        super.onResume()
        // While a load is in progress, or when nothing is pending, the else branch calls
        // restoreEditState, which does nothing unless needRestore is set.
        if (!data.imageLoading && data.needLoadTempImage) {
            // 外部启动本应用，加载图片
            val uri = data.tempImageUri
            if (uri != null) {
                // The flag is cleared before the load starts, so a later resume can't start a
                // second load of the same URI.
                data.needLoadTempImage = false
                // The URI is read through UriTask on the io scheduler and delivered on the main
                // thread to ActivityCallback(1, this); the scope disposes it at ON_DESTROY.
                val source = SourceObservable(1, UriTask(2, uri))
                val subscribeScheduler = Schedulers.io()
                Objects.requireNonNull(subscribeScheduler, "scheduler is null")
                val observeScheduler = AndroidSchedulers.mainThread()
                val scope = AutoDisposeScopes.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))
                val callback = ActivityCallback(1, this)
                val scopeSource = scope.value
                try {
                    val observer = ScopedUriObserver(scopeSource, callback)
                    try {
                        val wrapped = ObserveOnWrapper(observer, observeScheduler)
                        try {
                            // As with the timer, onSubscribe comes before scheduling, and replace
                            // stores the io task in task.disposable so disposal cancels it.
                            val task = SubscribeTask(wrapped, source)
                            wrapped.onSubscribe(task)
                            val disposable = subscribeScheduler.scheduleDirect(task)
                            DisposableHelper.replace(task.disposable, disposable)
                        } catch (e: NullPointerException) {
                            throw e
                        } catch (e: Throwable) {
                            Exceptions.throwIfFatal(e)
                            // Unlike the chains in onCreate, these layers wrap a non-fatal error
                            // in an NPE without passing it to RxJavaPlugins.onError.
                            val npe = NullPointerException("subscribeActual failed")
                            npe.initCause(e)
                            throw npe
                        }
                    } catch (e: NullPointerException) {
                        throw e
                    } catch (e: Throwable) {
                        Exceptions.throwIfFatal(e)
                        val npe = NullPointerException("subscribeActual failed")
                        npe.initCause(e)
                        throw npe
                    }
                } catch (e: NullPointerException) {
                    throw e
                } catch (e: Throwable) {
                    Exceptions.throwIfFatal(e)
                    val npe = NullPointerException("subscribeActual failed")
                    npe.initCause(e)
                    throw npe
                }
            } else {
                // With no URI the load is dropped and a message is sent to ToastHandler's handler.
                val handler = ToastHandler.handler
                val message = handler.obtainMessage(1, 0, 0, "tempImageUri is null.")
                handler.sendMessage(message)
            }
        } else {
            restoreEditState()
        }
        // 首次进入只做标记，之后每次恢复时执行检查
        val checkEnabled = ResumeFlags.checkEnabled
        if (checkEnabled == null) {
            ResumeFlags.checkEnabled = true
            return
        }
        if (!checkEnabled) {
            return
        }
        val unit = TimeUnit.MILLISECONDS
        val timerScheduler = AndroidSchedulers.mainThread()
        Objects.requireNonNull(unit, "unit is null")
        // A source on the main-thread scheduler passes through the RxFunctions(8) and
        // RxFunctions(9) stages, is subscribed on io, observed on the main thread and delivered to
        // ActivityObserver(15, this).
        val source = SourceObservable(timerScheduler)
        val transformed = TransformObservable(source, RxFunctions(8))
        val mapped = MappedObservable(transformed, RxFunctions(9))
        val subscribeScheduler = Schedulers.io()
        Objects.requireNonNull(subscribeScheduler, "scheduler is null")
        val observeScheduler = AndroidSchedulers.mainThread()
        // The scope ends at ON_PAUSE rather than ON_DESTROY, so each resume starts a fresh check
        // and each pause disposes it.
        val scope = AutoDisposeScopes.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE))
        val resumeObserver = ActivityObserver(15, this)
        val scopeSource = scope.value
        try {
            val observer = ScopedResumeObserver(scopeSource, resumeObserver)
            try {
                val wrapped = ObserveOnWrapper(observer, observeScheduler)
                try {
                    val parent = ParentObserver(wrapped)
                    wrapped.onSubscribe(parent)
                    val parentDisposable = parent.disposable
                    // Same scheduling order as the URI load: the parent is handed to onSubscribe
                    // first, then replace stores the io task in its disposable so disposal cancels
                    // it.
                    val disposable = subscribeScheduler.scheduleDirect(SubscribeRunnable(parent, 22, mapped))
                    DisposableHelper.replace(parentDisposable, disposable)
                } catch (e: NullPointerException) {
                    throw e
                } catch (e: Throwable) {
                    Exceptions.throwIfFatal(e)
                    val npe = NullPointerException("subscribeActual failed")
                    npe.initCause(e)
                    throw npe
                }
            } catch (e: NullPointerException) {
                throw e
            } catch (e: Throwable) {
                Exceptions.throwIfFatal(e)
                val npe = NullPointerException("subscribeActual failed")
                npe.initCause(e)
                throw npe
            }
        } catch (e: NullPointerException) {
            throw e
        } catch (e: Throwable) {
            Exceptions.throwIfFatal(e)
            val npe = NullPointerException("subscribeActual failed")
            npe.initCause(e)
            throw npe
        }
    }
    
    override fun onSaveInstanceState(outState : Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the whole EditorData under "DATA", the key onCreate reads with
        // BundleCompat.getParcelable.
        outState.putParcelable("DATA", data)
    }
}
