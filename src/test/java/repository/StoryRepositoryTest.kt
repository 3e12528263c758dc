/*
 * Tests StoryRepository and TemplatesRepository against a StubServer through a fresh CyteZo
 * instance. loadStories is collected to a list: it should emit Loading and then Success with
 * widget details and stories, or end in Error for an unknown widget or an unreachable server. The
 * same errors must reach the instance's listener in order. The base HTML template is fetched once,
 * stored in Room and read back from there while the server is stopped, and comes back null when it
 * is neither stored nor reachable.
 */
package repository

import android.os.Looper.getMainLooper
import cytezo.CyteZo
import cytezo.CyteZoError
import cytezo.CyteZoListener
import cytezo.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import models.StoryItem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storiesdata.Resource
import storiesdata.WidgetData
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StoryRepositoryTest {
    private val server = StubServer.start()
    private val errors = ArrayList<CyteZoError>()

    /** A fresh account each time, so CyteZo builds a new instance (and api client) for the test. */
    private fun configure(baseUrl: String = server.baseUrl) {
        // The base URL is passed through this system property, which tearDown clears.
        System.setProperty("cytezo.baseUrl", baseUrl)
        CyteZo.configure(RuntimeEnvironment.getApplication(), "key", "acc${System.nanoTime()}", Environment.EU)
        // Only onError records anything; the errors list is later compared, in order, with the
        // errors the flows returned.
        CyteZo.instance.eventListener = object : CyteZoListener() {
            override fun onEvent(name: String, data: JSONObject) {}
            override fun onCustomEvent(name: String, data: JSONObject) {}
            override fun onError(error: CyteZoError) { errors.add(error) }
            override fun onStoryViewed(story: StoryItem) {}
            override fun onStoryAction(story: StoryItem, action: (action: models.StoryEvent) -> Unit) {}
            override fun onStoryPageChanged(story: StoryItem, index: Int) {}
            override fun onStoryClosed(story: StoryItem) {}
        }
    }

    /**
     * Runs the flow's upstream on IO and blocks until it completes, returning every emitted
     * Resource.
     */
    private fun load(widgetId: Long) = runBlocking { StoryRepository(widgetId).loadStories().flowOn(Dispatchers.IO).toList() }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("cytezo.baseUrl")
    }

    @Test
    fun loadsTheWidgetAndItsStories() {
        configure()
        val results = load(101)
        assertTrue(results[0] is Resource.Loading)
        val data = (results[1] as Resource.Success).data
        assertEquals(101L, data.details!!.widget.id)
        assertEquals("CAROUSEL", data.details!!.styles.getString("layoutType"))
        assertEquals(listOf(1001L, 1002L, 1003L, 1004L), data.stories!!.map { it.dto.id })
        // The fourth story of widget 101 is an ad; in widget 202 the first story is an ad placed
        // at the top.
        assertEquals(listOf(false, false, false, true), data.stories!!.map { it.isAd })
        // Every story carries its widget id, and every preview URL starts at the server's base
        // URL.
        assertTrue(data.stories!!.all { it.widgetId == 101L && it.preview!!.startsWith(server.baseUrl) })
        val top = (load(202).last().data as WidgetData).stories!!.first()
        assertTrue(top.isAd && top.isTopAd)
    }

    @Test
    fun anUnknownWidgetOrNoServerEndsInAnErrorTheListenerHears() {
        configure()
        val unknown = load(999).last() as Resource.Error
        assertEquals(CyteZoError.ErrorType.STORY_LOAD_FAILED, unknown.error.type)
        assertEquals(CyteZoError.ObjectType.WIDGET, unknown.error.objectType)
        assertEquals(999L, unknown.error.objectId)

        // With the server stopped, a new instance at the same URL cannot connect, which is
        // reported as NETWORK_ERROR.
        server.stop()
        configure(server.baseUrl)
        val offline = load(101).last() as Resource.Error
        assertEquals(CyteZoError.ErrorType.NETWORK_ERROR, offline.error.type)
        assertEquals(listOf(unknown.error, offline.error), errors)
    }

    @Test
    fun theBaseTemplateIsFetchedOnceAndKeptOrNullWhenItCannotBe() {
        configure()
        val templates = TemplatesRepository(CyteZo.instance.database)
        val stored = { runBlocking { CyteZo.instance.database.storyCacheDao().template("base") } }
        val clear = { runBlocking(Dispatchers.IO) { CyteZo.instance.database.clearAllTables() } }
        clear()
        // Starts the fetch in the background; the polling after it idles the looper up to 100
        // times, 20 ms apart, until the template appears in Room.
        CyteZo.instance.fetchBaseHtmlTemplateIfNeeded()
        (1..100).firstOrNull { shadowOf(getMainLooper()).idle(); Thread.sleep(20); stored() != null }
        // With the server stopped, the repository still returns the stored template, marked by its
        // slides placeholder.
        server.stop()
        assertTrue(runBlocking { templates.fetchBaseHtmlTemplateIfNeeded() }!!.html.contains("/*** STORY_SLIDES_TEMPLATE ***/"))
        clear()
        // With the tables cleared and no server, the fetch returns null instead of throwing.
        assertNull(runBlocking { templates.fetchBaseHtmlTemplateIfNeeded() })
    }
}
