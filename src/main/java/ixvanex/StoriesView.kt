/*
 * Shows a themed, scrollable strip or grid of stories inside a FrameLayout that is its own
 * lifecycle owner, and opens a full-screen slider activity when a story is chosen. load() builds a
 * repository for the current widgetId and collects its results. Each success copies store settings
 * into widgetTheme, sizes the view with setupWidgetSize, restyles it with applyWidgetTheme and
 * hands the stories to the adapter. Window attach and detach drive the lifecycle: attach moves it
 * to RESUMED and registers listeners, while detach, when enabled, drops the adapter and destroys
 * the lifecycle, which stops collection until a reattach rebuilds it. The many setters only change
 * stored theme attributes, and the open methods resolve a story to its adapter position before
 * building the slider intent.
 */
package ixvanex

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ScrollingView
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.AsymmetricGridLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.widget.AdsConfig
import storypage.StoriesCache
import storypage.WidgetTracker
import config.StoriesConfig
import storiesdata.Resource
import repository.StoryRepository
import entity.PresentationEntity
import entity.SeenEntity
import unnamed.Logger
import models.CustomAd
import models.StoryItem
import models.ContentPlacement
import models.CustomIntegration
import models.DefaultStoryState
import models.GridBehaviour
import models.OperationResult
import models.ChangeMode
import models.PlaybackOptions
import models.PresentationType
import models.ScrollNavigation
import models.StoryOrigin
import models.StoryTapAction
import models.UrlPresentation
import registry.WidgetRegistry
import com.calbedex.android_sdk.R
import cytezo.CyteZo
import cytezo.SizeChangeListener
import storiesstate.LoadState
import storiestheme.StoryFeaturedStyle
import storiestheme.StoryTextStyle
import storiestheme.TitleAlignment
import storiestheme.WidgetAttributes
import storiestheme.WidgetProperties
import storiestheme.WidgetTheme
import storiestheme.WidgetTitleStyle
import app.util.BundleKeys
import app.util.ContextUtils
import app.util.ThemeConfiguration
import app.util.isDarkNavigationBar
import app.util.isDarkStatusBarTheme
import app.util.isDarkTheme
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Only the single-Context constructor exists, and it calls initView, so every lateinit view and
 * the adapter are set once construction returns; the widgetLayout setter relies on that.
 */
class StoriesView : FrameLayout, LifecycleOwner, AccessibilityManager.AccessibilityStateChangeListener {

    /**
     * Reads and writes go through widgetIdAtomic. load() snapshots the value once, so a later
     * change does not affect a collection already running, and scrollToStory ignores requests
     * carrying any other id.
     */
    var widgetId: Long
        get() = widgetIdAtomic.get()
        set(value) = widgetIdAtomic.set(value)

    /**
     * Handed to the repository on load and to the slider, both as a parcelable and through its API
     * key; null is passed on as it is.
     */
    var config: StoriesConfig? = null
    /**
     * Added to every slider intent; setting it to null adds no flags.
     */
    private var intentFlags: Int? = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

    /**
     * Built from XML attributes in initView, then filled with store settings, widget and styles on
     * each successful load.
     */
    private lateinit var widgetTheme: WidgetTheme
    /**
     * Captured from the host activity's window in initView; it stays null when the context does
     * not resolve to an activity, and is then put into the slider bundle as null.
     */
    private var themeConfiguration: ThemeConfiguration? = null

    /**
     * Taken from the store widget on each successful load; its ads go into the slider bundle.
     */
    private var adsConfig: AdsConfig? = null
    /**
     * Stored by setCustomAds and passed unchanged to the slider.
     */
    private var customAds: Array<CustomAd>? = null

    /**
     * Called with width and height: from onSizeChanged for layouts other than FIXED, and from
     * setupWidgetSize with the computed height for FIXED ones.
     */
    var onSizeChangedCallback: ((Int, Int) -> Unit)? = null
    /**
     * Gets the same resize events as onSizeChangedCallback, plus the measured recycler height
     * after each successful load.
     */
    var sizeListener: SizeChangeListener? = null

    /**
     * True only while applyWidgetTheme runs, and reset to false at its end.
     */
    private val isBinding = AtomicBoolean(false)

    private lateinit var root: View
    private lateinit var flContainer: FrameLayout
    private lateinit var llContainer: LinearLayout
    private lateinit var recycler: RecyclerView
    private lateinit var tvErrorMsg: TextView
    private lateinit var tvTitle: TextView
    private lateinit var vHeaderBorder: View
    private lateinit var progressBar: ProgressBar
    private lateinit var mcvRoot: CardView
    private lateinit var storiesAdapter: StoriesAdapter
    /**
     * The setter forwards to the adapter before storing, so it depends on initView having created
     * storiesAdapter. A null value reaches the adapter as DYNAMIC, but the field keeps null, which
     * matches neither the FIXED nor the DYNAMIC checks in this class.
     */
    var widgetLayout: WidgetLayout? = WidgetLayout.DYNAMIC
        set(value) {
            storiesAdapter.setWidgetLayout(value ?: WidgetLayout.DYNAMIC)
            field = value
        }
    /**
     * When true, attach sets the height to the cached value so the view has a size before data
     * arrives; for DYNAMIC, a successful load then resets the height to WRAP_CONTENT.
     */
    var useCachedHeightForInitialViewDisplaying = true
    /**
     * When false, onDetachedFromWindow returns early: the view stays registered, keeps its
     * accessibility listener and adapter, and its lifecycle stays RESUMED.
     */
    var releaseAdapterAndRemoveObserversOnDetachingFromWindow = true

