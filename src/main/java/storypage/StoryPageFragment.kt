/*
 * Shows one story page inside a web view and drives its playback by running JavaScript helpers
 * under window.cytezo.helpers. The Factory fills the fields and arguments, onViewCreated builds
 * the web view and the controls overlay, and setupWebView loads one of three things: an ad URL, an
 * HTML template filled with the story's slides, or the story URL itself. Loading happens once per
 * view, either in onViewCreated or on the first onResume, and isWebViewSetUp records that it has
 * happened. onResume and onPause switch interactivity, accessibility visibility and playback. Most
 * callbacks that carry a storyIndex act only when it equals this page's own index.
 */
package storypage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import com.calbedex.android_sdk.R
import cytezo.CyteZo
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlin.math.ceil
import org.json.JSONObject
import models.CustomIntegration
import models.DefaultStoryState
import models.ExperienceType
import models.StoryOrigin
import app.story.StoryType
import models.UrlPresentation
import ixvanex.CustomWebViewClient
import ixvanex.StoriesChromeClient
import ixvanex.DimensionUtils
import l7.StoryEntity
import models.StoryItem
import app.util.BundleKeys
import app.util.Analytics
import app.util.ContextUtils
import app.util.JsonUtils
import repository.TemplatesRepository
import unnamed.Logger

/**
 * Presents one story on screen.
 */
class StoryPageFragment : Fragment(), StoryPageListener {
    /**
     * Assigned in onViewCreated and used by every method that runs JavaScript, so none of those
     * methods may be called before the view exists.
     */
    private lateinit var webView: CytezoWebView
    /**
     * Set only by the Factory; while it is null, setupWebView loads nothing, and slide and storage
     * callbacks do nothing.
     */
    private var story: StoryItem? = null

    /**
     * Each use goes through get(), so once the player is gone, accessibility checks read as false
     * and navigation actions do nothing.
     */
    private var parentRef: WeakReference<StoryPlayer?>? = null
    /**
     * Holds the previous scroll state seen for this page's index, so that onScrollStateChanged can
     * detect a change from settling to idle.
     */
    private var scrollState: Int = 0
    /**
     * Read only for AD and CUSTOM_AD stories; when it is null or disabled, those stories load
     * nothing at all.
     */
    private var adConfig: StoryEntity? = null
    private var audioControl: AudioControl? = null
    private var urlPresentationBehaviour: UrlPresentation? = null
    private var dynamicData: Array<CustomIntegration>? = null
    /**
     * In STORY mode this adds the tutorial flag to the URL at most once per stored tutorial key,
     * and on resume it schedules extra focus requests.
     */
    private var showTutorial: Boolean = false
    /**
     * Set by both resume paths and cleared in onPause; unless forced, requestProgressFocus acts
     * only while this is false.
     */
    private var isPlaybackStarted = false
    /**
     * After each pause, the first slide description includes the story name and later ones are
     * shorter.
     */
    private var isSlideDescriptionSet = false
    private var experienceType: ExperienceType = ExperienceType.STORY
    /**
     * Pixel sizes that setupWebView converts to dp for the SHORTS URL parameters.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var sliderHost: SliderHost? = null
    private lateinit var customWebViewClient: CustomWebViewClient
    private var controlsOverlay: ControlsOverlay? = null
    /**
     * Set at the very start of setupWebView, even when it then returns without loading, so
     * onResume does not retry; cleared when the view is destroyed.
     */
    private var isWebViewSetUp = false
    /**
     * togglePlayback uses this to choose between pausing and resuming; both pause and resume set
     * it right after queuing their script, without waiting for a result.
     */
    private var playbackState: PlaybackState = PlaybackState.PAUSED


