/*
 * Robolectric tests for the StoriesView widget against a local StubServer. They cover loading and
 * showing stories, the error view and its retry, height reporting for fixed and dynamic layouts,
 * and which layout manager is chosen. They also cover opening the player at a story, seen marks
 * coming from the player or from Room, accessibility arrows, scrollToStory, and setters whose
 * values reach the player's extras. Before each test there is a fresh activity, a CyteZo instance
 * under a new account and emptied tables. show builds a widget the way an app does and idles until
 * it has items or shows its error. opened takes the next started intent off the shadow activity's
 * queue.
 */
package ixvanex

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.MultiInstanceInvalidationService
import app.util.BundleKeys
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.AsymmetricGridLayoutManager
import cytezo.CyteZo
import cytezo.Environment
import cytezo.SizeChangeListener
import entity.SeenEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import models.ChangeMode
import models.CustomIntegration
import models.DefaultStoryState
import models.GridBehaviour
import models.OperationResult
import models.OperationResult.NOT_FOUND
import models.OperationResult.SUCCESS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import registry.WidgetRegistry
import stubserver.StubServer
import java.io.File
import java.net.URL
import java.time.Duration
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class StoriesViewTest {
    /**
     * Started for each test object and stopped in tearDown, so no server outlives its test.
     */
    private val server = StubServer.start().useForSdk()
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Room's multi-instance invalidation service has no binder under Robolectric.
        shadowOf(activity.application).declareComponentUnbindable(ComponentName(activity, MultiInstanceInvalidationService::class.java))
        // nanoTime gives each test its own account, so configure builds a new instance instead of
        // reusing the previous test's.
        CyteZo.configure(activity, "key", "acc${System.nanoTime()}", Environment.EU)
        runBlocking(Dispatchers.IO) { CyteZo.instance.database.clearAllTables() }
    }

    @After
    fun tearDown() = server.stop()

    private val StoriesView.list get() = findViewById<RecyclerView>(R.id.recycler)

    /**
     * Runs the main looper in 100 ms steps with short real sleeps, so background threads can post
     * their results, until until() holds or five seconds pass. One more simulated second then lets
     * delayed posts run.
     */
    private fun idle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        } while (!until() && System.currentTimeMillis() < end)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A widget as an app shows it: set up, on screen, loaded. */
    private fun show(id: Long, setUp: StoriesView.() -> Unit = {}) = StoriesView(activity).apply {
        // widgetId and setUp are applied before setContentView and load, so the view attaches and
        // loads with the test's settings.
        widgetId = id
        setUp()
        activity.setContentView(this)
        load()
        idle { list.adapter!!.itemCount > 0 || findViewById<View>(R.id.tvErrorMsg).isVisible }
    }

    private fun opened(): Bundle {
        // Consumes the next started intent, so each call sees the following one; it must target
        // SliderActivity and carry the player's bundle under BundleKeys.EXTRAS.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SliderActivity::class.java.name, intent.component!!.className)
        return intent.getBundleExtra(BundleKeys.EXTRAS)!!
    }

    @Test
    fun loadShowsEveryStoryWithTitleAndPreviewStyledByTheServer() {
        val view = show(101)
        // Widget 101 on the stub server has four stories.
        assertEquals(4, view.list.adapter!!.itemCount)
        assertEquals("Top stories", view.findViewById<TextView>(R.id.tvTitle).text.toString())
        val item = view.list.getChildAt(0)
        assertEquals("Morning news", item.findViewById<TextView>(R.id.tvStoryTitle).text.toString())
        val preview = item.findViewById<ImageView>(R.id.ivStoryPreview)
        idle { preview.drawable is BitmapDrawable }
        assertTrue(preview.drawable is BitmapDrawable)
        // Loading a preview leaves at least one file in the SDK's image cache directory.
        assertTrue(CyteZo.instance.imageCacheDir.list()!!.isNotEmpty())
    }

    /** The server of [server]'s widget 101 with another stories limit. */
    private fun serverWithLimit(limit: Int): StubServer {
        // Fetches widget 101's JSON from the running server, then writes a copy with
        // settings.storiesLimit replaced under a temporary root, in the stubs/server/data/widgets
        // layout.
        val json = URL("${server.baseUrl}widgets/a/101").openConnection()
            .apply { setRequestProperty("X-Api-Key", "k") }.getInputStream().reader().readText()
        val root = createTempDirectory().toFile()
        File(root, "stubs/server/data/widgets").apply { mkdirs() }.resolve("101.json").writeText(
            JSONObject(json).apply { getJSONObject("widget").getJSONObject("settings").put("storiesLimit", limit) }.toString()
        )
        // The new server is started with user.dir pointing at the temporary root, so it serves the
        // edited file; the old value is put back right after start.
        val dir = System.getProperty("user.dir")
        System.setProperty("user.dir", root.path)
        return StubServer.start().also { System.setProperty("user.dir", dir) }.useForSdk()
    }

    @Test
    fun failureShowsTheErrorWhoseTapLoadsAgainUpToTheLimit() {
        val limited = serverWithLimit(2)
        val spinner = ArrayList<Int>()
        // Widget 999 is unknown to the server, so loading ends in the error view.
        val view = show(999) {
            setProgressBarView(object : View(activity) {
                // Logs each visibility the widget sets on the custom spinner, in order.
                override fun setVisibility(visibility: Int) = super.setVisibility(visibility).also { spinner += visibility }
            })
        }
        val error = view.findViewById<View>(R.id.tvErrorMsg)
        assertTrue(error.isVisible)
        assertFalse(view.list.isVisible)
        // Changing the id before the tap makes the retry load widget 101 from the limited server,
        // which caps it at two stories.
        view.widgetId = 101
        error.performClick()
        idle { view.list.adapter!!.itemCount > 0 }
        assertEquals(2, view.list.adapter!!.itemCount)
        assertFalse(error.isVisible)
        // The spinner is shown and hidden once for the failed load and once for the retry.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), spinner)
        // With a custom spinner set, the built-in progress bar stays hidden.
        assertFalse(view.findViewById<View>(R.id.progressBar).isVisible)
        limited.stop()
    }

    @Config(qualifiers = "xhdpi")
    @Test
    fun fixedWidgetSetsReportsAndCachesItsHeight() {
        val resized = ArrayList<Pair<Int, Int>>()
        val callback = ArrayList<Pair<Int, Int>>()
        val view = show(101) {
            widgetLayout = WidgetLayout.FIXED
            sizeListener = object : SizeChangeListener() {
                override fun onResize(width: Int, height: Int) { resized += width to height }
            }
            onSizeChangedCallback = { w, h -> callback += w to h }
        }
        // The xhdpi qualifier fixes the density at 2, so the 268 dp of the comment below becomes
        // 536 px.
        val height = view.layoutParams.height
        // Rows of 100 + 4 + 8 twice, a 12 title, 8 spacing and a 16 + 8 header, in dp.
        assertEquals((268 * activity.resources.displayMetrics.density).toInt(), height)
        // onResize fires once, with MATCH_PARENT as the width and the set height, and the plain
        // callback receives the same pair.
        assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT to height), resized)
        assertEquals(resized, callback)
        // A second fixed widget for id 101 gets the same height on attach, before any load, from
        // the value the first one cached.
        val next = StoriesView(activity).apply { widgetId = 101; widgetLayout = WidgetLayout.FIXED }
        activity.setContentView(next)
        assertEquals(height, next.layoutParams.height)
    }

    @Test
    fun dynamicWidgetReportsItsMeasuredHeight() {
        val heights = ArrayList<Int>()
        val resized = ArrayList<Pair<Int, Int>>()
        val callback = ArrayList<Pair<Int, Int>>()
        val view = show(202) {
            sizeListener = object : SizeChangeListener() {
                override fun onHeightChange(height: Int) { heights += height }
                override fun onResize(width: Int, height: Int) { resized += width to height }
            }
            onSizeChangedCallback = { w, h -> callback += w to h }
        }
        // Widget 202 is not FIXED here, so it reports one positive measured height.
        assertTrue(heights.single() > 0)
        // The last reported size equals the view's measured size, and the listener saw the same
        // sequence as the callback.
        assertEquals(view.width to view.height, callback.last())
        assertEquals(callback, resized)
    }

    @Test
    fun layoutManagerFollowsLayoutTypeModeAndGridBehaviour() {
        // Widget 101 is a horizontal carousel: a LinearLayoutManager, not a grid.
        val carousel = show(101).list.layoutManager!!
        assertFalse(carousel is GridLayoutManager)
        assertEquals(LinearLayoutManager.HORIZONTAL, (carousel as LinearLayoutManager).orientation)
        val grid = show(202).list.layoutManager as GridLayoutManager
        // Widget 202 is a vertical grid with three spans; forcing FIXED on it removes the grid.
        assertEquals(3 to GridLayoutManager.VERTICAL, grid.spanCount to grid.orientation)
        assertFalse(show(202) { widgetLayout = WidgetLayout.FIXED }.list.layoutManager is GridLayoutManager)

        // An aspect behaviour of 0.5 switches to the asymmetric grid, where item 0 spans two
        // columns and items 1 and 2 span one each.
        val list = show(202) { setGridCollectionViewBehavior(GridBehaviour.AspectGridBehaviour(0.5f)) }.list
        val asymmetric = list.layoutManager as AsymmetricGridLayoutManager
        assertEquals(listOf(2, 1, 1), (0..2).map { asymmetric.spanSizeLookup.getSpanSize(it) })
        // A cell's height is the column width divided by the ratio: for example, a 300 px column
        // at 0.5 gives 600 px.
        val column = (list.width - list.paddingLeft - list.paddingRight) / asymmetric.spanCount
        assertEquals((column / 0.5f).toInt(), list.getChildAt(1).height)
    }

    @Test
    fun tapAndOpenCallsStartThePlayerAtTheStory() {
        val view = show(101)
        // Tapping the second item opens story 1002.
        view.list.getChildAt(1).performClick()
        assertEquals(1002L, opened().getLong("id"))
        val results = ArrayList<OperationResult>()
        // Handle la-receta is found at position 2, and id 1004 at position 3.
        view.openStoryByHandle("la-receta") { results += it }
        assertEquals(2, opened().getInt(BundleKeys.POSITION))
        view.openStoryById(1004) { results += it }
        assertEquals(3, opened().getInt(BundleKeys.POSITION))
        view.openStoryAtPosition(0) { results += it }
        assertEquals(1001L, opened().getLong("id"))
        // Unknown id 42 and position 4, one past the last of four, start nothing and report
        // NOT_FOUND.
        view.openStoryById(42) { results += it }
        view.openStoryAtPosition(4) { results += it }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf(SUCCESS, SUCCESS, SUCCESS, NOT_FOUND, NOT_FOUND), results)
    }

    @Test
    fun storySeenInThePlayerOrStoredInRoomIsMarked() {
        val view = show(101)
        // A seen notice for 1002 dims its preview to alpha 0.6, while the others stay at 1.
        WidgetRegistry.notifySeen(SeenEntity(1002))
        idle()
        val alphas = { v: StoriesView -> (0..2).map { v.list.getChildAt(it).findViewById<ImageView>(R.id.ivStoryPreview).alpha } }
        assertEquals(listOf(1f, 0.6f, 1f), alphas(view))
        // After a restart, a new widget marks what Room holds.
        runBlocking { CyteZo.instance.database.storyViewDao().insert(SeenEntity(1003)) }
        // The new widget from show reads seen ids from Room, so 1003 is dimmed there; the earlier
        // notice for 1002 does not carry over to it.
        assertEquals(listOf(1f, 1f, 0.6f), alphas(show(101)))
    }

    @Test
    fun reattachedWidgetShowsItsStoriesAndMarksAgain() {
        val view = show(101)
        // Moving the view under a new parent detaches and reattaches it; the wait checks that it
        // still has items afterwards.
        val frame = FrameLayout(activity)
        activity.setContentView(frame)
        frame.addView(view)
        idle { (view.list.adapter?.itemCount ?: 0) > 0 }
        // An insert made after the reattach still dims story 1003, so the widget watches the seen
        // table again once attached.
        runBlocking { CyteZo.instance.database.storyViewDao().insert(SeenEntity(1003)) }
        idle()
        assertEquals(0.6f, view.list.getChildAt(2).findViewById<ImageView>(R.id.ivStoryPreview).alpha)
    }

    @Test
    fun talkBackShowsArrowsThatScroll() {
        // Registers an enabled accessibility service with this component name; the widget shows
        // its scroll arrows when it finds that service.
        val talkBack = AccessibilityServiceInfo()
        talkBack.setComponentName(ComponentName("com.google.android.marvin.talkback", ".TalkBackService"))
        shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(talkBack))
        val view = show(101)
        val left = view.findViewById<View>(R.id.leftContainer)
        // Scrolled to the start, only the right arrow is shown.
        assertFalse(left.isVisible)
        assertTrue(view.findViewById<View>(R.id.rightContainer).isVisible)
        // The right arrow's custom accessibility action scrolls the list, after which the left
        // arrow appears too.
        ViewCompat.performAccessibilityAction(view.findViewById(R.id.rightButton), R.id.calbedex_accessibility_action, null)
        idle()
        assertTrue(view.list.computeHorizontalScrollOffset() > 0)
        assertTrue(left.isVisible)
    }

    @Test
    fun scrollToStoryScrollsOnlyItsOwnWidget() {
        val view = show(101)
        // A request naming widget 202 is ignored by widget 101, which stays at offset 0.
        view.scrollToStory(202, 1004)
        idle()
        assertEquals(0, view.list.computeHorizontalScrollOffset())
        view.scrollToStory(101, 1004)
        idle()
        assertTrue(view.list.computeHorizontalScrollOffset() > 0)
    }

    @Test
    fun settersReachTheTheme() {
        val view = show(101) {
            setWidgetBorderWidth(3)
            setWidgetVerticalSpacing(5)
            putCustomIntegration("quiz", JSONObject("{\"a\":1}"))
            // A second integration under the same key replaces the first, so the extras hold a
            // single one with a equal to 2.
            putCustomIntegration("quiz", JSONObject("{\"a\":2}"))
            setPlaybackBehaviour(ChangeMode.APPLY_CHANGE_FOR_SINGLE_STORY, DefaultStoryState.MUTED, false)
        }
        // Border width ends up as the container's top margin and vertical spacing as the list's
        // top padding, both with the numbers passed unchanged.
        assertEquals(3, (view.findViewById<View>(R.id.llContainer).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertEquals(5, view.list.paddingTop)
        view.openStoryAtPosition(0) {}
        val extras = opened()
        @Suppress("DEPRECATION")
        val integration = extras.getParcelableArray(BundleKeys.CUSTOM_INTEGRATIONS)!!.single() as CustomIntegration
        assertEquals(2, integration.data.getInt("a"))
        // The false given to setPlaybackBehaviour arrives in the player's extras as CAROUSEL_MARK.
        assertFalse(extras.getBoolean(BundleKeys.CAROUSEL_MARK))
    }
}
