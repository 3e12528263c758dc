/*
 * Shows one story, loaded by handle, in a web view and connects it to the SDK. loadStoryFromIntent
 * hashes the handle into storyId and builds the page URL from the SDK base URL, account,
 * accessibility, tutorial, tracker, dynamic-data and extra parameters; it runs on create and on
 * each new intent. Lifecycle callbacks and the PlaybackController registered on the SDK instance
 * pause and resume the story by calling JavaScript helpers in the page. JavaScriptBridge receives
 * page events, stores started and seen records through StoryRepository, notifies WidgetRegistry
 * and reports slide progress to WidgetTracker.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import entity.PresentationEntity
import entity.SeenEntity
import kotlinx.coroutines.launch
import models.ControlsVisibility
import models.CustomIntegration
import models.PlaybackMode
import models.UrlPresentation
import org.json.JSONObject
import registry.WidgetRegistry
import repository.StoryRepository
import ixvanex.CustomWebViewClient
import cytezo.PlaybackController
import com.calbedex.android_sdk.R
import cytezo.CyteZo
import storypage.StoryPageAnimator
import storypage.StoryPageJavaScriptInterface
import storypage.WidgetTracker
import unnamed.Logger
import app.util.Analytics
import app.util.BundleKeys
import app.util.ContextUtils
import app.util.JsonUtils
import java.nio.charset.Charset

internal class CyteZoHandlerActivity : BaseActivity() {

    /**
     * An inner class, so page callbacks can reach storyId, storiesRepository and lifecycleScope of
     * this activity.
     */
    private val cytezoJavaScriptInterface = JavaScriptBridge()

    private lateinit var customWebViewClient: CustomWebViewClient
    private lateinit var webView: CytezoWebView
    private lateinit var imageView: ImageView
    private lateinit var accessibilityManager: AccessibilityManager

    private lateinit var storiesRepository: StoryRepository
    /**
     * Hash of the current handle, replaced on each load; slide progress is tracked under this id,
     * not under an id sent by the page.
     */
    private var storyId: Long? = null
    private var playbackController: PlaybackController? = null

    companion object {
        private const val DEFAULT_VALUE = 0
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Closes before any view or lateinit field is set, which is why onDestroy checks webView
        // before releasing it.
        if (!CyteZo.isConfigured) {
            finishActivity()
            return
        }

        val cytezoInstance = CyteZo.instance

        window.decorView.setBackgroundColor(cytezoInstance.backgroundColor)
        setContentView(R.layout.handlerActivity)

        imageView = findViewById(R.id.imageView)
        accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager

        storiesRepository = StoryRepository(null, database = cytezoInstance.database)
        // The callback handed to the client fades the image view to fully transparent over 500 ms.
        customWebViewClient = CustomWebViewClient(
            this,
            UrlPresentation.EXTERNAL_BROWSER
        ) {
            imageView
                .animate()
                .setDuration(500)
                .alpha(0f)
                .setListener(ControlsAnimationListener(this))
        }

        // Shares one controller slot on the SDK instance; onDestroy clears it only while it is
        // still this activity's, so the latest screen keeps getting playback calls.
        CyteZo.instance.fallbackPlaybackController = object : PlaybackController() {
            override fun close() = finishActivity()
            // FROM_BEGINNING maps to resumeStory(true), any other mode to a plain resume; HIDDEN
            // controls pause with controls hidden, any other value pauses normally.
            override fun setPlaybackMode(mode: PlaybackMode) = resumeStory(mode == PlaybackMode.FROM_BEGINNING)
            override fun setControlsVisibility(controlsVisibility: ControlsVisibility) = pauseStory(controlsVisibility == ControlsVisibility.HIDDEN)
        }.also { playbackController = it }

        webView = findViewById<CytezoWebView>(R.id.webView).apply {
            setBackgroundColor(cytezoInstance.backgroundColor)
            setWebViewClient(customWebViewClient)
            addJavaScriptBridge(cytezoJavaScriptInterface)
        }

        loadStoryFromIntent(intent)
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            webView.release()
        }
        if (CyteZo.instance.fallbackPlaybackController === playbackController) {
            CyteZo.instance.fallbackPlaybackController = null
        }
        super.onDestroy()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()

        // Runs after the window enter animation. When it ends, the story is paused with controls
        // kept; a cancel resumes it, and a reverse run finishes the activity.
        StoryPageAnimator().animate(
            webView,
            DEFAULT_VALUE,
            webView.width.toFloat(),
            webView.height,
            onAnimationStart = null,
            onAnimationEnd = { pauseStory(false) },
            onAnimationCancel = { resumeStory(null) },
            onAnimationReverseEnd = { finish() }
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reuses this activity: the page is reloaded and storyId is recomputed for the new handle.
        loadStoryFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The page is interactive only while the activity is in the foreground; onPause undoes
        // both steps.
        customWebViewClient.setInteractive(true)
        resumeStory()
    }

    override fun onPause() {
        super.onPause()
        customWebViewClient.setInteractive(false)
        pauseStory()
    }

    /**
     * If the extras or the "handle" string are missing, the current page and storyId stay as they
     * were.
     */
    private fun loadStoryFromIntent(intent: Intent?) {
        intent?.extras?.let {
            it.getString("handle")?.let { handle ->
                val accountId = CyteZo.instance.accountId
                val baseUrl = CyteZo.instance.baseUrl

                // CRC-32 of the handle bytes, without the final inversion
                val crcTable = (0 until 256).map { n ->
                    var entry = n.toUInt()
                    repeat(8) {
                        val lowBit = entry and 1u
                        entry = entry shr 1
                        if (lowBit == 1u) {
                            entry = entry xor 0xEDB88320u
                        }
                    }
                    entry
                }
                var crc = UInt.MAX_VALUE
                // The bytes depend on the platform default charset. For each byte, the low 8 bits
                // of crc xor byte pick the table entry, so sign-extended negative bytes are masked
                // back into 0 to 255.
                for (b in handle.toByteArray(Charset.defaultCharset())) {
                    crc = (crc shr 8) xor crcTable[((b.toUInt() xor crc) and 0xFFu).toInt()]
                }
                // UInt to Long keeps the value unsigned, so storyId always falls between 0 and
                // 4294967295.
                storyId = crc.toLong()

                // The query opens with platform=android, so every later parameter is appended with
                // an ampersand.
                var storyUrl = "${baseUrl}stories/$accountId/$handle?platform=android"

                // TalkBack counts as on when any enabled service id contains "TalkBack"; either
                // this check or the ContextUtils check adds accessibility mode.
                val isTalkBackEnabled =
                    accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                        .any { service ->
                            service.id.contains("TalkBack")
                        }

                if (isTalkBackEnabled || ContextUtils.isScreenReaderEnabled(applicationContext)) {
                    storyUrl += "&accessibility_mode=true"
                }

                // The tutorial flag is added only while the stored value is the string "null";
                // writing "presented" keeps later loads from adding it.
                if (Analytics.instance.getValue(BundleKeys.tutorialKey) == "null") {
                    storyUrl += "&show_tutorial=true"
                    Analytics.instance.setValue(BundleKeys.tutorialKey, "presented")
                }

                // Tracker parameters stored for this storyId are appended as given, without
                // further encoding.
                storyId?.let { id ->
                    WidgetTracker.instance.getParams(id)?.let { query ->
                        storyUrl += "&${query}"
                    }
                }

                // Skipped when the list extra is absent or when the encoder returns null.
                it.getParcelableArrayList<CustomIntegration>(BundleKeys.dynamicDataKey)?.let { dd ->
                    ContextUtils.encodeDynamicData(dd.toTypedArray())?.let { data ->
                        storyUrl += "&dynamic-data=$data"
                    }
                }
                // Query string from the launcher's StoriesConfig, appended last as given.
                it.getString(BundleKeys.extraParamsKey)?.let { extraParams ->
                    storyUrl += "&${extraParams}"
                }

                Logger.log("Launch by Handle: " + storyUrl)
                webView.loadUrl(storyUrl)
            }
        }
    }

    private fun pauseStory(isControlsHidden: Boolean? = null) {
        (isControlsHidden ?: false).let {
            when (it) {
                true -> webView.evaluateJavascript("window.cytezo.helpers.pauseStoryAndHideControls()") { }
                false -> webView.evaluateJavascript("window.cytezo.helpers.pauseStory()") { }
            }
        }
    }

    private fun resumeStory(isFromScratch: Boolean? = null) {
        (isFromScratch ?: false).let {
            when (it) {
                // When true, the literal value true is passed to the helper; false or null call it
                // with no argument.
                true -> webView.evaluateJavascript("window.cytezo.helpers.resumeStoryAndShowControls($isFromScratch)") { }
                false -> webView.evaluateJavascript("window.cytezo.helpers.resumeStoryAndShowControls()") { }
            }
        }
    }

    private inner class JavaScriptBridge : StoryPageJavaScriptInterface() {
        override fun storyStarted(storyId: Long) {
            // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed;
            // WidgetRegistry is notified only after the insert returns.
            lifecycleScope.launch {
                val storyViewEntity = PresentationEntity(storyId = storyId)
                storiesRepository.insertPresentation(storyViewEntity)
                WidgetRegistry.notifyStarted(storyViewEntity)
            }
        }

        override fun storySeen(json: JSONObject) {
            // Events without a "story" key are ignored, and nothing is stored for them.
            val seenStoryId = if (json.has("story")) json.getLong("story") else null
            seenStoryId?.let { storyId ->
                lifecycleScope.launch {
                    val storyViewEntity = SeenEntity(storyId = storyId)
                    storiesRepository.insertSeen(storyViewEntity)
                    WidgetRegistry.notifySeen(storyViewEntity)
                }
            }
        }

        override fun onStoryProgress(json: JSONObject) {
            super.onStoryProgress(json)

            // The slide index comes from data.current; nothing is tracked when the data object is
            // missing or storyId has not been set.
            JsonUtils.optObject(json, "data")
                ?.let { data ->
                    storyId
                        ?.let { storyId ->
                            (data.get("current") as Int)
                                .let { current ->
                                    WidgetTracker.instance.trackSlide(storyId, current)
                                }
                        }
                }
        }

        override fun onStoryResumed() {
            super.onStoryResumed()
            presenter.refresh()
        }

        override fun onStoryPaused() {
            super.onStoryPaused()
            presenter.refresh()
        }

        override fun onStoryNavigated(json: JSONObject) {
            super.onStoryNavigated(json)
            presenter.refresh()
        }
    }
}