    @Volatile
    private var widgetIdAtomic = AtomicLong(0L)

    /**
     * Captured on attach from API 28; its safe insets go to the slider.
     */
    private var displayCutout: DisplayCutout? = null
    private lateinit var accessibilityManager: AccessibilityManager
    /**
     * Set by setupAccessibilityButtons; while it is false, updateNavigationArrows leaves the arrow
     * containers untouched.
     */
    private var arrowsVisible = false

    constructor(context: Context) : super(context) {
        initView(null, 0)
    }

    /**
     * Replaced by a fresh registry when the view is reattached after being destroyed.
     */
    private var lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    private fun setThemeConfiguration(themeConfiguration: ThemeConfiguration) {
        this.themeConfiguration = themeConfiguration
    }

    /**
     * Acts only for CAROUSEL layouts. The arrows show when TalkBack is on or the theme asks for
     * VERTICAL_CENTERED_CONTROLS. With TalkBack the buttons lose their click listeners and scroll
     * through an accessibility action instead; otherwise a click scrolls. Every scroll moves by
     * this view's own width, negative for left.
     */
    private fun setupAccessibilityButtons(isTalkBackEnabled: Boolean) {
        if (widgetTheme.layoutType != StoryTapAction.CAROUSEL)
            return

        val scrollNavigation = widgetTheme.attributes?.scrollNavigationOptions

        // Example: TalkBack off and no scroll navigation option gives false, so both containers
        // are hidden and the buttons get no listener or action.
        arrowsVisible = isTalkBackEnabled || scrollNavigation == ScrollNavigation.VERTICAL_CENTERED_CONTROLS

        findViewById<AppCompatButton>(R.id.leftButton)?.let { left ->
            findViewById<FrameLayout>(R.id.leftContainer)?.isVisible = arrowsVisible
            // The arrow images always get a label and a scroll action, whether or not the arrows
            // are shown.
            findViewById<ImageView>(R.id.leftImageView)?.let {
                it.contentDescription = "Swipe left"
                ViewCompat.setAccessibilityDelegate(it, AccessibilityAction("Swipe left") {
                    recycler.smoothScrollBy(-width, 0)
                })
            }

            if (arrowsVisible) {
                if (isTalkBackEnabled) {
                    // Clearing the click listener leaves the accessibility action as the only way
                    // this button scrolls.
                    left.setOnClickListener(null)
                    left.contentDescription = "Swipe left"
                    ViewCompat.setAccessibilityDelegate(left, AccessibilityAction("Swipe left") {
                        recycler.smoothScrollBy(-width, 0)
                    })
                } else {
                    left.setOnClickListener { scrollLeft(it) }
                }
            }
        }

        findViewById<AppCompatButton>(R.id.rightButton)?.let { right ->
            findViewById<FrameLayout>(R.id.rightContainer)?.isVisible = arrowsVisible
            findViewById<ImageView>(R.id.rightImageView)?.let {
                it.contentDescription = "Swipe right"
                ViewCompat.setAccessibilityDelegate(it, AccessibilityAction("Swipe right") {
                    recycler.smoothScrollBy(width, 0)
                })
            }

            // The right button gets its label and action whenever arrows are shown; the TalkBack
            // branch then sets them again and clears the click listener.
            if (arrowsVisible) {
                right.contentDescription = "Swipe right"
                ViewCompat.setAccessibilityDelegate(right, AccessibilityAction("Swipe right") {
                    recycler.smoothScrollBy(width, 0)
                })

                if (isTalkBackEnabled) {
                    right.setOnClickListener(null)
                    right.contentDescription = "Swipe right"
                    ViewCompat.setAccessibilityDelegate(right, AccessibilityAction("Swipe right") {
                        recycler.smoothScrollBy(width, 0)
                    })
                } else {
                    right.setOnClickListener { scrollRight(it) }
                }
            }
        }

        // Hides whichever arrow cannot scroll any further from the current offset.
        updateNavigationArrows()
    }

    /**
     * Uses a key per widget, for example "widget-7-height", and returns 50 when nothing has been
     * saved for this widgetId, such as before the first successful load.
     */
    private fun getCachedHeight() =
        CyteZo.instance.preferences.getInt("widget-${widgetId}-height", 50)

    /**
     * apply() writes asynchronously. It runs on every successful load with the full background
     * height.
     */
    private fun setCachedHeight(height: Int) =
        CyteZo.instance.preferences.edit().putInt("widget-${widgetId}-height", height).apply()

