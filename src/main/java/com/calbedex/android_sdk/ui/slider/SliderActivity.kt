/*
 * Builds the page list from the stories in StoriesCache plus the app's custom ads wrapped as
 * stories, then shows one StoryPageFragment at a time in calbedex_slider_page, replacing it on
 * each move. Pages report themselves through onPageResumed and onPagePaused. Every playback,
 * notification, key and accessibility action goes to the page resumed last, or is dropped when no
 * page is resumed. A fragment lifecycle callback gives each page's web view a Bridge, through
 * which the page's script records presentations and seen stories, moves between stories and
 * forwards events to the app's listener. onCreate registers this activity with the SDK, and
 * onDestroy clears that registration only if it still points here.
 */
package com.calbedex.android_sdk.ui.slider

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.story.StoryType
import app.util.BundleKeys
import app.util.ContextUtils
import app.util.ThemeConfiguration
import base.BaseActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import cytezo.CyteZo
import cytezo.NotificationHandler
import cytezo.PlaybackController
import com.calbedex.android_sdk.R
import entity.PresentationEntity
import entity.SeenEntity
import kotlinx.coroutines.launch
import l7.StoryEntity
import models.ChangeMode
import models.ControlsVisibility
import models.CustomAd
import models.CustomIntegration
import models.DefaultStoryState
import models.ExperienceType
import models.PlaybackMode
import models.StoryEvent
import models.StoryItem
import models.StoryOrigin
import models.UrlPresentation
import org.json.JSONObject
import registry.WidgetRegistry
import repository.StoryRepository
import storypage.AudioControl
import storypage.SliderHost
import storypage.StoriesCache
import storypage.StoryPageFragment
import storypage.StoryPageJavaScriptInterface
import storypage.StoryPlayer
import java.lang.ref.WeakReference
import app.widget.Story

/**
 * The full-screen player, opened by the widget with its extras and its stories in [StoriesCache].
 * It shows one story page at a time, from the tapped one; the app's custom ads follow the stories.
 * Swipes and the page's next and previous move between stories, and moving past the last closes
 * the player. While it is shown, the SDK's playback controller and notifications reach the
 * resumed page.
 */
