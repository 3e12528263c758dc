/*
 * Robolectric tests of the story player. They open SliderActivity from a loaded widget and check
 * how swipes and bridge messages move between stories and a custom ad, which JavaScript app keys
 * and the playback controller send to the page, and the accessibility labels. They also cover
 * events the page posts and how they are stored and reported, resume points kept across a fresh
 * WidgetTracker, link handling and the preview launched by handle. setUp installs a listener and a
 * story callback that log every call as a string in calls, so most checks compare that log in
 * order. answer is the StoryEvent that onStoryAction hands back to the SDK.
 */
package storypage

import android.content.ComponentName
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.room.MultiInstanceInvalidationService
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import config.StoriesConfig
import cytezo.CyteZo
import cytezo.CyteZoError
import cytezo.CyteZoListener
import cytezo.Environment
import cytezo.StoryCallback
import entity.StoryProgress
import ixvanex.StoriesView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import models.ChangeMode
import models.ControlsVisibility.HIDDEN
import models.CreativeType
import models.CustomAd
import models.PlaybackMode
import models.PlaybackOptions
import models.StoryEvent
import models.StoryItem
import models.UrlPresentation
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val server = StubServer.start().useForSdk()
    private val calls = ArrayList<String>()
    private var answer = StoryEvent.IGNORE_PRESENTING_STORY
    private lateinit var host: AppCompatActivity
    private lateinit var widget: StoriesView
    /**
     * Prefix of every story page URL for the current instance and account.
     */
    private val base get() = "${CyteZo.instance.baseUrl}stories/${CyteZo.instance.accountId}/"

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(host.application).declareComponentUnbindable(ComponentName(host, MultiInstanceInvalidationService::class.java))
        CyteZo.configure(host, "key", "acc${System.nanoTime()}", Environment.EU)
        runBlocking(Dispatchers.IO) { CyteZo.instance.database.clearAllTables() }
        CyteZo.instance.eventListener = object : CyteZoListener() {
            override fun onEvent(name: String, data: JSONObject) { calls += "event $name $data" }
            override fun onCustomEvent(name: String, data: JSONObject) { calls += "custom $name $data" }
            override fun onError(error: CyteZoError) {}
            override fun onStoryViewed(story: StoryItem) { calls += "viewed ${story.dto.id}" }
            override fun onStoryAction(story: StoryItem, action: (action: StoryEvent) -> Unit) { calls += "action ${story.dto.id}"; action(answer) }
            override fun onStoryPageChanged(story: StoryItem, index: Int) { calls += "page ${story.dto.id} $index" }
            override fun onStoryClosed(story: StoryItem) { calls += "closed ${story.dto.id}" }
        }
        CyteZo.instance.storyCallback = object : StoryCallback() {
            override fun onStoryShown(story: StoryItem, index: Int) { calls += "shown ${story.dto.id} $index" }
        }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Same polling as the widget tests, without the final extra simulated second.
     */
    private fun idle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        } while (!until() && System.currentTimeMillis() < end)
    }

    /** The player as an app opens it: widget 101 loaded on screen, the story at [position] tapped. */
    private fun open(position: Int, setUp: StoriesView.() -> Unit = {}): SliderActivity {
        // Loads widget 101, waits for items and taps position; it then builds SliderActivity from
        // the intent the tap started and waits until its web view has loaded something.
        widget = StoriesView(host).apply { widgetId = 101; setUp(); host.setContentView(this); load() }
        idle { widget.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount > 0 }
        widget.openStoryAtPosition(position) {}
        return Robolectric.buildActivity(SliderActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
            .also { idle { loaded(it) } }
    }

    private fun web(activity: AppCompatActivity) = activity.findViewById<CytezoWebView>(R.id.calbedex_me_web_view)
    private fun page(activity: AppCompatActivity) = shadowOf(web(activity))
    /**
     * A page counts as loaded once its web view has been given either a URL or data with a base
     * URL.
     */
    private fun loaded(slider: SliderActivity) = page(slider).lastLoadedUrl != null || page(slider).lastLoadDataWithBaseURL != null
    private fun shown() = calls.filter { it.startsWith("shown") }

    /** The page's script calls its bridge. */
    private fun post(view: View, name: String, json: String = "{}") {
        (shadowOf(view as CytezoWebView).getJavascriptInterface("CytezoBridge") as StoryPageJavaScriptInterface).postMessage(name, json)
        idle()
    }

    @Test
    fun opensAtTheTappedStoryWithAPagePerStoryAndAdAndClosesPastTheLast() {
        val slider = open(1) { setCustomAds(arrayOf(CustomAd(7, "Acme", CreativeType.DISPLAY, null, null, null, "https://acme.test", "Buy", false, 5.0))) }
        // Position 1 opens story 1002 as inline data under its handle's URL; here only this first
        // page carries show_tutorial=true.
        assertEquals("${base}match-day?platform=android&show_tutorial=true", page(slider).lastLoadDataWithBaseURL.baseUrl)
        val swipe = { x: Float, action: Int -> web(slider).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0)) }
        // A drag from x 300 to x 10 is a leftward swipe, which moves on to story 1003.
        swipe(300f, MotionEvent.ACTION_DOWN)
        swipe(10f, MotionEvent.ACTION_UP)
        idle { loaded(slider) }
        page(slider).lastLoadDataWithBaseURL.let {
            assertEquals("${base}la-receta?platform=android", it.baseUrl)
            assertTrue(it.data.contains("<h1>La receta</h1>") && it.data.contains("\"story\":1003"))
        }
        // Back to 1002, then forward twice to 1004, which is loaded by URL rather than as inline
        // data.
        post(web(slider), "previousStory")
        repeat(2) { post(web(slider), "nextStory") }
        idle { loaded(slider) }
        assertEquals("${base}sponsored", page(slider).lastLoadedUrl)
        post(web(slider), "nextStory")
        idle { loaded(slider) }
        // The custom ad page's URL ends with its config as JSON after &ad-config=.
        val ad = page(slider).lastLoadedUrl.split("&ad-config=")
        assertEquals("${CyteZo.instance.baseUrl}monetize/v1/${CyteZo.instance.accountId}/ad?widget=101&mode=ad&pause_story=true&platform=web#config=app", ad[0])
        assertEquals("Acme", JSONObject(ad[1]).getString("advertiserName"))
        // Each move reports onStoryShown again, repeats included; the ad is reported with its id 7
        // at index 4.
        assertEquals(listOf("shown 1002 1", "shown 1003 2", "shown 1002 1", "shown 1003 2", "shown 1004 3", "shown 7 4"), shown())
        // Moving past the ad, the last page, finishes the activity and reports it as closed.
        post(web(slider), "nextStory")
        assertTrue(slider.isFinishing)
        assertEquals("closed 7", calls.last())
    }

    @Test
    fun appKeysAndPageDriveTheShownPageUntilItCloses() {
        // Turns on accessibility with touch exploration, which the label checks further down rely
        // on.
        host.getSystemService(AccessibilityManager::class.java).let { shadowOf(it).setEnabled(true); shadowOf(it).setTouchExplorationEnabled(true) }
        val controller = CyteZo.instance.playbackController
        controller.setPlaybackMode(PlaybackMode.CONTINUE) // nothing is showing: nothing happens
        val slider = open(0)
        // The last script the player ran, without the helpers prefix.
        val js = { page(slider).lastEvaluatedJavascript.removePrefix("window.cytezo.helpers.") }
        controller.setControlsVisibility(HIDDEN)
        assertEquals("pauseStoryAndHideControls()", js())
        controller.setPlaybackMode(PlaybackMode.FROM_BEGINNING)
        assertEquals("resumeStoryAndShowControls(true)", js())
        // Answering the resume script's callback with "null" makes the player report page 0 of
        // story 1001.
        page(slider).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("page 1001 0", calls.last())
        CyteZo.instance.showNotification("Hi", "it's new", 2.0)
        // The apostrophe in the text is escaped inside the single-quoted JS string.
        assertEquals("showNotification('Hi', 'it\\'s new', 2.0)", js())
        // Play/pause pauses and then resumes, the arrow keys move between slides, and mute plays
        // the sound with false.
        val keys = listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_VOLUME_MUTE)
        assertEquals(listOf("pauseStory()", "resumeStoryAndShowControls()", "openNextSlide()", "openPreviousSlide()", "playStorySound(false)"),
            keys.map { slider.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)); js() })

        val label = { id: Int -> slider.findViewById<View>(id).contentDescription }
        post(web(slider), "storyProgress", """{"story":1001,"data":{"current":1,"total":2}}""")
        // On slide 1 of 2 the previous button closes the stories; on slide 2 of 2 the next button
        // moves to the next story collection.
        assertEquals(listOf("Quick stories, Morning news, slide 1 of 2", "Close stories", "Next slide"),
            listOf(label(R.id.calbedex_me_progress), label(R.id.calbedex_me_previous_button), label(R.id.calbedex_me_next_button)))
        post(web(slider), "storyProgress", """{"story":1001,"data":{"current":2,"total":2}}""")
        assertEquals(listOf("Slide 2 of 2", "Previous slide", "Next story collection"),
            listOf(label(R.id.calbedex_me_progress), label(R.id.calbedex_me_previous_button), label(R.id.calbedex_me_next_button)))

        // A page whose view is made anew loads its new web view.
        slider.supportFragmentManager.run {
            // Detaching and reattaching recreates the fragment's view, which must load its page
            // again.
            val page = findFragmentById(R.id.calbedex_slider_page)!!
            beginTransaction().detach(page).commitNow()
            beginTransaction().attach(page).commitNow()
        }
        idle { loaded(slider) }
        assertTrue(loaded(slider))
        // Closing through the controller finishes the activity.
        controller.close()
        assertTrue(slider.isFinishing)
    }

    @Test
    fun pageEventsAreStoredMarkedAndReported() {
        val slider = open(0)
        // storyStarted and storySeen each store a progress row: first with seen false, then with
        // seen true.
        post(web(slider), "storyStarted", """{"story":1001}""")
        post(web(slider), "storySeen", """{"story":1001}""")
        val progress = { runBlocking { CyteZo.instance.database.storyProgressDao().progress().first() } }
        idle { progress().size == 2 }
        assertEquals(listOf(StoryProgress(1001, false), StoryProgress(1001, true)), progress())
        idle()
        // The seen story's preview in the widget that is still on screen dims to 0.6.
        assertEquals(0.6f, widget.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).findViewById<View>(R.id.ivStoryPreview).alpha)
        post(web(slider), "event", """{"name":"share","data":{"to":"x"}}""")
        post(web(slider), "customEvent", """{"name":"quiz","data":{}}""")
        // With IGNORE_PRESENTING_STORY the action is only logged; with OPEN_STORY_BY_DEFAULT the
        // player moves to 1003, logged as shown at index 2.
        post(web(slider), "storyAction", """{"story":1003}""")
        answer = StoryEvent.OPEN_STORY_BY_DEFAULT
        post(web(slider), "storyAction", """{"story":1003}""")
        post(web(slider), "close")
        assertEquals(listOf("shown 1001 0", "viewed 1001", "event share {\"to\":\"x\"}", "custom quiz {}", "action 1003",
            "action 1003", "shown 1003 2", "closed 1003"), calls)
        assertTrue(slider.isFinishing)
    }

    @Test
    fun soundChangesAndResumePointsFollowTheWidgetsPlaybackSettings() {
        var slider = open(0) {
            setPlaybackBehaviour(ChangeMode.APPLY_CHANGE_FOR_SINGLE_STORY)
            setPlaybackOptions(PlaybackOptions.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        }
        // Under APPLY_CHANGE_FOR_SINGLE_STORY the mute holds for this story only, so moving on
        // plays the sound again.
        slider.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE))
        // Progress of 2 out of 3 is the point to resume from.
        post(web(slider), "storyProgress", """{"story":1001,"data":{"current":2,"total":3}}""")
        post(web(slider), "nextStory")
        assertEquals("window.cytezo.helpers.playStorySound(true)", page(slider).lastEvaluatedJavascript)

        // The app starts again: a new tracker, with nothing in memory.
        val tracker = WidgetTracker::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        tracker.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(tracker, WidgetTracker::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        slider = open(0) { setPlaybackOptions(PlaybackOptions.ALWAYS_RESUME_STORY_WHERE_STOPPED) }
        // slide=2 in the new page's URL shows that the stored progress outlived the tracker.
        assertEquals("${base}morning-news?platform=android&slide=2", page(slider).lastLoadDataWithBaseURL.baseUrl)
    }

    @Suppress("DEPRECATION")
    @Test
    fun linksOpenInTheBrowserTheWidgetAsksFor() {
        var slider = open(0) { setURLPresentationBehaviour(UrlPresentation.IN_APP_BROWSER) }
        val client = { page(slider).webViewClient }
        // A page under the story base stays in the player's web view; a link to another host is
        // taken over.
        assertEquals(false, client().shouldOverrideUrlLoading(web(slider), "${base}match-day"))
        assertTrue(client().shouldOverrideUrlLoading(web(slider), "https://news.test/a"))
        // With the in-app browser, the link loads in a CytezoWebView that is the first child of a
        // dialog's content.
        assertEquals("https://news.test/a", shadowOf(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content)
            .let { (it as android.view.ViewGroup).getChildAt(0) as CytezoWebView }).lastLoadedUrl)
        slider = open(0) { setURLPresentationBehaviour(UrlPresentation.EXTERNAL_BROWSER) }
        client().shouldOverrideUrlLoading(web(slider), "https://news.test/b")
        // With the external browser, the link leaves as a started intent carrying its URI.
        assertEquals(Uri.parse("https://news.test/b"), shadowOf(slider).nextStartedActivity.data)
    }

    @Test
    fun previewByHandleLoadsItsPageOnceConfigured() {
        // With _instance cleared by reflection, the launcher starts nothing; the saved instance is
        // then put back.
        val instance = CyteZo::class.java.getDeclaredField("_instance").apply { isAccessible = true }
        val configured = instance.get(null)
        instance.set(null, null)
        PreviewStoryByHandleLauncher.INSTANCE.launch(host, "morning-news")
        assertNull(shadowOf(host).nextStartedActivity)
        instance.set(null, configured)

        val preview = {
            PreviewStoryByHandleLauncher.INSTANCE.launch(host, "morning-news", StoriesConfig.ConfigBuilder().param("lang", "en").build())
            Robolectric.buildActivity(CyteZoHandlerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
                .findViewById<CytezoWebView>(R.id.webView)
        }
        val first = preview()
        // Config params come after the player's own parameters.
        assertEquals("${base}morning-news?platform=android&show_tutorial=true&lang=en", shadowOf(first).lastLoadedUrl)
        // Progress posted from the first preview makes the next preview open at slide 2.
        post(first, "storyProgress", """{"data":{"current":2}}""")
        val second = preview()
        assertEquals("${base}morning-news?platform=android&slide=2&lang=en", shadowOf(second).lastLoadedUrl)
        CyteZo.instance.playbackController.setControlsVisibility(HIDDEN)
        // The playback controller also reaches the preview's web view.
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", shadowOf(second).lastEvaluatedJavascript)
    }
}
