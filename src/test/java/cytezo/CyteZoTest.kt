/*
 * Robolectric tests for the CyteZo entry object and its data models. They check that configure
 * keeps or replaces the process-wide instance by account and writes its settings to shared
 * preferences, and that two threads calling getDatabase at once share one Room database. They also
 * check that a failed template fetch leaves the instance's coroutine scope usable, that the
 * presentation state is stored in Analytics, and that StoriesResponse and FontSpec parse JSON with
 * their defaults and survive a Parcel round trip. Every test calls configure first, because CyteZo
 * outlives a single test.
 */
package cytezo

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.os.Parcelable
import app.util.Analytics
import app.util.BundleKeys
import app.widget.FontSpec
import app.widget.StoriesResponse
import androidx.room.MultiInstanceInvalidationService
import com.calbedex.android_sdk.db.CytezoDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CyteZoTest {
    /**
     * Robolectric's Application; configure writes its settings into this context's
     * "cytezo-settings" preferences, which the first test reads back directly.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test object for each test, so each test starts with an account that no
     * earlier test has configured.
     */
    private val account = UUID.randomUUID().toString()

    /**
     * Writes value into a pooled Parcel, then builds a new object from it with creator; the parcel
     * is recycled only after the copy exists.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinds to the start; without it createFromParcel would begin reading after the written
        // data and find nothing.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun configureKeepsTheInstanceForTheSameAccountAndReplacesItForAnother() {
        CyteZo.configure(context, "key-1", account, Environment.EU)
        val first = CyteZo.instance
        val preferences = context.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
        assertTrue(CyteZo.isConfigured)
        assertEquals(account, preferences.getString(BundleKeys.accountId(), null))

        // Same account with a new key and region keeps the first instance, and the stored key
        // stays key-1, so only an account change rebuilds anything.
        CyteZo.configure(context, "key-2", account, Environment.US)
        assertSame(first, CyteZo.instance)
        assertEquals("key-1", preferences.getString(BundleKeys.apiKey(), null))

        // A different account builds a new instance and overwrites the stored key with key-2.
        CyteZo.configure(context, "key-2", "$account-other", Environment.US)
        assertNotSame(first, CyteZo.instance)
        assertEquals("key-2", preferences.getString(BundleKeys.apiKey(), null))
        assertEquals("$account-other", CyteZo.instance.accountId)
    }

    @Test
    fun firstCallsFromTwoThreadsShareOneDatabase() {
        // Clears the private static INSTANCE by reflection so both threads must take the creation
        // path; the previous value is kept to restore at the end for later tests.
        val field = CytezoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val before = field.get(null)
        field.set(null, null)
        val databases = arrayOfNulls<Any>(2)
        val threads = List(2) { i -> Thread { databases[i] = CytezoDatabase.getDatabase(context) } }
        // Both threads pass the unlocked check, then wait for the lock.
        synchronized(CytezoDatabase) {
            threads.forEach(Thread::start)
            // Spins until both threads are BLOCKED on CytezoDatabase's monitor, so neither has
            // built a database yet; leaving the block lets them in one after the other.
            while (threads.any { it.state != Thread.State.BLOCKED }) Thread.sleep(1)
        }
        threads.forEach(Thread::join)
        // Passes only if the thread that gets the lock second returns the database the first one
        // built, not a second one.
        assertSame(databases[0], databases[1])
        field.set(null, before)
    }

    @Test
    fun aFailedTemplateFetchLeavesTheScopeRunning() {
        val server = StubServer.start().useForSdk()
        // Declares Room's invalidation service unbindable under Robolectric, as the other test
        // classes' setup does.
        shadowOf(context as Application).declareComponentUnbindable(ComponentName(context, MultiInstanceInvalidationService::class.java))
        // An empty API key makes the server refuse the template, so the fetch below fails.
        CyteZo.configure(context, "", account, Environment.EU) // without a key the server refuses the template
        // Runs on IO because Room rejects this call on the main thread; emptying the tables stops
        // a stored template from making the fetch unnecessary.
        runBlocking(Dispatchers.IO) { CyteZo.instance.database.clearAllTables() }
        CyteZo.instance.fetchBaseHtmlTemplateIfNeeded()
        val scope = CyteZo.instance.scope
        // Idles the main looper in 10 ms steps until the scope's Job has no children left, or five
        // seconds pass, so the failed fetch has finished first.
        val end = System.currentTimeMillis() + 5000
        while (scope.coroutineContext[Job]!!.children.any() && System.currentTimeMillis() < end)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
        var ran = false
        // If the failure had cancelled the scope's Job, this block would never run and ran would
        // stay false.
        scope.launch { ran = true }
        shadowOf(getMainLooper()).idle()
        assertTrue(ran)
        server.stop()
    }

    @Test
    fun trackPresentedIsStoredAndUnsetValuesReadAsNull() {
        CyteZo.configure(context, "key", account, Environment.EU)
        // Before trackPresented the value reads back as the string "null", not as a Kotlin null.
        assertEquals("null", Analytics.instance.getValue(BundleKeys.presentationState()))
        CyteZo.instance.trackPresented()
        assertEquals("presented", Analytics.instance.getValue(BundleKeys.presentationState()))
    }

    @Test
    fun jsonModelsParseWithTheirDefaultsAndRoundTripThroughParcel() {
        // The second story leaves most fields out and gives a published_at that is not a date, so
        // it exercises every default.
        val json = JSONObject(
            """{"widget": {"id": 7, "settings": {"storiesLimit": 2}}, "config": {"version": 3}, "stories": [
              {"id": 1, "name": "One", "tags": ["a", null], "original_poster": "o.png", "updated_at": 1000,
               "published_at": "2024-05-01T10:00:00Z"},
              {"id": 2, "handle": null, "published_at": "yesterday"}]}"""
        )
        val response = StoriesResponse.parse(json)
        val (first, second) = response.stories!!
        // A JSON null inside tags becomes the string "null" rather than being dropped.
        assertEquals(listOf("a", "null"), first.tags)
        // There is no resized poster in the JSON, so resizedPoster falls back to original_poster.
        assertEquals("o.png", first.resizedPoster)
        // published_at is parsed as an ISO-8601 instant in UTC and held as epoch milliseconds.
        assertEquals(1714557600000L, first.publishedAt!!.time)
        // updated_at is taken as epoch milliseconds unchanged: 1000 gives time 1000.
        assertEquals(1000L, first.updatedAt!!.time)
        // A null handle reads as an empty string, an unparseable date gives a null publishedAt,
        // and a missing updated_at gives time 0.
        assertEquals("", second.handle)
        assertNull(second.publishedAt)
        assertEquals(0L, second.updatedAt!!.time)

        // After the round trip the stories, the template and the widget's id and settings must all
        // match.
        val back = roundTrip(response, StoriesResponse.CREATOR)
        assertEquals(response.stories, back.stories)
        assertEquals(response.widgetBaseTemplate, back.widgetBaseTemplate)
        assertEquals(7L, back.widget!!.id)
        assertEquals(2, back.widget!!.settings.getInt("storiesLimit"))

        val font = FontSpec.parse(JSONObject("""{"family": "serif", "type": "bold"}"""))!!
        assertEquals(font, roundTrip(font, FontSpec.CREATOR))
        // Without a type, FontSpec.parse returns null instead of a partial spec.
        assertNull(FontSpec.parse(JSONObject("""{"family": "serif"}""")))
    }
}