    /**
     * Computes two heights: the item row height given to the adapter, and the whole widget height
     * including header, title-border footer and frame borders. The total is always cached, but
     * only FIXED layouts apply it to layout params and report it.
     */
    private fun setupWidgetSize(stories: List<StoryItem>?) {
        val hasAds = stories?.any { it.isAd } ?: false
        val hasTopAds = stories?.any { it.isTopAd } ?: false

        val widgetHasTopAds = (widgetTheme.topAdsEnabled) && hasTopAds

        var storyHeight = widgetTheme.storyHeight
        if (hasAds)
            storyHeight = max(widgetTheme.adStoryHeight, storyHeight)
        if (widgetTheme.markAsSeen)
            storyHeight = max(widgetTheme.seenStoryHeight, storyHeight)

        // Twice the tallest story cell plus padding and spacing. Example: storyHeight 100,
        // storyPadding 4 and widgetVerticalSpacing 8 give (100 + 4 + 8) * 2 = 224.
        val adHeight = ((storyHeight + widgetTheme.storyPadding) + widgetTheme.widgetVerticalSpacing) * 2

        // Each indicator size is taken in dp, increased by 16, converted to px and asserted
        // non-null.
        val adIndicatorHeight = DimensionUtils.toPx(context, widgetTheme.adIndicatorSize + 16)!!
        val growAdIndicatorHeight = DimensionUtils.toPx(context, widgetTheme.growAdIndicatorSize + 16)!!

        // An indicator placed OUT of the story sticks out by half its height, so half is reserved.
        // Top ads also need topAdsEnabled, while the bottom margin needs only any ad. Example: a
        // 24 px indicator reserves 12 px, and only the larger of the two margins is added.
        val topAdMargin = if (widgetHasTopAds && widgetTheme.adIndicatorOrigin == StoryOrigin.OUT) {
            adIndicatorHeight / 2
        } else 0

        val bottomAdMargin = if (hasAds && widgetTheme.adIndicatorOrigin == StoryOrigin.OUT) {
            growAdIndicatorHeight / 2
        } else 0

        val maxAdSpacing = max(topAdMargin, bottomAdMargin)

        // Titles not placed INLINE take extra room, sized by storyTitleSize converted to px.
        val titleHeight =
            if (widgetTheme.titlePlacement != ContentPlacement.INLINE && widgetTheme.isStoryTitleVisible) {
                DimensionUtils.toPx(context, widgetTheme.storyTitleSize)!!
            } else 0

        // Example: 224 + 12 + no title + storySpacing 6 = 242 px per item row.
        val totalContentHeight = adHeight + maxAdSpacing + titleHeight + widgetTheme.storySpacing

        storiesAdapter.setItemHeight(totalContentHeight)

        // The header is the widget title size in px plus one vertical spacing, but only when the
        // title shows. The footer is the title border width plus spacing, but only when that
        // border is positive.
        val headerHeight =
            if (widgetTheme.isTitleVisible) DimensionUtils.toPx(
                context,
                widgetTheme.widgetTitleSize
            )?.let { it + widgetTheme.widgetVerticalSpacing } ?: 0 else 0
        val titleBorderWidth = widgetTheme.widgetTitleBorderWidth
        val footerHeight =
            if (widgetTheme.isTitleVisible && titleBorderWidth > 0) titleBorderWidth + widgetTheme.widgetVerticalSpacing else 0
        // The frame border counts on both top and bottom, matching the llContainer margins set in
        // applyWidgetTheme.
        val recyclerContainerPaddingVertical = widgetTheme.widgetBorderWidth * 2

        // Example: header 40, content 242, footer 10 and borders 2 * 2 give 296 px, which is
        // cached.
        val totalBackgroundHeight =
            headerHeight + totalContentHeight + footerHeight + recyclerContainerPaddingVertical

        setCachedHeight(totalBackgroundHeight)

        // Only FIXED applies the computed heights directly and reports them; other layouts report
        // through onSizeChanged.
        if (widgetLayout == WidgetLayout.FIXED) {
            recycler.layoutParams.height = totalContentHeight
            layoutParams.height = totalBackgroundHeight
            onSizeChangedCallback?.invoke(layoutParams.width, totalBackgroundHeight)
            sizeListener?.onResize(layoutParams.width, totalBackgroundHeight)
        }
    }

    /**
     * Reads XML attributes into a new WidgetTheme, captures the host activity's bar colors and
     * theme flags, inflates the layout into this view, and wires the adapter and listeners.
     * Nothing is loaded here; load() is a separate call that reads widgetId and config.
     */
    fun initView(attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.StoriesView, defStyle, 0)
        val activity = ContextUtils.getActivity(context)
        if (activity != null) {
            val window = activity.window
            setThemeConfiguration(
                ThemeConfiguration(
                    window.navigationBarColor, activity.isDarkTheme,
                    window.statusBarColor, activity.isDarkStatusBarTheme, activity.isDarkNavigationBar
                )
            )
        }
        widgetTheme = WidgetTheme(attributes = WidgetAttributes(a))
        a.recycle()

        // With this view as root, inflate attaches the layout's children here and returns this
        // view, so the lookups below search inside it.
        root = View.inflate(context, R.layout.stories_view, this)
        recycler = root.findViewById(R.id.recycler)
        tvErrorMsg = root.findViewById(R.id.tvErrorMsg)
        tvTitle = root.findViewById(R.id.tvTitle)
        vHeaderBorder = root.findViewById(R.id.vHeaderBorder)
        progressBar = root.findViewById(R.id.progressBar)
        mcvRoot = root.findViewById(R.id.mcvRoot)
        llContainer = root.findViewById(R.id.llContainer)
        flContainer = root.findViewById(R.id.flContainer)
        accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // The card stays flat; its border and fill come from the GradientDrawable set in
        // applyWidgetTheme.
        mcvRoot.elevation = 0f

        // The first callback handles taps. The second opens the slider at the tapped position and
        // ignores its third argument.
        storiesAdapter = StoriesAdapter(
            { storyTapped(it) },
            { story, position, _ -> openSlider(story, position) }
        )