    /**
     * Stays -1 until the arguments are read in onViewCreated; any callback that carries an index
     * acts only when that index equals this value.
     */
    private var storyIndex: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.calbedex_me_story_page, container, false)
    }

    override fun onDestroyView() {
        sliderHost = null

        // Releases the web view together with the view; the lateinit field keeps pointing at the
        // released instance until the next onViewCreated.
        webView.release()
        // A recreated view loads its own web view again.
        isWebViewSetUp = false
        super.onDestroyView()
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before the view is wired up because onResume and onPause call setInteractive on
        // it; when no behaviour was given, it falls back to EXTERNAL_BROWSER.
        customWebViewClient = CustomWebViewClient(requireContext(), this.urlPresentationBehaviour ?: UrlPresentation.EXTERNAL_BROWSER) {

        }

        // Keeps the page and its children hidden from accessibility until onResume marks them YES,
        // so that only the resumed page is read out.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)

        // A slider host exists only when the fragment is hosted by SliderActivity; otherwise the
        // web view gets none.
        sliderHost = (activity as? SliderActivity)?.getSliderHost()
        val webView = view.findViewById<CytezoWebView>(R.id.calbedex_me_web_view).also {
            it.setBackgroundColor(CyteZo.instance.backgroundColor)
            it.setWebViewClient(customWebViewClient)
            it.setWebChromeClient(StoriesChromeClient())
            sliderHost?.let { host -> it.setSliderHost(host) }
        }

        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)

        this.webView = webView

        if (experienceType == ExperienceType.STORY) {
            // An 8 dp corner radius in pixels, for example 16 px at density 2; it is 0 when there
            // is no context.
            val radius = context?.let { DimensionUtils.toPx(it, 8) }?.toFloat() ?: 0f

            webView.clipToOutline = true
            webView.outlineProvider = object : ViewOutlineProvider() {
                // For example, with a height of 1000 and a radius of 16, the rounded rectangle
                // ends at 1016, which is past the clip.
                override fun getOutline(view: View?, outline: Outline?) {
                    // The outline extends below the view so only the top corners are rounded
                    outline?.setRoundRect(
                        0,
                        0,
                        view!!.width,
                        (view.height + radius).toInt(),
                        radius
                    )
                }
            }
        }

        // Shows or hides the previous, next and progress views according to the player's own
        // accessibility flag.
        val isAccessible = parentRef?.get()?.isAccessible() == true

        setAccessibilityLayout(isAccessible)

        lifecycleScope.launch {
            arguments?.let {
                val trackingId = it.getString(BundleKeys.trackingIdKey)
                // The story index comes only from the arguments written by the Factory; the
                // tracking id is forwarded to the story.
                storyIndex = it.getInt(BundleKeys.storyIndexKey)
                story?.setTrackingId(trackingId)
            }

            // The block runs while the view lifecycle is at least CREATED and is cancelled when
            // that view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                val isAccessibilityEnabled =
                    parentRef?.get()?.isAccessible() == true ||
                        context?.let { ContextUtils.isAccessibilityEnabled(it) } == true

                // When accessibility is on, loading is left to onResume, which loads because
                // isWebViewSetUp is still false.
                if (!isAccessibilityEnabled) {
                    setupWebView()
                }

                controlsOverlay = when (experienceType) {
                    ExperienceType.STORY -> StoryControlsOverlay()
                    ExperienceType.SHORTS -> ShortsControlsOverlay()
                }

                // The overlay gets the view size at this moment, plus callbacks to pause, to
                // resume, and to report the opened story to the player, with 0 standing in for a
                // missing widget id or story id.
                controlsOverlay?.bind(
                    webView,
                    storyIndex,
                    view.width,
                    view.height,
                    parentRef,
                    { pauseStory() },
                    { resumePlayback() },
                    {
                        parentRef?.get()?.onStoryOpened(
                            story?.widgetId ?: 0L,
                            story?.dto?.id ?: 0L
                        )
                    }
                )
            }
        }


    }

    /**
     * Suspends because the template is fetched from the database, which is why both callers launch
     * it in lifecycleScope.
     */
    private suspend fun setupWebView() {
        isWebViewSetUp = true

        val story = this.story ?: return

        // Ad stories take this branch and then return, so the story URL is never loaded for them,
        // even when the ad config is disabled.
        if (story.dto.storyType == StoryType.AD || story.dto.storyType == StoryType.CUSTOM_AD) {
            adConfig?.takeIf { it.isEnabled }?.let { config ->
                val accountId = CyteZo.instance.accountId
                val baseUrl = CyteZo.instance.baseUrl

                // CYTEZO ads load the story's own URL, which is empty when that URL is null.
                // Other origins build a monetize URL whose config sits in the '#' fragment.
                var adUrl = when (config.origin) {
                    StoryOrigin.CYTEZO -> {
                        story.dto.url ?: ""
                    }

                    else -> {
                        "${baseUrl}monetize/v1/$accountId/ad?widget=${story.widgetId}&mode=ad&pause_story=true&platform=web#config=${config.config}"
                    }
                }
                // The ad-config parameter is appended after '#config=...', so it ends up inside
                // the fragment part of the URL rather than in the query.
                if (config.origin == StoryOrigin.CUSTOM) {
                    adUrl += "&ad-config=" + story.dto.content
                }

                webView.loadUrl(adUrl)
            }

            return
        }

        // Extra parts are joined with '&', so tracker params, the cid and other flags extend the
        // query that story.baseUrl already carries.
        var url = story.baseUrl
        WidgetTracker.instance.getParams(story.dto.id)?.let { params ->
            url = "$url&$params"
        }

        // The cid is added only if none is present and a story id is set globally.
        if (!url.contains("cid=")) {
            CyteZo.instance.storyId?.let {
                url = "$url&cid=$it"
            }
        }

        val isAccessible = parentRef?.get()?.isAccessible() ?: false

        if (isAccessible || context?.let { ContextUtils.isAccessibilityEnabled(it) } == true) {
            url += "&accessibility_mode=true"
        }

        // Sizes are converted to dp and rounded up; for example, 1080 px at density 2.625 gives
        // 411.43, which becomes 412.0 and is printed in the URL as a Float.
        if (experienceType == ExperienceType.SHORTS) {
            val displayMetrics = CyteZo.instance.resources.displayMetrics

            val density: Float = displayMetrics.density

            val dpWidth: Float = ceil(viewWidth / density)

            val dpHeight: Float = ceil(viewHeight / density)

            url += "&experience-type=SHORTS&safeAreaInsetsTopPadding=$dpWidth&safeAreaInsetsBottomPadding=$dpHeight"
        } else if (showTutorial && Analytics.instance.getValue(BundleKeys.tutorialKey) == "null") {
            url += "&show_tutorial=true"
            Analytics.instance.setValue(BundleKeys.tutorialKey, "presented")
        }

        val baseHtml = TemplatesRepository(CyteZo.instance.database).fetchBaseHtmlTemplateIfNeeded()
        val slides = story.dto.content

        // The template path needs both the base HTML and the slide content; if either is missing,
        // the URL is loaded directly.
        if (baseHtml != null && slides != null) {
            var html = baseHtml.html
            html = html.replace("/*** STORY_SLIDES_TEMPLATE ***/", slides)
            html = html.replace("/*** STORY_MOBILE_DATA ***/", story.mobileData)
            // When there is no dynamic data, the dynamic placeholder is left unchanged in the
            // HTML.
            dynamicData?.let { ContextUtils.dynamicDataToJson(it) }?.let { dynamic ->
                html = html.replace("/*** STORY_MOBILE_DYNAMIC_DATA ***/", dynamic)
            }
            // Using the story URL as the base URL makes relative references and the page origin
            // resolve against it, with its query flags included.
            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null)
        } else {
            webView.loadUrl(url)
            Logger.log("LOADING WEB URL: $url")
        }
    }

    override fun onResume() {
        super.onResume()

        // Covers pages whose loading was skipped in onViewCreated because of accessibility, and
        // views that were recreated after onDestroyView.
        if (!isWebViewSetUp) {
            lifecycleScope.launch {
                setupWebView()
            }
        }

        customWebViewClient.setInteractive(true)

        view?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)

        view?.findViewById<CytezoWebView>(R.id.calbedex_me_web_view)
            ?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        // With no argument, resumeStory resolves playing to true for STORY and false for SHORTS.
        resumeStory()
        (activity as? SliderActivity)?.onPageResumed(this)
        requestProgressFocus(true)
        // With the tutorial on, focus is requested again 1.5 s and 2.5 s later on the main looper.
        if (showTutorial) {
            Handler(Looper.getMainLooper())
                .postDelayed({ requestProgressFocus(true) }, 1500)
            Handler(Looper.getMainLooper())
                .postDelayed({ requestProgressFocus(true) }, 2500)
        }
    }

    override fun setAccessibilityEnabled(enabled: Boolean) {
        // Only the layout changes; the loaded page is not reloaded, so its accessibility_mode flag
        // stays as it was at load time.
        setAccessibilityLayout(enabled)
    }

    override fun onPause() {
        super.onPause()
        (activity as? SliderActivity)?.onPagePaused(this)
        // Reverses onResume: links stop reacting, the page is hidden from accessibility, and the
        // story is paused.
        customWebViewClient.setInteractive(false)
        view?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        view?.findViewById<CytezoWebView>(R.id.calbedex_me_web_view)
            ?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        pauseStory()
        // Clearing these makes the next resume take focus again and announce the full slide
        // description.
        isPlaybackStarted = false
        isSlideDescriptionSet = false
    }

    private fun requestProgressFocus(force: Boolean) {
        // Moves focus to the progress view only with accessibility on, and unless forced only before playback has begun
        if (force || !isPlaybackStarted) {
            // Both the player's flag and the system AccessibilityManager must be on before focus
            // moves.
            val isAccessible = parentRef?.get()?.isAccessible() ?: false

            if (isAccessible) {
                context?.let { ctx ->
                    val accessibilityManager =
                        ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

                    if (accessibilityManager.isEnabled) {
                        view?.findViewById<View?>(R.id.calbedex_me_progress)?.let {
                            it.requestFocus()
                            it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores updates for other stories or with no data object, tracks every matching slide, and
     * updates accessibility labels only for this page's index with accessibility on.
     */
    override fun onSlideChanged(json: JSONObject, storyIndex: Int, stories: Int) {
        story?.let { story ->

            val storyId = story.dto.id

            val dataObj = JsonUtils.optObject(json, "data") ?: return@let

            try {
                // A value that is not an Int throws here, and the whole update is then dropped by
                // the catch below.
                val jsonStoryId = json.get("story") as Int

                if (jsonStoryId.toLong() != storyId) {
                    return@let
                }

                val currentSlide = dataObj.get("current") as Int
                val totalSlides = dataObj.get("total") as Int

                // For example, with storyIndex 0 and slide 1, lastCollectionSlide and firstStory
                // are both true, so the previous label is "Close stories" and its container is
                // hidden.
                val firstStory = storyIndex == 0
                val lastCollectionSlide = currentSlide == 1
                val lastStory = storyIndex == stories - 1
                // For example, with slide 5 of 5 in the last story, the next label is "Close
                // stories" and its container is hidden.
                val lastCollectionStory = currentSlide == totalSlides

                WidgetTracker.instance.trackSlide(jsonStoryId.toLong(), currentSlide)

                // The parameter is the index of the story being shown, while the field is this
                // page's index; labels change only on the matching page.
                if (this.storyIndex == storyIndex) {
                    val isAccessible = parentRef?.get()?.isAccessible() ?: false

                    if (isAccessible) {
                        view?.let { view ->

                            view.findViewById<View>(R.id.calbedex_me_progress)?.let { progress ->
                                if (isSlideDescriptionSet) {
                                    progress.contentDescription = "Slide $currentSlide of $totalSlides"
                                } else {
                                    progress.contentDescription =
                                        "Quick stories, ${story.dto.name}, slide $currentSlide of $totalSlides"
                                    isSlideDescriptionSet = true
                                }

                            }

                            val previousButtonLabel = if (lastCollectionSlide) {
                                if (firstStory) "Close stories" else "Previous story collection"

                            } else {
                                "Previous slide"
                            }

                            view.findViewById<AppCompatButton>(R.id.calbedex_me_previous_button)?.let { button ->
                                view.findViewById<FrameLayout>(R.id.calbedex_me_previous_container)?.let { frame ->
                                    frame.visibility = if (lastCollectionSlide && firstStory) View.GONE else View.VISIBLE
                                }

                                button.contentDescription = previousButtonLabel
                                // The delegate exposes the label as the button's accessibility
                                // action and sends it to the player's previous-story navigation.
                                ViewCompat.setAccessibilityDelegate(
                                    button,
                                    ActionDelegate(this, previousButtonLabel) {
                                        parentRef?.get()?.goToPreviousStory()
                                    })
                            }

                            view.findViewById<AppCompatButton>(R.id.calbedex_me_next_button)?.let { button ->
                                val nextButtonLabel = if (lastCollectionStory) {
                                    if (lastStory) "Close stories" else "Next story collection"
                                } else "Next slide"

                                view.findViewById<FrameLayout>(R.id.calbedex_me_next_container)?.let { frame ->
                                    frame.visibility = if (lastCollectionStory && lastStory) View.GONE else View.VISIBLE
                                }

                                button.contentDescription = nextButtonLabel
                                // The same pattern as for the previous button, sending the action
                                // to the player's next-story navigation.
                                ViewCompat.setAccessibilityDelegate(
                                    button,
                                    ActionDelegate(this, nextButtonLabel) {
                                        parentRef?.get()?.goToNextStory()
                                    })
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Malformed slide updates are ignored
            }
        }
    }

    override fun onScrollStateChanged(newState: Int, index: Int) {
        // Scroll events for other pages are ignored and do not update this page's scrollState.
        if (storyIndex == index) {
            // Resume once scrolling settles back to idle while this page is resumed
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING
                && newState == RecyclerView.SCROLL_STATE_IDLE
                && isResumed
            ) {
                resumeStory()
            }
            scrollState = newState
        }
    }

    /**
     * Acts only when the story id matches this page's story; both key and value are escaped before
     * going into single-quoted JavaScript literals.
     */
    fun passStorageValue(key: String, value: String, storyId: Long) {
        story?.let {
            if (it.dto.id != storyId) return@let

            val script = "window.cytezo.helpers.passStorageValue('{key}', '{value}')"
                .replace("{key}", escapeForJs(key))
                .replace("{value}", escapeForJs(value))

            webView.evaluateJavascript(script) { }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun escapeForJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    fun notifyStoryChanged(storyIndex: Int) {
        // Calls the page helper only on the page whose index matches; any other page ignores the
        // call.
        if (this@StoryPageFragment.storyIndex == storyIndex) {
            val script = "window.cytezo.helpers.storyChanged()"

            webView.evaluateJavascript(script) { }
        }
    }

    override fun pauseStory(playing: Boolean?) {
        // Only an explicit true also hides the controls; null and false pause without hiding them.
        val script = if (playing == true) {
            "window.cytezo.helpers.pauseStoryAndHideControls()"
        } else {
            "window.cytezo.helpers.pauseStory()"
        }

        webView.evaluateJavascript(script) { }

        playbackState = PlaybackState.PAUSED
    }

    override fun resumeStory(playing: Boolean?) {

        // For example, resumeStory() in SHORTS runs resumeStoryAndShowControls(false), while in
        // STORY it passes true.
        val finalPlaying = when(experienceType) {
            ExperienceType.STORY -> playing ?: true
            ExperienceType.SHORTS -> playing ?: false
        }

        val script = "window.cytezo.helpers.resumeStoryAndShowControls($finalPlaying)"

        // The story page change is reported to the global event listener only after the script has
        // been evaluated.
        webView.evaluateJavascript(script) { result ->
            Logger.log("TOGGLE PLAYING - resumeStory() - result: $result")
            story?.let { story ->
                CyteZo.instance.eventListener?.onStoryPageChanged(story, storyIndex)
            }
        }

        // Audio starts for the story id, with 0 used when there is no story.
        audioControl?.playAudio(story?.dto?.id ?: 0L, webView)
        playbackState = PlaybackState.PLAYING
        requestProgressFocus(false)
        isPlaybackStarted = true
    }

    /**
     * Starts the audio of this story.
     */
    override fun startAudio(storyIndex: Int) {
        if (this@StoryPageFragment.storyIndex == storyIndex) {
            // Unlike the resume paths, this passes true as the third argument to playAudio.
            audioControl?.playAudio(story?.dto?.id ?: 0L, webView, true)
        }
    }

    override fun setSoundState(
        state: DefaultStoryState,
        storyIndex: Int
    ) {
        if (this@StoryPageFragment.storyIndex == storyIndex) {
            // Only UNMUTED passes true to the page; every other state passes false.
            val script = "window.cytezo.helpers.playStorySound(${state == DefaultStoryState.UNMUTED})"

            webView.evaluateJavascript(script) { }

            audioControl?.setMuteState(state)
        }
    }

    override fun showNotification(
        storyIndex: Int,
        title: String,
        message: String?,
        duration: Double
    ) {
        if (this@StoryPageFragment.storyIndex == storyIndex) {
            // Title and message are escaped, with a null message sent as an empty string, and the
            // duration is inserted as a raw number, for example 3.0.
            val script = "window.cytezo.helpers.showNotification('{title}', '{message}', {duration})"
                .replace("{title}", escapeForJs(title))
                .replace("{message}", escapeForJs(message ?: ""))
                .replace("{duration}", duration.toString())

            webView.evaluateJavascript(script) { }
        }
    }

    override fun openPreviousSlide(storyIndex: Int) {
        if (this@StoryPageFragment.storyIndex == storyIndex) {

            val script = "window.cytezo.helpers.openPreviousSlide()"

            webView.evaluateJavascript(script) { }
        }
    }

    override fun openNextSlide(storyIndex: Int) {
        if (this@StoryPageFragment.storyIndex == storyIndex) {

            val script = "window.cytezo.helpers.openNextSlide()"

            webView.evaluateJavascript(script) { }
        }
    }

    override fun togglePlayback(storyIndex: Int) {
        if (this@StoryPageFragment.storyIndex == storyIndex) {
            // Any other state does nothing.
            when (playbackState) {
                PlaybackState.PLAYING -> pauseStory()
                PlaybackState.PAUSED -> {
                    resumePlayback()
                }

                else -> {}
            }
        }
    }

    override fun setControlsDisabled(enabled: Boolean) {
        // The flag is inverted: passing true disables the overlay.
        controlsOverlay?.setEnabled(!enabled)
    }

    @SuppressLint("CutPasteId")
    private fun setAccessibilityLayout(enabled: Boolean) {
        view?.findViewById<View>(R.id.calbedex_me_previous_container)?.visibility = if (enabled) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.calbedex_me_next_container)?.visibility = if (enabled) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.calbedex_me_progress)?.visibility = if (enabled) View.VISIBLE else View.GONE

        // Configure focus-cycle loop.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Builds a traversal loop of web view, previous, next, progress and back to the web
            // view; if any of these views is missing, the loop is not set.
            val arrowLeftBottom = view?.findViewById<View>(R.id.calbedex_me_progress) ?: return
            val arrowLeftTop = view?.findViewById<View>(R.id.calbedex_me_previous_container) ?: return
            val arrowRightTop = view?.findViewById<View>(R.id.calbedex_me_next_container) ?: return

            arrowLeftBottom.accessibilityTraversalAfter = arrowRightTop.id
            webView.accessibilityTraversalAfter = arrowLeftBottom.id
            arrowLeftTop.accessibilityTraversalAfter = webView.id
            arrowRightTop.accessibilityTraversalAfter = arrowLeftTop.id
        }
    }

    /**
     * Fields are assigned directly on the new instance; only the widget id, tracking id and story
     * index go into the arguments.
     */
    companion object Factory {
        fun newInstance(
            story: StoryItem,
            trackingId: String?,
            storyIndex: Int,
            showTutorial: Boolean,
            adConfig: StoryEntity?,
            audioControl: AudioControl,
            urlPresentationBehaviour: UrlPresentation,
            parentRef: WeakReference<StoryPlayer?>?,
            dynamicData: Array<CustomIntegration>?,
            widgetExperienceType: ExperienceType,
            viewWidth: Int,
            viewHeight: Int,
        ): StoryPageFragment {
            return StoryPageFragment().apply {
                this.parentRef = parentRef

                this.story = story
                this.showTutorial = showTutorial
                this.adConfig = adConfig
                this.audioControl = audioControl
                this.urlPresentationBehaviour = urlPresentationBehaviour
                this.dynamicData = dynamicData
                this.experienceType = widgetExperienceType
                this.viewWidth = viewWidth
                this.viewHeight = viewHeight

                this.arguments = Bundle().apply {
                    putLong(BundleKeys.widgetIdKey, story.widgetId)
                    putString(BundleKeys.trackingIdKey, trackingId)
                    putInt(BundleKeys.storyIndexKey, storyIndex)
                }
            }
        }
    }

    /**
     * Like resumeStory, but it sends no playing argument and does not report a page change to the
     * event listener.
     */
    fun resumePlayback() {
        webView.evaluateJavascript("window.cytezo.helpers.resumeStoryAndShowControls()") { result ->
            Logger.log("TOGGLE PLAYING - resumeStory() - result: $result")
        }

        audioControl?.playAudio(story?.dto?.id ?: 0L, webView)
        playbackState = PlaybackState.PLAYING

        requestProgressFocus(false)
        isPlaybackStarted = true
    }

}