internal class SliderActivity : BaseActivity(), StoryPlayer, SliderHost, NotificationHandler,
    AccessibilityManager.AccessibilityStateChangeListener {

    private lateinit var extras: Bundle
    /**
     * Cached stories come first, then custom ads. Indexes into this list are the positions used by
     * showPage, current and the bridges.
     */
    private lateinit var pages: List<StoryItem>
    private lateinit var audioControl: AudioControl
    private lateinit var storyRepository: StoryRepository
    private lateinit var accessibilityManager: AccessibilityManager
    /**
     * Index in pages of the page shown last; close reports this story as closed.
     */
    private var current = 0
    /**
     * The target of all playback, key and notification actions. It is null between one page
     * pausing and the next resuming.
     */
    private var resumedPage: StoryPageFragment? = null

    /**
     * Registered with the SDK while this player lives; when no page is resumed, every call except
     * close does nothing.
     */
    private val controller = object : PlaybackController() {
        override fun setPlaybackMode(mode: PlaybackMode) {
            // Only FROM_BEGINNING passes true to resumeStory; every other mode passes false.
            resumedPage?.resumeStory(mode == PlaybackMode.FROM_BEGINNING)
        }

        override fun close() = this@SliderActivity.close()

        override fun setControlsVisibility(controlsVisibility: ControlsVisibility) {
            resumedPage?.pauseStory(controlsVisibility == ControlsVisibility.HIDDEN)
        }
    }

    /** Gives each page's web view a bridge that knows the page's index. */
    private val bridges = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            // The index comes from the fragment's arguments under storyIndexKey. A view without
            // this web view gets no bridge.
            v.findViewById<CytezoWebView>(R.id.calbedex_me_web_view)
                ?.addJavaScriptBridge(Bridge(f.requireArguments().getInt(BundleKeys.storyIndexKey)))
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become an empty bundle, so each read below falls back to its type's
        // default, for example position 0 and widget id 0.
        extras = intent.getBundleExtra(BundleKeys.EXTRAS) ?: Bundle()
        val widgetId = extras.getLong(BundleKeys.WIDGET_ID)
        // Each parcelable under CUSTOM_ADS must be a CustomAd. The ads carry the same widget id as
        // the stories.
        pages = StoriesCache.instance.stories + extras.getParcelableArray(BundleKeys.CUSTOM_ADS).orEmpty()
            .map { StoryItem(customAdStory(it as CustomAd), widgetId) }
        // The sound state falls back to UNMUTED when the extra matches no value, while the change
        // mode stays null in that case.
        audioControl = AudioControl(
            DefaultStoryState.values().firstOrNull { it.value == extras.getString(BundleKeys.DEFAULT_SOUND_STATE) }
                ?: DefaultStoryState.UNMUTED,
            ChangeMode.values().firstOrNull { it.value == extras.getString(BundleKeys.PLAYBACK_BEHAVIOUR) }
        )
        storyRepository = StoryRepository(widgetId, extras.getParcelable(BundleKeys.CONFIG))
        extras.getParcelable<ThemeConfiguration>(BundleKeys.THEME_CONFIGURATION)?.let {
            window.statusBarColor = it.statusBarColor
            window.navigationBarColor = it.navigationBarColor
        }
        window.decorView.setBackgroundColor(CyteZo.instance.backgroundColor)
        setContentView(R.layout.calbedex_slider)

        CyteZo.instance.fallbackPlaybackController = controller
        CyteZo.instance.notificationHandler = this
        accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        accessibilityManager.addAccessibilityStateChangeListener(this)
        // Registered before the first page is committed so that page gets its bridge too. Passing
        // false limits it to this activity's own fragments, not nested ones.
        supportFragmentManager.registerFragmentLifecycleCallbacks(bridges, false)
        // POSITION must be a valid index into pages, because showPage reads pages[index] directly.
        showPage(extras.getInt(BundleKeys.POSITION))
    }

    override fun onDestroy() {
        // The identity checks keep a registration made by a later player from being cleared by
        // this one.
        if (CyteZo.instance.fallbackPlaybackController === controller) CyteZo.instance.fallbackPlaybackController = null
        if (CyteZo.instance.notificationHandler === this) CyteZo.instance.notificationHandler = null
        accessibilityManager.removeAccessibilityStateChangeListener(this)
        super.onDestroy()
    }

    /** The page of [index] replaces the shown one. */
    @Suppress("DEPRECATION")
    private fun showPage(index: Int) {
        current = index
        val story = pages[index]
        // The ad configuration chosen is the first one whose CUSTOM origin agrees with whether
        // this page is a custom ad. A CUSTOM_AD page takes the first CUSTOM entry, and any other
        // page takes the first non-custom one.
        val page = StoryPageFragment.newInstance(
            story,
            null,
            index,
            true,
            extras.getParcelableArray(BundleKeys.ADS)?.map { it as StoryEntity }
                ?.firstOrNull { (it.origin == StoryOrigin.CUSTOM) == (story.dto.storyType == StoryType.CUSTOM_AD) },
            audioControl,
            UrlPresentation.values().firstOrNull { it.value == extras.getString(BundleKeys.URL_PRESENTATION_BEHAVIOUR) }
                ?: UrlPresentation.EXTERNAL_BROWSER,
            WeakReference(this),
            extras.getParcelableArray(BundleKeys.CUSTOM_INTEGRATIONS)?.map { it as CustomIntegration }?.toTypedArray(),
            extras.getString("experience_type")?.let { ExperienceType.valueOf(it) } ?: ExperienceType.STORY,
            extras.getInt(BundleKeys.SAFE_INSET_TOP),
            extras.getInt(BundleKeys.SAFE_INSET_BOTTOM)
        )
        // commitNow applies the replacement before returning, so the previous page is removed
        // before onStoryShown is reported.
        supportFragmentManager.beginTransaction().replace(R.id.calbedex_slider_page, page).commitNow()
        CyteZo.instance.storyCallback?.onStoryShown(story, index)
    }

    /** The app's ad as a story; the ad page reads the ad's fields from its content. */
    private fun customAdStory(ad: CustomAd) = Story(
        ad.id, "", ad.advertiserName, emptyList(), "custom_ad", "", false, ad.imageUrl, ad.imageUrl, ad.imageUrl,
        null, null, null,
        JSONObject().put("id", ad.id).put("advertiserName", ad.advertiserName).put("creativeType", ad.creativeType.name)
            .put("videoUrl", ad.videoUrl).put("imageUrl", ad.imageUrl).put("trackingUrl", ad.trackingUrl)
            .put("clickUrl", ad.clickUrl).put("clickThroughCta", ad.clickThroughCta)
            .put("fullScreenCta", ad.fullScreenCta).put("adDuration", ad.adDuration).toString(),
        null, true, null, null, StoryType.CUSTOM_AD
    )

    /**
     * Reports the current page's story as closed to the event listener, if there is one, then
     * finishes with the slide-down exit.
     */
    private fun close() {
        CyteZo.instance.eventListener?.onStoryClosed(pages[current])
        finishActivity()
    }

    fun getSliderHost(): SliderHost = this

    fun onPageResumed(page: StoryPageFragment) {
        resumedPage = page
    }

    /**
     * Only the page currently recorded can clear it, so a replaced page that pauses after its
     * successor resumed leaves the successor in place.
     */
    fun onPagePaused(page: StoryPageFragment) {
        if (resumedPage === page) resumedPage = null
    }

    /**
     * Either TalkBack among the enabled services or touch exploration counts as accessible.
     */
    override fun isAccessible() = ContextUtils.isTalkBackEnabled(this) || ContextUtils.isScreenReaderEnabled(this)

    /**
     * On the first page, moving back closes the player; for example, current 0 calls close.
     */
    override fun goToPreviousStory() = if (current > 0) showPage(current - 1) else close()

    /**
     * With 5 pages and current at 4, 4 + 1 is not below 5, so the player closes instead of showing
     * a page.
     */
    override fun goToNextStory() = if (current + 1 < pages.size) showPage(current + 1) else close()

    /** A short plays once it is opened. */
    override fun onStoryOpened(widgetId: Long, storyId: Long) {
        resumedPage?.resumeStory(true)
    }

    override fun onSwipe(toNext: Boolean) = if (toNext) goToNextStory() else goToPreviousStory()

    override fun show(title: String, message: String?, duration: Double) {
        resumedPage?.showNotification(current, title, message, duration)
    }

    override fun onAccessibilityStateChanged(enabled: Boolean) {
        resumedPage?.setAccessibilityEnabled(isAccessible())
    }

    @Deprecated("Back closes the player")
    override fun onBackPressed() = close()

    /** Media and arrow keys drive the resumed page: play or pause, slides, and sound. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val page = resumedPage ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> page.togglePlayback(current)
            KeyEvent.KEYCODE_DPAD_LEFT -> page.openPreviousSlide(current)
            KeyEvent.KEYCODE_DPAD_RIGHT -> page.openNextSlide(current)
            KeyEvent.KEYCODE_VOLUME_MUTE -> page.setSoundState(DefaultStoryState.MUTED, current)
            KeyEvent.KEYCODE_VOLUME_UP -> page.setSoundState(DefaultStoryState.UNMUTED, current)
            else -> return super.onKeyDown(keyCode, event)
        }
        // Handled keys return true, except volume up, which returns whatever the default handling
        // returns.
        return keyCode != KeyEvent.KEYCODE_VOLUME_UP || super.onKeyDown(keyCode, event)
    }

    private inner class Bridge(private val index: Int) : StoryPageJavaScriptInterface() {
        override fun storyStarted(storyId: Long) {
            val presentation = PresentationEntity(storyId)
            // Launched in the activity's lifecycle scope, so the work is cancelled if the player
            // is destroyed. Widgets are notified only after the insert returns.
            lifecycleScope.launch {
                storyRepository.insertPresentation(presentation)
                WidgetRegistry.notifyStarted(presentation)
            }
            // The viewed event goes out at once, without waiting for the insert.
            pages.firstOrNull { it.dto.id == storyId }?.let { CyteZo.instance.eventListener?.onStoryViewed(it) }
        }

        override fun storySeen(json: JSONObject) {
            if (!json.has("story")) return
            val seen = SeenEntity(json.getLong("story"))
            lifecycleScope.launch {
                storyRepository.insertSeen(seen)
                WidgetRegistry.notifySeen(seen)
            }
        }

        override fun onStoryProgress(json: JSONObject) {
            super.onStoryProgress(json)
            // Forwarded to the resumed page with this bridge's own index and the total page count,
            // for example index 2 of 7.
            resumedPage?.onSlideChanged(json, index, pages.size)
        }

        /** The app's answer decides whether the asked story opens; without a listener it does. */
        override fun onStoryAction(json: JSONObject) {
            // A missing story field reads as 0, and an id that matches no page stops here.
            val target = pages.indexOfFirst { it.dto.id == json.optLong("story") }
            if (target < 0) return
            // The answer runs its page change through runOnUiThread, so a reply from a background
            // thread still switches pages on the main thread. Only OPEN_STORY_BY_DEFAULT changes
            // the page.
            val answer = { event: StoryEvent ->
                if (event == StoryEvent.OPEN_STORY_BY_DEFAULT) runOnUiThread { showPage(target) }
            }
            CyteZo.instance.eventListener?.onStoryAction(pages[target], answer) ?: answer(StoryEvent.OPEN_STORY_BY_DEFAULT)
        }

        override fun onEvent(name: String, data: JSONObject) {
            CyteZo.instance.eventListener?.onEvent(name, data)
        }

        override fun onCustomEvent(name: String, data: JSONObject) {
            CyteZo.instance.eventListener?.onCustomEvent(name, data)
        }

        /**
         * Closing from the page goes through close, so the listener hears onStoryClosed just as it
         * does with back.
         */
        override fun onClose() = close()

        override fun onNextStory() = goToNextStory()

        override fun onPreviousStory() = goToPreviousStory()
    }
}