        // With PREVENT, the RecyclerView does not restore saved layout manager state while this
        // policy is set.
        storiesAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT
        recycler.adapter = storiesAdapter
        recycler.setHasFixedSize(false)
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        // With nested scrolling off, the recycler's scrolls are not dispatched to a scrolling
        // parent.
        recycler.isNestedScrollingEnabled = false
        // View.setOnScrollChangeListener exists only from API 23, so below that, scrolling neither
        // updates the arrows nor reaches the event listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recycler.setOnScrollChangeListener { v, x, y, oldX, oldY ->
                onScrollChanged(
                    v,
                    x,
                    y,
                    oldX,
                    oldY
                )
            }
        }
        tvErrorMsg.setOnClickListener(::onErrorClick)
    }

    private fun storyTapped(story: StoryItem) = lifecycleScope.launch {
    }

    /**
     * Each call creates a new repository for the current widgetId and launches another collection
     * of its results in lifecycleScope.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun load() {
        val storeId = widgetId

        storyRepository = StoryRepository(storeId, config, CyteZo.instance.apiService)
        // flowOn moves only the upstream part (loading, lifecycle gating, deduplication) to IO;
        // onEach runs on lifecycleScope's main dispatcher, so the view updates below happen on the
        // main thread. Collection pauses only below CREATED, that is, once the lifecycle is
        // destroyed, and equal consecutive results are skipped.
        storyRepository.loadStories()
            .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
            .distinctUntilChanged()
            .flowOn(Dispatchers.IO)
            .onEach { result ->
                when (result) {
                    is Resource.Loading -> applyLoadState(LoadState.LOADING)
                    is Resource.Error -> applyLoadState(LoadState.FAILED)
                    else -> {
                        // Every result that is neither Loading nor Error counts as success, even
                        // with null data. In that case theme and size are left as they were, and
                        // the adapter gets an empty id array and null lists.
                        applyLoadState(LoadState.SUCCESS)

                        val response = result.data
                        val storeDetails = response?.details
                        val stories = response?.stories

                        // Settings, widget and styles are copied in first because setupWidgetSize
                        // and applyWidgetTheme read them.
                        if (storeDetails != null) {
                            widgetTheme.settings = storeDetails.settings
                            widgetTheme.widget = storeDetails.widget
                            widgetTheme.styles = storeDetails.styles
                            adsConfig = storeDetails.widget.adsConfig
                            setupWidgetSize(stories)

                            // The cached height only covers the first display; DYNAMIC widgets go
                            // back to wrapping their content once real data is known.
                            if (widgetLayout == WidgetLayout.DYNAMIC && useCachedHeightForInitialViewDisplaying) {
                                // set back wrap content
                                layoutParams.height = LayoutParams.WRAP_CONTENT
                            }

                            applyWidgetTheme()
                        }
                        Logger.log(
                            "STORIES - widgetId: ${storeDetails?.widget?.id} : STORIES: ${stories?.filter { it.preview != null }}\n\n"
                        )

                        // A null storiesLimit maps to -1, meaning no limit. Example: a limit of 5
                        // with 8 stories displays the first 5, while storyIds and the full list
                        // still carry all 8.
                        val firstN = widgetTheme.storiesLimit ?: -1

                        val displayedStories =
                            if (firstN != -1 && (stories?.size ?: 0) > firstN)
                                stories?.subList(0, widgetTheme.storiesLimit!!)
                            else stories

                        // Ids of all stories, not only the displayed ones, in list order.
                        val storyIds = stories?.map { it.dto.id }?.toLongArray() ?: longArrayOf()

                        // scrollAndFocus is handed to the adapter as a callback that takes a
                        // position.
                        storiesAdapter.submitStories(
                            storyIds,
                            displayedStories,
                            stories,
                            ::scrollAndFocus
                        )

                        // Listener events fire only for a non-null list, and they carry every
                        // loaded story, not just the displayed ones.
                        if (stories != null) {
                            CyteZo.instance.eventListener?.onStoriesShown(stories)
                            CyteZo.instance.eventListener?.onStoriesLoaded(
                                storeId,
                                stories
                            )
                        }

                        val sharedPresentation = storeDetails?.presentation
                        // Presentation updates are followed only when enabled and not CUSTOM, and
                        // each update redraws every item.
                        if (sharedPresentation != null && sharedPresentation.isEnabled && sharedPresentation.type != PresentationType.CUSTOM) {
                            // A reload replaces the collector of the previous load.
                            presentationJob?.cancel()
                            presentationJob = storyRepository.presentationUpdates(sharedPresentation)
                                .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
                                .distinctUntilChanged()
                                .flowOn(Dispatchers.IO)
                                .onEach { storiesAdapter.notifyDataSetChanged() }
                                .launchIn(lifecycleScope)
                        }
                        // Measures the recycler at its current width with unbounded height, so the
                        // reported height is the full content height. The arrows are then
                        // rechecked against the new content.
                        recycler.measure(
                            MeasureSpec.makeMeasureSpec(recycler.width, MeasureSpec.EXACTLY),
                            MeasureSpec.UNSPECIFIED
                        )
                        val storyHeight = recycler.measuredHeight

                        sizeListener?.onHeightChange(storyHeight)
                        updateNavigationArrows()
                    }
                }
            }
            .launchIn(lifecycleScope)
    }

    /**
     * Pushes widgetTheme into the adapter, arrow controls, layout manager, frame, paddings, title,
     * header border, error text and progress tint. In this class it is called only after a
     * successful load has copied store details into the theme.
     */
    private fun applyWidgetTheme() {
        isBinding.set(true)
        storiesAdapter.setTheme(widgetTheme)
        setupAccessibilityButtons(isTalkBackEnabled)

        // A GRID in a FIXED widget still scrolls as one horizontal row. Only grids in other
        // layouts use the aspect-ratio manager, or a GridLayoutManager with gridSpanCount spans
        // and the layout type's orientation.
        recycler.layoutManager = when (widgetTheme.layoutType) {
            StoryTapAction.CAROUSEL -> LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            StoryTapAction.GRID -> {
                if (widgetLayout == WidgetLayout.FIXED) {
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                } else {
                    val behavior = widgetTheme.attributes?.gridCollectionViewBehavior
                    if (behavior is GridBehaviour.AspectGridBehaviour) {
                        AsymmetricGridLayoutManager(context, widgetTheme, storiesAdapter, behavior.ratio)
                    } else {
                        GridLayoutManager(
                            context,
                            widgetTheme.gridSpanCount,
                            widgetTheme.layoutType.orientation,
                            false
                        )
                    }
                }
            }
        }

        // Stroke and fill are drawn on the card, and llContainer is inset by the same width on
        // every side so its content sits inside the stroke.
        mcvRoot.background = GradientDrawable().apply {
            setCornerRadius(widgetTheme.widgetBorderRadius)
            setStroke(widgetTheme.widgetBorderWidth, widgetTheme.widgetBorderColor)
            setColor(widgetTheme.widgetBackgroundColor)
        }

        val borderWidth = widgetTheme.widgetBorderWidth
        llContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            setMargins(borderWidth, borderWidth, borderWidth, borderWidth)
        }

        // With clipToPadding off, items scroll into the padding area instead of being cut at its
        // edge.
        recycler.clipToPadding = false
        // FIXED uses horizontal spacing, grids in other layouts get 0, and carousels get
        // horizontal spacing. The end padding is always 0.
        val startPadding = if (widgetLayout == WidgetLayout.FIXED) {
            widgetTheme.widgetHorizontalSpacing
        } else if (widgetTheme.layoutType != StoryTapAction.CAROUSEL) {
            0
        } else {
            widgetTheme.widgetHorizontalSpacing
        }
        recycler.setPadding(startPadding, widgetTheme.widgetVerticalSpacing, 0, widgetTheme.widgetVerticalSpacing)

        tvTitle.apply {
            visibility = if (widgetTheme.isTitleVisible) View.VISIBLE else View.GONE
            text = widgetTheme.widgetTitle
            // The float overload of setTextSize takes sp units.
            setTextSize(widgetTheme.widgetTitleSize.toFloat())
            contentDescription = "Stories title"
            setTextColor(widgetTheme.widgetTitleColor)
            ContextUtils.getTypeface(context, widgetTheme.widgetTitleFont)?.let { typeface = it }
            gravity = when (widgetTheme.widgetTitleAlignment) {
                TitleAlignment.LEFT -> Gravity.START or Gravity.CENTER_VERTICAL
                TitleAlignment.RIGHT -> Gravity.END or Gravity.CENTER_VERTICAL
                TitleAlignment.CENTER -> Gravity.CENTER
            }
            // Copies the current params into LinearLayout params so that only the margins change.
            layoutParams = LinearLayout.LayoutParams(layoutParams).apply {
                topMargin = widgetTheme.widgetVerticalSpacing
                leftMargin = widgetTheme.widgetHorizontalSpacing
                rightMargin = 0
                bottomMargin = 0
            }
        }

        val titleBorderWidth = widgetTheme.widgetTitleBorderWidth
        // The border line shows only with a visible title and a positive width, the same condition
        // setupWidgetSize uses for the footer height.
        if (widgetTheme.isTitleVisible && titleBorderWidth > 0) {
            vHeaderBorder.visibility = View.VISIBLE
            vHeaderBorder.setBackgroundColor(widgetTheme.widgetTitleBorderColor)
            vHeaderBorder.layoutParams = LinearLayout.LayoutParams(vHeaderBorder.layoutParams).apply {
                height = titleBorderWidth
                topMargin = widgetTheme.widgetVerticalSpacing
            }
        } else {
            vHeaderBorder.visibility = View.GONE
        }

        tvErrorMsg.apply {
            setTextColor(widgetTheme.errorMessageColor)
            ContextUtils.getTypeface(context, widgetTheme.errorMessageFont)?.let { typeface = it }
        }

        // The built-in spinner is tinted only when no custom progress view replaces it.
        if (widgetTheme.progressBarView == null) {
            progressBar.indeterminateDrawable.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    widgetTheme.progressBarColor,
                    BlendModeCompat.SRC_ATOP
                )
        }
        isBinding.set(false)
    }

    /**
     * FAILED hides the list with INVISIBLE, which keeps its space, and shows the error text. The
     * spinner, or the custom progress view, is visible only for LOADING, and only when the theme
     * allows it.
     */
    private fun applyLoadState(state: LoadState) {
        recycler.isInvisible = state == LoadState.FAILED
        tvErrorMsg.isVisible = state == LoadState.FAILED

        val visibility =
            if (state == LoadState.LOADING && widgetTheme.isProgressBarVisible) View.VISIBLE else View.GONE
        val progressView = widgetTheme.progressBarView
        if (progressView != null) {
            progressView.visibility = visibility
        } else progressBar.visibility = visibility
    }

    /**
     * Forwarded straight to the adapter; this view keeps no copy.
     */
    fun updatePresentation(presentationEntity: PresentationEntity) {
        storiesAdapter.updatePresentation(presentationEntity)
    }

    fun updateSeen(seenEntity: SeenEntity) {
        storiesAdapter.updateSeen(seenEntity)
    }

    /**
     * Set by load(). onAttachedToWindow checks whether it is initialized to decide whether a
     * reattach reloads.
     */
    private lateinit var storyRepository: StoryRepository
    /**
     * Holds the presentation collection so that a later load can cancel it.
     */
    private var presentationJob: Job? = null

    /**
     * findViewByPosition returns null for a position that is not laid out, and then nothing gets
     * focus.
     */
    private fun focusStory(position: Int) {
        recycler.layoutManager?.findViewByPosition(position)?.requestFocus()
    }

    /**
     * Sets the width to MATCH_PARENT on every attach. The height comes from the cached value
     * always for FIXED, and for other layouts only when useCachedHeightForInitialViewDisplaying is
     * true.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A view released on detach comes back with a new lifecycle, its adapter and, when it
        // was loaded, a new load.
        if (lifecycleRegistry.currentState == Lifecycle.State.DESTROYED) {
            // The lifecycleScope of a destroyed lifecycle is cancelled, so new collections need a
            // new registry.
            lifecycleRegistry = LifecycleRegistry(this)
            recycler.adapter = storiesAdapter
            if (::storyRepository.isInitialized) load()
        }
        // RESUMED is above CREATED, so the flowWithLifecycle collections in load() run from here
        // on.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED

        // Paired with unregister in onDetachedFromWindow, which is skipped when release on detach
        // is disabled.
        WidgetRegistry.register(this@StoriesView)
        accessibilityManager.addAccessibilityStateChangeListener(this)

        // DisplayCutout exists from API 28; the cutout is read once per attach.
        if (Build.VERSION.SDK_INT >= 28) {
            displayCutout = rootWindowInsets.displayCutout
        }
        if (widgetLayout == WidgetLayout.FIXED) {
            layoutParams.apply {
                width = LayoutParams.MATCH_PARENT
                height = getCachedHeight()
            }
        } else {
            layoutParams.apply {
                width = LayoutParams.MATCH_PARENT

                if (useCachedHeightForInitialViewDisplaying)
                    height = getCachedHeight()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!releaseAdapterAndRemoveObserversOnDetachingFromWindow)
            return
        WidgetRegistry.unregister(this@StoriesView)
        accessibilityManager.removeAccessibilityStateChangeListener(this)
        // The adapter is dropped before the lifecycle is destroyed; a reattach sets both again.
        recycler.adapter = null

        // Destroying the lifecycle cancels lifecycleScope, which stops both the result and the
        // presentation collections.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    /**
     * FIXED widgets skip this report, since setupWidgetSize already reports their computed height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        if (widgetLayout != WidgetLayout.FIXED) {
            onSizeChangedCallback?.invoke(w, h)
            sizeListener?.onResize(w, h)
        }
    }

    /**
     * Takes the first adapter item with that handle; when there is none, openStory reports
     * NOT_FOUND.
     */
    fun openStoryByHandle(handle: String, completion: ((OperationResult) -> Unit)?) {
        openStory(storiesAdapter.items.firstOrNull { it.dto.handle == handle }, completion)
    }

    fun openStoryById(id: Long, completion: ((OperationResult) -> Unit)?) {
        openStory(storiesAdapter.items.firstOrNull { it.dto.id == id }, completion)
    }

    /**
     * getOrNull yields null for a negative or too large position, which openStory reports as
     * NOT_FOUND.
     */
    fun openStoryAtPosition(position: Int, completion: ((OperationResult) -> Unit)?) {
        openStory(storiesAdapter.items.getOrNull(position), completion)
    }

    /**
     * Opens only stories found in the adapter's items, using their index there as the slider
     * position; a null story or one missing from the list reports NOT_FOUND. The completion, if
     * given, is called right after the slider is started.
     */
    fun openStory(story: StoryItem?, completion: ((OperationResult) -> Unit)?) {
        val index = storiesAdapter.items.indexOf(story)

        val result = (
            if (story != null && index >= 0) {
                openSlider(story = story, position = index)
                OperationResult.SUCCESS
            } else {
                OperationResult.NOT_FOUND
            }
        )
        completion?.invoke(result)
    }

    /**
     * Packs the widget, story, ordering, theme behaviours, config, insets and ads into one bundle
     * under BundleKeys.EXTRAS and starts SliderActivity with a custom animation. Building it also
     * has side effects: a copy of the full story list goes into StoriesCache, and the widget
     * tracker registers the event handler and records the open.
     */
    fun openSlider(story: StoryItem, position: Int) {
        val bundle = Bundle().apply {
            putLong(BundleKeys.WIDGET_ID, widgetId)
            putLong("id", story.dto.id)
            putInt(BundleKeys.POSITION, position)
            putLongArray(BundleKeys.STORY_IDS, storiesAdapter.itemIds)
            putBoolean("item_mark_as_seen", widgetTheme.markAsSeen)
            putString(BundleKeys.API_KEY, config?.apiKey)
            putString(BundleKeys.URL_PRESENTATION_BEHAVIOUR, widgetTheme.attributes?.urlPresentationBehaviour?.value)
            putString(BundleKeys.PLAYBACK_BEHAVIOUR, widgetTheme.attributes?.playbackBehaviour?.value)
            putString(BundleKeys.DEFAULT_SOUND_STATE, widgetTheme.attributes?.defaultSoundState?.value)
            putString("experience_type", widgetTheme.widget?.experienceType?.name)
            // Defaults to true when the theme has no attributes.
            putBoolean(BundleKeys.CAROUSEL_MARK, widgetTheme.attributes?.carouselMark ?: true)
            putParcelable(BundleKeys.CONFIG, config)
            putParcelable(BundleKeys.THEME_CONFIGURATION, themeConfiguration)

            // Insets are included only on API 28 and above, and only when a cutout was captured on
            // attach.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                displayCutout?.let {
                    putInt(BundleKeys.SAFE_INSET_TOP, it.safeInsetTop)
                    putInt(BundleKeys.SAFE_INSET_BOTTOM, it.safeInsetBottom)
                }
            }

            widgetTheme.attributes?.customIntegrations?.let {
                putParcelableArray(BundleKeys.CUSTOM_INTEGRATIONS, it.toTypedArray())
            }

            // The stories travel through the shared cache rather than the bundle, as a copy of the
            // adapter's full list.
            StoriesCache.instance.setStories(ArrayList(storiesAdapter.allStories))

            adsConfig?.ads?.let {
                putParcelableArray(BundleKeys.ADS, it.toTypedArray())
            }

            customAds?.let {
                putParcelableArray(BundleKeys.CUSTOM_ADS, it)
            }
            WidgetTracker.instance.register(widgetId, widgetTheme.attributes?.eventHandler)
            WidgetTracker.instance.trackOpen(story.dto.id, widgetTheme.attributes?.playbackOptions)
        }
        val intent = Intent(context, SliderActivity::class.java).apply {
            intentFlags?.let { addFlags(it) }
            putExtra(BundleKeys.EXTRAS, bundle)
        }
        // useAlternativeTransition changes only the enter animation; the exit animation is the
        // same in both cases.
        val activityOptions = when {
            !widgetTheme.useAlternativeTransition -> {
                ActivityOptions.makeCustomAnimation(
                    context,
                    R.anim.sliderEnter,
                    R.anim.sliderExit
                )
            }

            else -> ActivityOptions.makeCustomAnimation(
                context,
                R.anim.sliderEnterAlternative,
                R.anim.sliderExit
            )
        }
        context.startActivity(intent, activityOptions.toBundle())
    }

    private fun onErrorClick(view: View) {
        load()
    }

    /**
     * Runs on every scroll change from the API 23 listener: it rechecks the arrows and forwards
     * the positions to the event listener, casting the view to ScrollingView, which RecyclerView
     * implements.
     */
    private fun onScrollChanged(
        v: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        updateNavigationArrows()

        CyteZo.instance.eventListener?.onStoryScrolled(
            v as ScrollingView,
            widgetId,
            scrollX,
            scrollY,
            oldScrollX,
            oldScrollY
        )
    }

    private fun scrollLeft(view: View) {
        recycler.smoothScrollBy(-width, 0)
    }

    private fun scrollRight(view: View) {
        recycler.smoothScrollBy(width, 0)
    }

    /**
     * Scrolls smoothly, and with TalkBack on requests focus 300 ms later on the main thread,
     * giving the scroll time to lay out the item; if the item is still not laid out, focus does
     * not move.
     */
    private fun scrollAndFocus(pos: Int) {
        recycler.smoothScrollToPosition(pos)
        if (ContextUtils.isTalkBackEnabled(context)) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    focusStory(pos)
                }, 300L
            )
        }
    }

    /**
     * True when the id of any enabled accessibility service contains "TalkBack"; the match is
     * case-sensitive.
     */
    val isTalkBackEnabled: Boolean
        get() {
            val enabledServices =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            return enabledServices.any {
                it.id.contains("TalkBack")
            }
        }

    /**
     * A disabled state always yields false, and an enabled one still counts only when TalkBack is
     * among the services.
     */
    override fun onAccessibilityStateChanged(enabled: Boolean) {
        setupAccessibilityButtons(enabled && isTalkBackEnabled)
    }

    /**
     * Compares the horizontal scroll offset with range minus width. Example: with a range of 1000
     * px and a width of 400 px, offset 0 shows only the right arrow, 300 shows both, and 600 shows
     * only the left. An empty adapter hides both, while a null adapter does not count as empty.
     */
    fun updateNavigationArrows() {
        if (!arrowsVisible)
            return

        val isEmpty = recycler.adapter?.itemCount == 0
        val scrollOffset = recycler.computeHorizontalScrollOffset()

        findViewById<FrameLayout>(R.id.leftContainer)?.isVisible =
            !isEmpty && scrollOffset > 0

        findViewById<FrameLayout>(R.id.rightContainer)?.isVisible =
            !isEmpty && scrollOffset < recycler.computeHorizontalScrollRange() - recycler.width
    }

    /**
     * Like the setters below, it writes into widgetTheme.attributes, does nothing when attributes
     * are null, and does not reapply the theme by itself.
     */
    fun setPlaybackOptions(behaviour: PlaybackOptions) {
        widgetTheme.attributes?.playbackOptions = behaviour
    }

    // Throws whenever widget attributes are present
    fun setStoryFeaturedStyle(style: StoryFeaturedStyle) {
        if (widgetTheme.attributes != null) throw NullPointerException()
    }

    // Throws whenever widget attributes are present
    fun setWidgetTitleStyle(widgetTitleStyle: WidgetTitleStyle) {
        if (widgetTheme.attributes != null) throw NullPointerException()
    }

    // Throws whenever widget attributes are present
    fun setStoryTextStyle(storyTextStyle: StoryTextStyle) {
        if (widgetTheme.attributes != null) throw NullPointerException()
    }

    /**
     * Stored for the layout manager choice made in applyWidgetTheme on the next successful load.
     */
    fun setGridCollectionViewBehavior(behaviour: GridBehaviour) {
        widgetTheme.attributes?.gridCollectionViewBehavior = behaviour
    }

    fun setURLPresentationBehaviour(behaviour: UrlPresentation) {
        widgetTheme.attributes?.urlPresentationBehaviour = behaviour
    }

    /**
     * Converts the appearance's width, height and radius from dp to px; a missing appearance
     * passes nulls to dpToPx.
     */
    val widgetProperties: WidgetProperties
        get() {
            val backgroundAttributes = widgetTheme.appearance

            return WidgetProperties(
                ContextUtils.dpToPx(backgroundAttributes?.width),
                ContextUtils.dpToPx(backgroundAttributes?.height),
                ContextUtils.dpToPx(backgroundAttributes?.borderRadius)
            )
        }

    fun setWidgetBorderWidth(width: Int) {
        widgetTheme.attributes?.widgetBorderWidth = width
    }

    fun setWidgetBorderColor(color: Int) {
        widgetTheme.attributes?.widgetBorderColor = color
    }

    fun setWidgetHorizontalSpacing(spacing: Int) {
        widgetTheme.attributes?.widgetHorizontalSpacing = spacing
    }

    fun setWidgetVerticalSpacing(spacing: Int) {
        widgetTheme.attributes?.widgetVerticalSpacing = spacing
    }

    fun setWidgetBorderRadius(radius: Int) {
        // Unlike the other size setters, this one converts its input from dp to px before storing
        // it.
        widgetTheme.attributes?.widgetBorderRadius = ContextUtils.dpToPx(radius)?.toFloat()
    }

    fun setWidgetBackgroundColor(color: Int) {
        widgetTheme.attributes?.widgetBackgroundColor = color
    }

    fun setWidgetTitleBorderWidth(width: Int) {
        widgetTheme.attributes?.widgetTitleBorderWidth = width
    }

    fun setWidgetTitleBorderColor(color: Int) {
        widgetTheme.attributes?.widgetTitleBorderColor = color
    }

    fun setStoryTitleHorizontalPadding(padding: Int) {
        widgetTheme.attributes?.storyTitleHorizontalPadding = padding
    }

    /**
     * Stores the view as the theme's progress view and adds it centered in flContainer. From then
     * on, applyLoadState toggles it instead of the built-in bar, and applyWidgetTheme stops
     * tinting that bar. The view is added even when attributes are null.
     */
    fun setProgressBarView(view: View) {
        widgetTheme.attributes?.progressBarView = view

        flContainer.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).also {
            it.gravity = Gravity.CENTER
        })
    }

    fun setStoryImageBorderSize(size: Int) {
        widgetTheme.attributes?.storyImageBorderSize = size
    }

    fun setStoryImageBorderColor(color: Int) {
        widgetTheme.attributes?.storyImageBorderColor = color
    }

    fun setAutoPlay(autoPlay: Boolean) {
        widgetTheme.attributes?.autoPlay = autoPlay
    }

    fun setWidgetScrollNavigationOptions(behaviour: ScrollNavigation) {
        widgetTheme.attributes?.scrollNavigationOptions = behaviour
    }

    /**
     * Ignored for DYNAMIC grids and for requests naming another widget. Posting defers the scroll
     * to the recycler's message queue.
     */
    fun scrollToStory(widgetId: Long, id: Long) {
        if (widgetTheme.layoutType == StoryTapAction.GRID && widgetLayout == WidgetLayout.DYNAMIC) {
            return
        }
        if (this@StoriesView.widgetId != widgetId) {
            return
        }
        val index = storiesAdapter.items.indexOfFirst { it.dto.id == id }
        // An index of -1 means no item has that id.
        if (index > -1 && index < storiesAdapter.items.size) {
            recycler.post {
                scrollAndFocus(index)
            }
        }
    }

    fun setCustomAds(ads: Array<CustomAd>) {
        this.customAds = ads
    }

    /**
     * Replaces an existing entry equal to the new one, as CustomIntegration's equals decides, or
     * otherwise appends it. With no attributes or no list, nothing is stored.
     */
    fun putCustomIntegration(dynamicIntegrationId: String, data: JSONObject) {
        val customIntegration = CustomIntegration(dynamicIntegrationId, data)

        val customIntegrations = widgetTheme.attributes?.customIntegrations
        val index = customIntegrations?.indexOf(customIntegration) ?: -1
        if (index > -1)
            widgetTheme.attributes?.customIntegrations?.set(
                index,
                customIntegration
            )
        else
            widgetTheme.attributes?.customIntegrations?.add(customIntegration)
    }

    /**
     * Sets all three playback values together; omitted arguments reset the sound to UNMUTED and
     * carouselMark to true.
     */
    fun setPlaybackBehaviour(
        behaviour: ChangeMode,
        defaultState: DefaultStoryState = DefaultStoryState.UNMUTED,
        carouselMark: Boolean = true
    ) {
        widgetTheme.attributes?.playbackBehaviour = behaviour
        widgetTheme.attributes?.defaultSoundState = defaultState
        widgetTheme.attributes?.carouselMark = carouselMark
    }
}
